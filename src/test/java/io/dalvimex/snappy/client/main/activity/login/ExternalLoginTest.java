/*
 * Robolectric tests cover Facebook and Google sign-in on the speed login screen. The real Facebook
 * SDK starts its activity, and facebookResult builds that activity's reply by reflection from the
 * request the SDK put in the start intent. One test checks that cancellations and errors from both
 * providers only show toasts. The other links an unknown Facebook account to a mobile number
 * through a nested login screen, then signs in again with the same token and gets the same user.
 * Results are handed back innermost screen first.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivityTest.enterCode;
import static io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivityTest.requestCode;
import static io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivityTest.resultOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.facebook.AccessToken;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/** Facebook and Google sign-in: the SDKs' own refusals, and the app's side once a token comes back. */
public class ExternalLoginTest extends BackendTestCase {

    /** Taps the Facebook button: the real SDK starts its FacebookActivity. */
    private ShadowActivity.IntentForResult tapFacebook(SpeedLoginActivity login) {
        login.findViewById(R.id.login_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the button bounces first
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        return started;
    }

    /** What FacebookActivity hands back: its LoginClient.Result for the request it was started with. */
    private static Intent facebookResult(Intent started, String method, Object... args) throws Exception {
        Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
        Bundle bundle = started.getBundleExtra("com.facebook.LoginFragment:Request");
        // Without the SDK's class loader, the bundle cannot unparcel the SDK's Request class.
        bundle.setClassLoader(requestClass.getClassLoader());
        Object[] values = new Object[args.length + 1];
        Class<?>[] types = new Class<?>[args.length + 1];
        values[0] = bundle.getParcelable("request");
        types[0] = requestClass;
        for (int i = 0; i < args.length; i++) {
            values[i + 1] = args[i];
            types[i + 1] = args[i] instanceof AccessToken ? AccessToken.class : String.class;
        }
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(method, types);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, values));
    }

    /**
     * Builds a token for the app's own Facebook app id with a fixed user id and two permissions;
     * the remaining fields are null.
     */
    private static AccessToken facebookToken(String token) {
        return new AccessToken(token, app().getString(R.string.facebook_app_id), "fb-user-1",
                Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void facebookAndGoogleRefusalsAreReported() throws Exception {
        SpeedLoginActivity login = Robolectric.buildActivity(SpeedLoginActivity.class).setup().get();

        ShadowActivity.IntentForResult fb = tapFacebook(login);
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_CANCELED, null);
        // A plain RESULT_CANCELED from the Facebook activity shows the cancel toast, not the error
        // toast.
        assertEquals(app.getString(R.string.f_login_cancel), ShadowToast.getTextOfLatestToast());

        fb = tapFacebook(login);
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK,
                facebookResult(fb.intent, "createErrorResult", "Could not reach Facebook", "net"));
        assertEquals(app.getString(R.string.f_login_error), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.login_google).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The Google start is recorded only after the click is processed, so the test idles the
        // looper and then waits for it.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // The test pins the request code used for the Google sign-in start.
        assertEquals(12, google.requestCode);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        // Only the prefix before the formatted detail is compared, because the detail added to the
        // message varies.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.g_login_error, "").trim()));
        assertNull(SnappySingleton.getUser());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void anUnknownFacebookAccountIsLinkedToAMobileAndThenSignsInByItself() throws Exception {
        SpeedLoginActivity login = Robolectric.buildActivity(SpeedLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult fb = tapFacebook(login);
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, facebookResult(fb.intent, "createTokenResult", facebookToken("EAAB-fb-token-1")));

        // The backend does not know the account: the nested screen asks for a mobile to link it to.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult linkStarted = shadowOf(login).getNextStartedActivityForResult();
        // The test pins the request code used to start the nested linking screen.
        assertEquals(37, linkStarted.requestCode);
        SpeedLoginActivity link = Robolectric.buildActivity(SpeedLoginActivity.class, linkStarted.intent).setup().get();
        // The nested screen hides the third-party buttons and shows a disclaimer, so it can only
        // link by mobile.
        assertEquals(View.GONE, link.findViewById(R.id.login_3rd_party_container).getVisibility());
        assertEquals(View.VISIBLE, link.findViewById(R.id.login_3rd_party_disclaimer).getVisibility());

        MobileValidationActivity validate = requestCode(link, "4165550150");
        enterCode(validate, BackendServer.smsSentTo("4165550150"));
        shadowOf(link).receiveResult(validate.getIntent(), Activity.RESULT_OK, resultOf(validate));
        // The outer login screen finishes with RESULT_OK only after the nested screen's result
        // arrives.
        shadowOf(login).receiveResult(linkStarted.intent, Activity.RESULT_OK, resultOf(link));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String userId = SnappySingleton.getUser().getId();

        // Signed out, the same Facebook account now signs straight in as that user.
        SnappySingleton.getInstance().setUser(app, null);
        SpeedLoginActivity again = Robolectric.buildActivity(SpeedLoginActivity.class).setup().get();
        fb = tapFacebook(again);
        shadowOf(again).receiveResult(fb.intent, Activity.RESULT_OK, facebookResult(fb.intent, "createTokenResult", facebookToken("EAAB-fb-token-1")));
        resultOf(again);
        // The same Facebook token now maps to the linked user id and comes with a fresh access
        // token.
        assertEquals(userId, SnappySingleton.getUser().getId());
        assertNotNull(SnappySingleton.getUser().getAccessToken());
    }
}
