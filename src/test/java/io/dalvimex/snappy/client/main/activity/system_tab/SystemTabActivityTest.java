/*
 * Tests the main tab activity itself: its four tabs and pager, the welcome splash, links passed in
 * through the external link extra, and local broadcasts that post notifications. startWithLink
 * puts an ExternalLinkCommand into the launch intent and builds the activity. command makes a
 * command of a given type, whose fields each test then fills in. Several tests first do work
 * through SnappyRESTClient or SnappySingleton and wait for its callback before starting the
 * activity. startedClasses drains the shadow's queue of started intents, so a second call on the
 * same activity sees only later starts.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.HomeSplashActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SystemTabActivityTest extends BackendTestCase {

    /** The classes of all activities the screen has started so far (drains them). */
    static List<String> startedClasses(Activity activity) {
        List<String> classes = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component are recorded by their action, which may be null.
            classes.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return classes;
    }

    private SystemTabActivity startWithLink(ExternalLinkCommand command) {
        Intent intent = new Intent(app, SystemTabActivity.class);
        intent.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, command);
        return Robolectric.buildActivity(SystemTabActivity.class, intent).setup().get();
    }

    private static ExternalLinkCommand command(ExternalLinkCommand.COMMAND_TYPE type) {
        // The cast selects the String constructor for a null store id; the type is then set by
        // hand.
        ExternalLinkCommand command = new ExternalLinkCommand((String) null);
        command.type = type;
        return command;
    }

    @Test
    public void launcherShowsFourTabsAndTheWelcomeOnlyWhenFirstCreated() {
        logIn("4165550100");
        AtomicReference<StoreREST> store = new AtomicReference<>();
        // Loads the store and makes it the current one before launch, so the splash can greet with
        // its name.
        SnappySingleton.getInstance().getStoreFromStoreId(app, true, "s1", store::set);
        waitFor(() -> store.get() != null);
        // The result of setStore is ignored.
        SnappySingleton.getInstance().setStore(app, store.get(), ok -> { });

        // The controller is kept so its state can be saved later.
        ActivityController<SystemTabActivity> controller = Robolectric.buildActivity(SystemTabActivity.class).setup();
        SystemTabActivity activity = controller.get();
        BottomNavigationView navigation = activity.findViewById(R.id.system_tab_navigation);
        ViewPager pager = activity.findViewById(R.id.system_tab_view_pager);
        assertEquals(4, navigation.getMenu().size());
        assertEquals(4, pager.getAdapter().getCount());
        navigation.setSelectedItemId(R.id.navigation_system_account);
        // The account item maps to page 3.
        assertEquals(3, pager.getCurrentItem());
        // A swipe to another page highlights its tab.
        pager.setCurrentItem(2);
        // Moving the pager to page 2 selects the rewards item, so the link works in both
        // directions.
        assertEquals(R.id.navigation_system_rewards, navigation.getSelectedItemId());

        Intent splash = started(activity, HomeSplashActivity.class);
        // The first name is set after the splash intent was started but before the splash is
        // built, so the greeting uses it.
        SnappySingleton.getUser().setFirstName("Ada");
        HomeSplashActivity welcome = Robolectric.buildActivity(HomeSplashActivity.class, splash).setup().get();
        String text = ((TextView) welcome.findViewById(R.id.home_splash_line1)).getText().toString();
        // The greeting is formatted from the user's first name and the current store's name.
        assertEquals(app.getString(R.string.welcome_splash_message, "Ada", "Maple Bistro"), text);

        // Re-created from saved state (e.g. after rotation): no second welcome.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Built with the saved bundle, so this instance counts as re-created and must not start
        // the splash again.
        SystemTabActivity again = Robolectric.buildActivity(SystemTabActivity.class).setup(state).get();
        waitFor(() -> true);
        // Drains every start of the new instance and checks none is the splash.
        assertFalse(startedClasses(again).contains(HomeSplashActivity.class.getName()));
    }

    @Test
    public void aLoggedOutFirstLaunchShowsNoWelcome() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        waitFor(() -> true);
        // Without a logged-in user no splash is started.
        assertFalse(startedClasses(activity).contains(HomeSplashActivity.class.getName()));
    }

    @Test
    public void loggedOutTheRewardsTabAsksToLogIn() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.system_tab_navigation)).setSelectedItemId(R.id.navigation_system_rewards);
        waitFor(() -> true);
        // isShown needs the view and all its parents to be visible, so the rewards page must
        // really be on screen.
        assertTrue(activity.findViewById(R.id.rewards_logged_out).isShown());
    }

    @Test
    public void afterARotationTheHomeShortcutsStillFilterTheShownSearchTab() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // recreate() replaces the activity before any click, so the shortcut must reach the search
        // page of the new instance.
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().recreate().get();
        waitFor(() -> true);
        activity.findViewById(R.id.home_delivery).performClick();
        // The delivery shortcut's filter must reach the search page and show exactly two stores.
        waitFor(() -> SystemHomeFragmentTest.listedStores(activity).equals(List.of("Harbour Pizza", "Zenith Food Hall")));
    }

    @Test
    public void storeAndScanLinksOpenTheStoreTheScanWithItsTable() {
        SystemTabActivity activity = startWithLink(new ExternalLinkCommand("s2"));
        // A plain store command opens the store home with the id in its storeId extra.
        assertEquals("s2", started(activity, StoreHomeActivity.class).getStringExtra("storeId"));

        ExternalLinkCommand scan = command(ExternalLinkCommand.COMMAND_TYPE.SCAN);
        scan.storeId = "s1";
        scan.tableId = "12";
        // A scan command also sets the current store and the order's table number.
        activity = startWithLink(scan);
        assertEquals("s1", started(activity, StoreHomeActivity.class).getStringExtra("storeId"));
        assertEquals("s1", SnappySingleton.getStore().getStoreId());
        assertEquals("12", SnappySingleton.getOrder().getTableNo());
    }

    @Test
    public void lineupLinkJoinsTheGuestLineupOrToastsForAnUnknownCode() {
        LineupREST guest = new LineupREST();
        guest.storeId = "s5";
        guest.name = "Guest";
        guest.size = 2;
        AtomicReference<LineupResultREST> added = new AtomicReference<>();
        // The guest lineup is created while no user is logged in; errors are ignored and the wait
        // covers only success.
        SnappyRESTClient.addToLine(app, guest, "s5", added::set, e -> { });
        waitFor(() -> added.get() != null);
        logIn("4165550102");

        ExternalLinkCommand link = command(ExternalLinkCommand.COMMAND_TYPE.LINEUP);
        link.storeId = "s5";
        link.lineupCode = "NOPE-1";
        SystemTabActivity refused = startWithLink(link);
        // The toast for an unknown code names that code; it arrives later, hence the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("NOPE-1"));
        // A refused code starts no store home.
        assertFalse(startedClasses(refused).contains(StoreHomeActivity.class.getName()));

        // The guest lineup's real code, returned when it was created.
        link.lineupCode = added.get().code;
        SystemTabActivity activity = startWithLink(link);
        assertEquals("s5", started(activity, StoreHomeActivity.class).getStringExtra("storeId"));
        AtomicReference<LineupResultREST[]> mine = new AtomicReference<>();
        SnappyRESTClient.getLineupForUser(app, "", mine::set, e -> { });
        waitFor(() -> mine.get() != null);
        // Afterwards the logged-in user has exactly one lineup, the guest one.
        assertEquals(1, mine.get().length);
        assertEquals(added.get().code, mine.get()[0].code);
    }

    @Test
    public void passwordResetLinkIsRefusedWhileLoggedInAndExpiredHashesToast() {
        logIn("4165550103");
        ExternalLinkCommand link = command(ExternalLinkCommand.COMMAND_TYPE.PASSWORD_RESET);
        link.loginHash = "h123";
        startWithLink(link);
        // While a user is logged in, the reset link only shows this toast.
        assertEquals(app.getString(R.string.error_password_reset_user_logged), ShadowToast.getTextOfLatestToast());

        // Clearing the user logs out before the same link is sent again.
        SnappySingleton.getInstance().setUser(app, null);
        startWithLink(link);
        // Logged out, the expired toast arrives after the activity starts, hence the wait.
        waitFor(() -> app.getString(R.string.password_reset_expired).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referLinkKeepsTheCodeAndOpensLogin() {
        ExternalLinkCommand link = command(ExternalLinkCommand.COMMAND_TYPE.REFER);
        link.promoCode = "FRIEND42";
        SystemTabActivity activity = startWithLink(link);
        // The promo code is stored in preferences, so it survives until login.
        assertEquals("FRIEND42", PreferenceUtils.getReferCode(app));
        assertEquals(app.getString(R.string.referred_body), ShadowToast.getTextOfLatestToast());
        // The link also opens the login screen.
        assertNotNull(started(activity, SpeedLoginActivity.class));
    }

    @Test
    public void orderAndLineupBroadcastsPostTheirNotifications() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // send wraps a Bundle holding the key and value under "data" on a local broadcast of the
        // given action.
        send(activity, "Order_Update_Event", "category", "ORDER_ACCEPT");
        // Order updates are posted with notification id 7.
        Notification order = shadowOf(manager).getNotification(7);
        assertEquals(app.getString(R.string.order_accept_message), shadowOf(order).getContentText());
        assertNotNull(manager.getNotificationChannel(order.getChannelId()));

        send(activity, "Order_Update_Event", "category", "ORDER_REJECT");
        // The reject update reuses id 7, so it replaces the accept notification.
        assertEquals(app.getString(R.string.order_reject_message),
                shadowOf(shadowOf(manager).getNotification(7)).getContentText());

        send(activity, "LINEUP_Update_Event", "message", "Your table is ready");
        Notification lineup = shadowOf(manager).getNotification(6);
        // Lineup updates use id 6 and show the broadcast message text unchanged.
        assertEquals("Your table is ready", shadowOf(lineup).getContentText());
        assertNotNull(manager.getNotificationChannel(lineup.getChannelId()));
        // Tapping the lineup notification leads back to the tab activity.
        assertEquals(SystemTabActivity.class.getName(),
                shadowOf(lineup.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only two notifications remain, because the second order update replaced the first.
        assertEquals(2, shadowOf(manager).size());
    }

    private void send(Activity activity, String action, String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        // Goes through the LocalBroadcastManager of the activity's context, so the activity's
        // receivers get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("data", data));
        // The condition is already true; the call is used only for its wait step, so the
        // notification can be checked next.
        waitFor(() -> true);
    }
}
