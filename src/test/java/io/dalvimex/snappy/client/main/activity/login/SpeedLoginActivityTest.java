package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SpeedLoginActivityTest extends BackendTestCase {

    @Test
    public void logsInByMobileAndSmsCodeFromTheAccountTab() throws Exception {
        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        account.findViewById(R.id.account_login).performClick();
        Intent loginIntent = shadowOf(account).getNextStartedActivityForResult().intent;

        SpeedLoginActivity login = Robolectric.buildActivity(SpeedLoginActivity.class, loginIntent).setup().get();
        EditText mobile = login.findViewById(R.id.login_mobile);
        Button action = login.findViewById(R.id.login_action_button);
        mobile.setText("416555012");
        assertTrue(!action.isEnabled());
        mobile.setText("4165550123");
        action.performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent validateIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("4165550123", validateIntent.getStringExtra("mobile"));

        MobileValidationActivity validate = Robolectric.buildActivity(MobileValidationActivity.class, validateIntent).setup().get();
        EditText code = validate.findViewById(R.id.mobile_validation_code);
        String sent = BackendServer.smsSentTo("4165550123");
        code.setText("000000".equals(sent) ? "111111" : "000000");
        waitFor(() -> code.getText().length() == 0);
        assertEquals(app.getString(R.string.error_invalid_verification_code), ShadowToast.getTextOfLatestToast());
        code.setText(sent);
        waitFor(validate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
        System.out.println("user " + SnappySingleton.getUser());
    }
}
