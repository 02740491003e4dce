/*
 * Checks the account page of the tab screen, both logged in and logged out. openAccountTab builds
 * the tab activity and selects the account item on its bottom navigation. Each test then clicks
 * rows, takes the intent the tab started through started, and builds that screen with Robolectric
 * to inspect it. The logout steps rely on ShadowAlertDialog returning the most recent dialog, so
 * each confirmation is fetched right after the click that shows it.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.main.activity.account.SettingsActivity;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.util.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SystemAccountFragmentTest extends BackendTestCase {

    /**
     * The account page's views are looked up only after this selection, so every test here goes
     * through this helper first.
     */
    private SystemTabActivity openAccountTab() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.system_tab_navigation))
                .setSelectedItemId(R.id.navigation_system_account);
        return activity;
    }

    @Test
    public void accountTabOpensSettingsAndLegalAndLogsOutAfterConfirming() {
        logIn("4165550120");
        SystemTabActivity activity = openAccountTab();
        // The first profile line must show the phone number that was just logged in.
        assertEquals("4165550120", ((TextView) activity.findViewById(R.id.account_main_profile_line1)).getText().toString());

        activity.findViewById(R.id.settings_container).performClick();
        Intent settings = started(activity, SettingsActivity.class);
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // INVISIBLE, not GONE, is expected, so the button keeps its space in the settings layout.
        assertEquals(View.INVISIBLE, settingsScreen.findViewById(R.id.settings_internet_btn).getVisibility());

        activity.findViewById(R.id.legal_container).performClick();
        Intent legal = started(activity, LegalActivity.class);
        LegalActivity legalScreen = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        legalScreen.findViewById(R.id.legal_terms).performClick();
        // Each legal row starts an intent whose data string is the matching URL constant;
        // getNextStartedActivity consumes it, so the privacy check sees only the second start.
        assertEquals(AppConstants.TERMS_URL, shadowOf(legalScreen).getNextStartedActivity().getDataString());
        legalScreen.findViewById(R.id.legal_privacy).performClick();
        assertEquals(AppConstants.PRIVACY_URL, shadowOf(legalScreen).getNextStartedActivity().getDataString());

        // Cancel keeps the user; confirming logs out and shows the login prompt.
        activity.findViewById(R.id.logout_container).performClick();
        // Read right after the click, since getLatestDialog only returns whichever dialog was
        // shown last.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog has to close before the logged-in view is checked, so a cancel that still
        // shows the dialog cannot pass.
        waitFor(() -> !confirm.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.system_account_logged_in_view).getVisibility());
        // A second logout click opens a new dialog; this time the positive button confirms.
        activity.findViewById(R.id.logout_container).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The user is cleared after the click has returned, so the views are checked only once
        // getUser gives null.
        waitFor(() -> SnappySingleton.getUser() == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.system_account_logged_out_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.system_account_logged_in_view).getVisibility());
    }

    @Test
    public void loggedOutAccountAsksToLogInAndTheStoreProfileScreenGoesBack() {
        SystemTabActivity activity = openAccountTab();
        // Inside the tab the back button is hidden; the same layout in the profile screen shows
        // it.
        assertEquals(View.GONE, activity.findViewById(R.id.account_back).getVisibility());
        activity.findViewById(R.id.account_login).performClick();
        // The login row must start the login screen; no login happens in this test.
        assertTrue(started(activity, SpeedLoginActivity.class) != null);

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Nobody is logged in, so the profile screen shows its logged-out view. The back button is
        // looked up inside that view, and clicking it must finish the screen.
        View back = profile.findViewById(R.id.system_account_logged_out_view).findViewById(R.id.account_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(profile.isFinishing());
    }
}
