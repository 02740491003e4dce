/*
 * Signs in by mobile number and SMS code through the real screens. UserProfileActivity or a bare
 * SpeedLoginActivity starts the login, requestCode types a number and opens
 * MobileValidationActivity from the started intent, and enterCode types a code. Each activity is
 * built on its own, so results are relayed by hand with receiveResult: from validation to login,
 * and from login to the account screen. Codes come from what BackendServer records as sent. The
 * second test also covers the resend countdown and a refer code saved in preferences.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SpeedLoginActivityTest extends BackendTestCase {

    /** Types the number on the login screen and taps Sign in; returns the validation screen. */
    static MobileValidationActivity requestCode(SpeedLoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.login_mobile)).setText(number);
        login.findViewById(R.id.login_action_button).performClick();
        // Peeks rather than takes, so the wait does not consume the started intent that the next
        // line reads.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        // The validation screen must be started with request code 38, or the test fails here.
        assertEquals(38, next.requestCode);
        return Robolectric.buildActivity(MobileValidationActivity.class, next.intent).setup().get();
    }

    /** Types a six-digit code; the field submits itself. */
    static void enterCode(MobileValidationActivity validate, String code) {
        ((EditText) validate.findViewById(R.id.mobile_validation_code)).setText(code);
    }

    /**
     * Waits for the activity to finish, requires RESULT_OK, and returns the result intent so the
     * caller can relay it.
     */
    static Intent resultOf(Activity activity) {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void logsInByMobileAndSmsCodeFromTheAccountTab() throws Exception {
        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        account.findViewById(R.id.account_login).performClick();
        // Read right after the tap with no wait, so the click must start the login screen
        // synchronously.
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        SpeedLoginActivity login = Robolectric.buildActivity(SpeedLoginActivity.class, started.intent).setup().get();

        // Nine digits: the button stays off, and IME Done shows the field error.
        EditText mobile = login.findViewById(R.id.login_mobile);
        mobile.setText("416555012");
        assertFalse(login.findViewById(R.id.login_action_button).isEnabled());
        mobile.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.error_customer_mobile), String.valueOf(mobile.getError()));
        // An invalid number must not start the validation screen.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        MobileValidationActivity validate = requestCode(login, "416-555-0123");
        // The dashes are dropped: the validation screen receives the ten bare digits.
        assertEquals("4165550123", validate.getIntent().getStringExtra("mobile"));
        String sent = BackendServer.smsSentTo("4165550123");
        EditText code = validate.findViewById(R.id.mobile_validation_code);
        // Picks a code that always differs from the one sent: "111111" when the backend sent
        // "000000", otherwise "000000".
        enterCode(validate, "000000".equals(sent) ? "111111" : "000000");
        // A rejected code clears the field; the wait watches for that before the toast and the
        // still-empty user are checked.
        waitFor(() -> code.getText().length() == 0);
        assertEquals(app.getString(R.string.error_invalid_verification_code), ShadowToast.getTextOfLatestToast());
        assertNull(SnappySingleton.getUser());

        enterCode(validate, sent);
        // The validation result goes to the login screen, which must then finish with RESULT_OK.
        // Its result goes on to the account screen, whose first profile line then shows the
        // number.
        shadowOf(login).receiveResult(validate.getIntent(), Activity.RESULT_OK, resultOf(validate));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(account).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("4165550123", ((TextView) account.findViewById(R.id.account_main_profile_line1)).getText().toString());

        // The token from the Authorization header is used, and the session survives a restart.
        String token = SnappySingleton.getUser().getAccessToken();
        assertTrue(token.startsWith("tok-"));
        assertEquals("4165550123", PreferenceUtils.getLoginMobile(app));
        // After restartProcess the singleton must rebuild the same user and token from stored
        // state rather than from the live session.
        restartProcess();
        assertEquals(token, SnappySingleton.getUser().getAccessToken());
        assertEquals("4165550123", SnappySingleton.getUser().getTelephone());
    }

    @Test
    public void resendsTheCodeAfterTheCountdownAndSendsASavedReferCode() throws Exception {
        // logIn supplies the referrer's own code. After signing out, only the saved refer code
        // remains, and the login screen must show it prefilled.
        UserREST referrer = logIn("4165550140");
        SnappySingleton.getInstance().setUser(app, null);
        PreferenceUtils.setReferCode(app, referrer.myCode);

        SpeedLoginActivity login = Robolectric.buildActivity(SpeedLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.refer_container).getVisibility());
        assertEquals(referrer.myCode, ((EditText) login.findViewById(R.id.refer_field)).getText().toString());
        MobileValidationActivity validate = requestCode(login, "4165550141");
        // The saved refer code is removed from preferences once the code request has gone out.
        assertNull(PreferenceUtils.getReferCode(app));

        Button resend = validate.findViewById(R.id.mobile_validation_resend_btn);
        assertEquals(View.GONE, resend.getVisibility());
        // Idling the main looper 31 seconds of virtual time runs the resend countdown out with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, resend.getVisibility());
        String first = BackendServer.smsSentTo("4165550141");
        resend.performClick();
        // The first tap only switches the button to the resend label. The second tap sends the new
        // SMS, shows the sent toast and hides the button again.
        assertEquals(app.getString(R.string.register_mobile_validation_resend), resend.getText().toString());
        resend.performClick();
        waitFor(() -> app.getString(R.string.register_mobile_verification_sent_description).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, resend.getVisibility());
        String second = BackendServer.smsSentTo("4165550141");
        // The two codes can match, so the old-code rejection is only checked when they differ.
        // After the newest code signs in, the referrer's counter must read 1.
        if (!second.equals(first)) {
            // Only the newest code signs in.
            enterCode(validate, first);
            waitFor(() -> app.getString(R.string.error_invalid_verification_code).equals(ShadowToast.getTextOfLatestToast()));
        }
        enterCode(validate, second);
        resultOf(validate);
        assertEquals("4165550141", SnappySingleton.getUser().getTelephone());

        // The new account counted for the one whose refer code it used.
        assertEquals(1, logIn("4165550140").getReferCounter());
    }
}
