/*
 * Drives the password-reset flow end to end against the test backend. forgotPassword gives a
 * signed-in account an e-mail, signs it out, asks the backend for a reset e-mail and reads back
 * the hash that was sent. The test passes that hash to SystemTabActivity as a link command and
 * follows the activity it starts with request code 16 into ResetPasswordActivity. It then checks a
 * rejected password, an accepted one that signs the user in, and a second use of the same link
 * that only shows the expired message.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class ResetPasswordActivityTest extends BackendTestCase {

    /** The password-reset link command, as a notification or deep link hands it to SystemTabActivity. */
    private static Intent resetLink(String hash) {
        // The six strings must be written in the order the command's CREATOR reads them back; the
        // hash is the fourth, and moving it would put it in a different field.
        Parcel p = Parcel.obtain();
        p.writeString("PASSWORD_RESET");
        p.writeString(null);
        p.writeString(null);
        p.writeString(hash);
        p.writeString(null);
        p.writeString(null);
        // Rewinds to the start so createFromParcel reads what was just written instead of starting
        // past the end.
        p.setDataPosition(0);
        ExternalLinkCommand command = ExternalLinkCommand.CREATOR.createFromParcel(p);
        // Recycled only after the command is built, because a recycled parcel goes back to the
        // pool and must not be read again.
        p.recycle();
        return new Intent().putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, command);
    }

    /** A signed-out user with an e-mail on the profile who asked for a reset e-mail; returns its hash. */
    private String forgotPassword(String mobile, String email) {
        UserREST user = logIn(mobile).clone();
        user.setEmail(email);
        AtomicReference<Object> done = new AtomicReference<>();
        // Success and error both fill the same reference, so the wait ends on either outcome.
        SnappyRESTClient.createOrUpdateUser(app, user, (u, h, c) -> done.set(u), done::set);
        waitFor(() -> done.get() != null);
        // Signing out here means any later signed-in user can only come from the reset screen,
        // which the getUser asserts rely on.
        SnappySingleton.getInstance().setUser(app, null);
        AtomicReference<Object> sent = new AtomicReference<>();
        SnappyRESTClient.resetPasswordEmail(app, email, sent::set, sent::set);
        waitFor(() -> sent.get() != null);
        return BackendServer.resetHashSentTo(email);
    }

    @Test
    public void aResetLinkSetsTheNewPasswordAndLogsTheUserIn() {
        String hash = forgotPassword("4165550160", "pat+reset@example.com");
        SystemTabActivity tabs = Robolectric.buildActivity(SystemTabActivity.class, resetLink(hash)).setup().get();
        AtomicReference<ShadowActivity.IntentForResult> found = new AtomicReference<>();
        // Each getNextStartedActivityForResult call consumes one started activity, so any started
        // earlier are dropped until the one with request code 16 turns up.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(tabs).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 16) found.set(next);
            return found.get() != null;
        });
        ShadowActivity.IntentForResult started = found.get();
        assertEquals(ResetPasswordActivity.class.getName(), started.intent.getComponent().getClassName());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started.intent).setup().get();
        EditText password = reset.findViewById(R.id.reset_password);
        password.setText("abc");
        // "abc" must be refused: the toast carries the failure prefix and nobody is signed in.
        reset.findViewById(R.id.reset_psw_submit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reset password failed: "));
        assertNull(SnappySingleton.getUser());

        password.setText("new-secret-1");
        reset.findViewById(R.id.reset_psw_submit).performClick();
        // A good password finishes the screen with RESULT_OK, hands back the e-mail and signs in
        // the account that owns it, matched here by its mobile number.
        waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertEquals("pat+reset@example.com", shadowOf(reset).getResultIntent().getStringExtra("email"));
        assertEquals("4165550160", SnappySingleton.getUser().getTelephone());

        // The link signs in once only.
        SnappySingleton.getInstance().setUser(app, null);
        SystemTabActivity again = Robolectric.buildActivity(SystemTabActivity.class, resetLink(hash)).setup().get();
        waitFor(() -> app.getString(R.string.password_reset_expired).equals(ShadowToast.getTextOfLatestToast()));
        // Drains every activity the second tab screen started; none may carry request code 16, so
        // the reset screen is not opened a second time.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(again).getNextStartedActivityForResult()) != null; ) {
            assertTrue(next.requestCode != 16);
        }
    }
}
