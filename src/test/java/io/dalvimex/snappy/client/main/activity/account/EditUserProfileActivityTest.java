/*
 * Robolectric tests drive the profile editor from the account screen against the test backend. One
 * test edits the names, e-mail, camera photo and mobile number; the other saves a birthday.
 * openFromAccount clicks the account screen's edit row and builds the editor from the intent that
 * click recorded. It keeps that intent in started so the account screen can later receive the
 * editor's result. storedBirthday reads the birthday back from the backend, so the tests check
 * what was saved rather than what the screen shows.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.MobileValidationActivity;
import io.dalvimex.snappy.client.model.user.CustomerDobREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class EditUserProfileActivityTest extends BackendTestCase {

    /**
     * The account screen from the most recent openFromAccount; the first test hands it the
     * editor's result at the end.
     */
    private UserProfileActivity account;
    /**
     * The start request the account screen made for the editor; receiveResult needs this intent to
     * route the result back.
     */
    private ShadowActivity.IntentForResult started;

    /**
     * The assertion fails if the edit row starts anything other than the editor, so a wrong target
     * is caught before the editor is built.
     */
    private EditUserProfileActivity openFromAccount() {
        account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        account.findViewById(R.id.edit_account_container).performClick();
        started = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(EditUserProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class, started.intent).setup().get();
        // The condition is already true, so this waits only as long as waitFor takes to make its
        // first check.
        waitFor(() -> true);
        return edit;
    }

    /**
     * Replaces the whole text of the EditText with that id, which fires its text watchers the same
     * way typing would.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fetches the birthday through the REST client and blocks until the callback runs. A missing
     * date becomes "" so the reference is non-null and the wait can end. On error the ErrorREST
     * object is stored instead, and the String cast then throws, failing the test.
     */
    private String storedBirthday() {
        AtomicReference<Object> dob = new AtomicReference<>();
        SnappyRESTClient.getUserDOB(app, new io.dalvimex.snappy.util.SnappyRequestCallback<CustomerDobREST>() {
            public void onSuccess(CustomerDobREST d, cz.msebera.android.httpclient.Header[] h, int c) {
                dob.set(d == null || d.dob == null ? "" : d.dob);
            }

            public void onError(io.dalvimex.snappy.client.model.ErrorREST e) {
                dob.set(e);
            }
        });
        waitFor(() -> dob.get() != null);
        return (String) dob.get();
    }

    @Test
    public void editsNamesEmailPhotoAndMobileWithActivation() throws Exception {
        UserREST before = logIn("4165550170");
        EditUserProfileActivity edit = openFromAccount();
        // Non-digits are stripped so a formatted number such as 416-555-0170 compares equal to the
        // raw digits.
        assertEquals("4165550170", ((EditText) edit.findViewById(R.id.account_profile_mobile)).getText().toString().replaceAll("\\D", ""));

        // A photo from the camera: the thumbnail it returns is uploaded.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers a fake activity for ACTION_IMAGE_CAPTURE so the camera intent resolves.
        // Without a handler, the camera choice would have nothing to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        edit.findViewById(R.id.account_profile_image).performClick();
        // Item 1 of the picker dialog is the choice that starts the camera, as the assertion on
        // the capture action below confirms.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A 40×40 red bitmap goes back under the "data" extra, which is where ACTION_IMAGE_CAPTURE
        // returns its thumbnail.
        Bitmap thumbnail = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        // A bad e-mail is refused by the backend and nothing is saved.
        set(edit, R.id.account_profile_first_name, "Pat");
        set(edit, R.id.account_profile_last_name, "Lee");
        set(edit, R.id.account_profile_email, "pat@");
        // The backend rejects "pat@". The editor only shows a toast: it stays open and the
        // signed-in user still equals the one from before the edit.
        edit.findViewById(R.id.action_bar_core_done).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(!edit.isFinishing());
        assertEquals(before, SnappySingleton.getUser());

        set(edit, R.id.account_profile_email, "pat@example.com");
        set(edit, R.id.account_profile_mobile, "647-555-0171");
        edit.findViewById(R.id.action_bar_core_done).performClick();
        // A changed mobile number makes the save start validation, so the test waits until that
        // start has been recorded.
        waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult validateStarted = shadowOf(edit).getNextStartedActivityForResult();
        // The test pins the request code the editor uses to start mobile validation.
        assertEquals(38, validateStarted.requestCode);
        UserREST saved = SnappySingleton.getUser();
        assertEquals("Pat Lee", saved.getNameString());
        // The photo was uploaded, so the stored picture reference now contains "profileImage".
        assertTrue(saved.getProfilePic().contains("profileImage"));
        // The new mobile number is not applied yet: the user keeps the old one until the SMS code
        // is confirmed.
        assertEquals("4165550170", saved.getTelephone());
        // F3: the hidden birthday view's default date is not saved.
        assertEquals("", storedBirthday());

        // Validation succeeds with the code the test backend sent to the new number, and the
        // screen then finishes itself with RESULT_OK.
        MobileValidationActivity validate = Robolectric.buildActivity(MobileValidationActivity.class, validateStarted.intent).setup().get();
        ((EditText) validate.findViewById(R.id.mobile_validation_code)).setText(BackendServer.smsSentTo("6475550171"));
        waitFor(validate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
        // Validation's result is passed back down the chain in order: first to the editor, which
        // finishes, then to the account screen, which refreshes both profile lines.
        shadowOf(edit).receiveResult(validateStarted.intent, Activity.RESULT_OK, null);
        assertTrue(edit.isFinishing());
        shadowOf(account).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Pat Lee", ((TextView) account.findViewById(R.id.account_main_profile_line1)).getText().toString());
        assertEquals("6475550171", ((TextView) account.findViewById(R.id.account_main_profile_line2)).getText().toString());

        // Saved for the next start of the app, with its session.
        restartProcess();
        assertEquals("6475550171", SnappySingleton.getUser().getTelephone());
        assertEquals("pat@example.com", SnappySingleton.getUser().getEmail());
        assertEquals(saved.getProfilePic(), SnappySingleton.getUser().getProfilePic());
        assertEquals("", storedBirthday());
    }

    @Test
    public void savesABirthdayPickedWhereTheViewIsShown() {
        logIn("4165550172");
        EditUserProfileActivity edit = openFromAccount();
        // White-label builds show the view; this build hides it.
        View birthday = edit.findViewById(R.id.account_profile_birthday_view);
        // Forcing the birthday view visible makes the editor read its spinners; in the first test
        // the view stays hidden and no date is saved.
        birthday.setVisibility(View.VISIBLE);
        ((Spinner) edit.findViewById(R.id.birthday_year)).setSelection(70);
        ((Spinner) edit.findViewById(R.id.birthday_month)).setSelection(6);
        ((Spinner) edit.findViewById(R.id.birthday_day)).setSelection(3);
        edit.findViewById(R.id.action_bar_core_done).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The spinners use zero-based positions, so month 6 and day 3 are stored as 7 and 4, with
        // no zero padding. The test expects year position 70 to be the current year minus 30.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30;
        assertEquals(year + "-7-4", storedBirthday());

        EditUserProfileActivity reopened = openFromAccount();
        // Reopening reloads the saved date asynchronously, so the test waits for the month spinner
        // to reach 6. It then compares the year as a boxed Integer, which only matches if the
        // spinner's items are Integers.
        waitFor(() -> ((Spinner) reopened.findViewById(R.id.birthday_month)).getSelectedItemPosition() == 6);
        assertEquals(year, ((Spinner) reopened.findViewById(R.id.birthday_year)).getSelectedItem());
    }
}
