/*
 * Checks the store home screen: the header and per-category line sizes, calling for service after
 * signing in, the call and share buttons, the menu button's routing, and an unknown store. Each
 * test opens the screen, clicks its views and waits for the asynchronous replies to show. Results
 * from started activities and permission grants are handed back by hand.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.ShareBottomSheetFragment;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class StoreHomeActivityTest extends StoreTabTestCase {

    @Test
    public void showsTheStoreAndTheLineSizesByTableCategory() {
        // Guests join s1's line with parties of 3, 4 and 6; the expected counts 0, 2 and 1 put the
        // parties of 3 and 4 in the second category, the party of 6 in the third, and none in 1-2
        // guests.
        joinLineAsGuest("s1", 3);
        joinLineAsGuest("s1", 4);
        joinLineAsGuest("s1", 6);

        StoreHomeActivity home = openStore("s1");
        // The line-size container turns visible only once the line data arrives; the asserts wait
        // for it.
        waitFor(() -> home.findViewById(R.id.line_size_container).getVisibility() == View.VISIBLE);

        assertEquals("Maple Bistro", text(home, R.id.home_store_name));
        assertEquals("100 King St W, Toronto", text(home, R.id.home_store_address));
        assertEquals("4.2", text(home, R.id.rating_number));
        assertEquals(home.getString(R.string.store_open), text(home, R.id.home_store_status));
        assertTrue(text(home, R.id.home_store_open_time).length() > 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_feedback_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_service_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_bottom_bar).getVisibility());
        assertEquals("1-2 guests", text(home, R.id.lineup_size1_label));
        assertEquals("0", text(home, R.id.lineup_size1));
        assertEquals("2", text(home, R.id.lineup_size2));
        assertEquals("1", text(home, R.id.lineup_size3));
    }

    @Test
    public void callForServiceAfterSigningInThenCancelIt() {
        // A scan command for table 5 opens the home screen the way a table scan would.
        ExternalLinkCommand scan = new ExternalLinkCommand("s1");
        scan.type = ExternalLinkCommand.COMMAND_TYPE.SCAN;
        scan.tableId = "5";
        StoreHomeActivity home = openStore(scan);
        Button service = home.findViewById(R.id.store_home_service);
        // The label comes from the service status, a reply of its own after the store's.
        waitFor(() -> home.getString(R.string.call_for_service_button).equals(service.getText().toString()));

        // A guest is sent to sign in first (request 39); the call resumes when that succeeds.
        service.performClick();
        // The guest's click starts SpeedLoginActivity for a result; after logIn, handing back
        // RESULT_OK resumes the call, and press(OK) confirms it.
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SpeedLoginActivity.class.getName(), login.getComponent().getClassName());
        logIn("4165550110");
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent());
        press(OK);
        waitFor(() -> home.getString(R.string.cancel_call_for_service).equals(service.getText().toString()));
        assertEquals(home.getString(R.string.call_for_service_success), ShadowToast.getTextOfLatestToast());

        // Asked afresh, the server tells the same.
        AtomicReference<Boolean> requested = new AtomicReference<>();
        // Asks the server directly: the callback stores the answer, errors are ignored, and the
        // reference stays null until the reply comes.
        SnappyRESTClient.hasCalledForService(app, requested::set, e -> { });
        waitFor(() -> requested.get() != null);
        assertEquals(Boolean.TRUE, requested.get());

        // A second click cancels the call, and the label turns back.
        service.performClick();
        waitFor(() -> home.getString(R.string.call_for_service_button).equals(service.getText().toString()));
        assertEquals(home.getString(R.string.cancel_call_for_service_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callAsksFirstAndShareOffersTheStoreLink() {
        StoreHomeActivity home = openStore("s1");
        // The call button asks for confirmation first, then requests the call permission.
        home.findViewById(R.id.store_home_call).performClick();
        press(OK);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted on the shadow application, and the result is delivered by hand
        // with request code 17; the screen then starts ACTION_CALL with the store's number.
        home.onRequestPermissionsResult(17, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 416 555 0101", call.getData().toString());

        home.findViewById(R.id.store_home_share_icon).performClick();
        // Idling the main looper commits the bottom sheet's fragment transaction before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment is taken as the share sheet.
        ShareBottomSheetFragment sheet = (ShareBottomSheetFragment) home.getSupportFragmentManager().getFragments().get(0);
        sheet.getView().findViewById(R.id.share_more).performClick();
        // The started intent is a chooser wrapping the send intent in EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConstants.SHARE_URL + "/s1"));
    }

    @Test
    public void menuButtonOpensTheMenuOrTheDiningModeChoice() {
        // s1 opens the menu with a plain start; s2 opens ChooseDiningModeActivity for a result and
        // hides its line-up container.
        StoreHomeActivity single = openStore("s1");
        single.findViewById(R.id.store_home_menu_button).performClick();
        assertEquals(StoreMenuActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());

        StoreHomeActivity several = openStore("s2");
        several.findViewById(R.id.store_home_menu_button).performClick();
        assertEquals(ChooseDiningModeActivity.class.getName(), shadowOf(several).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(View.GONE, several.findViewById(R.id.store_home_lineup_container).getVisibility());
    }

    @Test
    public void aStoreTheServerDoesNotKnowShowsAnError() {
        // The store id nope is unknown to the server; the other intent arguments are null.
        StoreHomeActivity home = Robolectric.buildActivity(StoreHomeActivity.class,
                StoreHomeActivity.getCreateIntent(app, "nope", null, null)).setup().get();
        waitFor(() -> home.getString(R.string.error_loading_store).equals(lastToast()));
        // The name stays empty and the loading indicator ends after the error.
        assertEquals("", text(home, R.id.home_store_name));
        assertTrue(!loading(home));
    }
}
