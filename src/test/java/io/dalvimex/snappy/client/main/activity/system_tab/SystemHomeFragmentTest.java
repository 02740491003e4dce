/*
 * Tests the home page of the tab screen: its lineup, reservation, order-history and news lists,
 * its shortcut buttons and its search button. joinLine and reserve create data through
 * SnappyRESTClient before the activity is built, so the home page finds it on its first load.
 * listedStores and tapFirstStore read the search page's RecyclerView. They are static so the
 * search and tab activity tests can share them. The shortcuts switch the pager to page 1 and run a
 * search there. The tests check which stores are listed and which pending action the store intent
 * carries.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.rewards.SelfcareGiftCardActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.view.StoreNewsListView;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemHomeFragmentTest extends BackendTestCase {

    /**
     * The line is joined without a telephone; the wait accepts only the success callback.
     */
    private void joinLine(String storeId) {
        LineupREST lineup = new LineupREST();
        lineup.storeId = storeId;
        lineup.name = "Ada";
        lineup.size = 2;
        AtomicInteger done = new AtomicInteger();
        SnappyRESTClient.addToLine(app, lineup, storeId, r -> done.set(1), e -> done.set(2));
        // A failure sets 2, which this condition never accepts, so a failed join is never taken as
        // done.
        waitFor(() -> done.get() == 1);
    }

    private void reserve(String storeId, String time) {
        ReservationREST reservation = new ReservationREST();
        reservation.storeId = storeId;
        reservation.customerName = "Ada";
        reservation.telephone = "4165550110";
        reservation.numberOfGuests = 2;
        // The time is tomorrow's ISO date joined to the given hour; "19:00" becomes
        // "<tomorrow>T19:00:00". Using tomorrow keeps it in the future whenever the test runs.
        reservation.reservedTime = LocalDate.now().plusDays(1) + "T" + time + ":00";
        AtomicInteger done = new AtomicInteger();
        SnappyRESTClient.addReservation(app, reservation, storeId, r -> done.set(1), e -> done.set(2));
        waitFor(() -> done.get() == 1);
    }

    /**
     * Counts child views only while the list is visible, so a hidden list counts as 0 even if it
     * still holds rows.
     */
    static int rows(Activity activity, int id) {
        ViewGroup list = activity.findViewById(id);
        return list.getVisibility() == View.VISIBLE ? list.getChildCount() : 0;
    }

    /** Names of the stores the search tab lists, once a search has come back. */
    static List<String> listedStores(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.system_search_list);
        // Lets a frame pass, so the list lays out its new rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Both the adapter count and the attached row views must be non-zero. Only attached rows
        // are read below, so stores scrolled off screen are not listed.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View name = row.findViewById(R.id.store_list_item_name);
            // Rows without a name view, such as a row of another view type, are skipped.
            if (name != null) {
                names.add(((android.widget.TextView) name).getText().toString());
            }
        }
        return names;
    }

    /**
     * Clicks the first attached row and returns the store home intent it started; callers read its
     * pendingAction extra.
     */
    static Intent tapFirstStore(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.system_search_list);
        list.getChildAt(0).performClick();
        return started(activity, StoreHomeActivity.class);
    }

    @Test
    public void loggedInHomeShowsLineupsReservationsAndNews() {
        logIn("4165550110");
        joinLine("s1");
        joinLine("s5");
        reserve("s1", "19:00");
        reserve("s1", "20:00");

        // Built after the data exists, so the first load must show two lineups and two
        // reservations.
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        LineupListView lineups = activity.findViewById(R.id.system_home_lineup_list);
        StoreNewsListView news = activity.findViewById(R.id.system_home_news_list);
        // The lists fill after setup returns, so all three conditions are polled together. The
        // news list must hold more than one child.
        waitFor(() -> lineups.listView.getChildCount() == 2 && rows(activity, R.id.reservation_listview) == 2
                && news.getChildCount() > 1);
        assertEquals(View.VISIBLE, lineups.getVisibility());
    }

    @Test
    public void loggedOutHomeHidesLineupsAndReservations() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        // The condition is already true; the call is used only for its waiting step before the
        // asserts.
        waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.system_home_lineup_list).getVisibility());
        assertEquals(0, rows(activity, R.id.reservation_listview));
        // Logged out, the order history section is hidden as well.
        assertEquals(View.GONE, activity.findViewById(R.id.system_home_order_history_titled_view).getVisibility());
    }

    @Test
    public void shortcutsFilterTheSearchTabAndForwardTheirActionOnly() {
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.system_tab_view_pager);

        activity.findViewById(R.id.home_delivery).performClick();
        // Page 1 of the pager is the search page.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(listedStores(activity).contains("Harbour Pizza"));
        assertTrue(!listedStores(activity).contains("Maple Bistro"));
        // The delivery shortcut puts SET_DELIVERY on the store home intent as its pendingAction.
        assertEquals(StoreHomeActivity.PENDING_ACTION.SET_DELIVERY,
                tapFirstStore(activity).getParcelableExtra("pendingAction"));

        // Order ahead has no action of its own: the earlier delivery action must not stick.
        pager.setCurrentItem(0);
        // The order-ahead shortcut is tapped from the home page, so the search runs again with its
        // own filter.
        activity.findViewById(R.id.home_order_ahead).performClick();
        // Polled until the list shows the new search, since rows from the delivery search may
        // still be attached at first.
        waitFor(() -> listedStores(activity).contains("Corner Cafe") && !listedStores(activity).contains("Harbour Pizza"));
        // A null extra shows that the earlier action was cleared, not carried over.
        assertNull(tapFirstStore(activity).getParcelableExtra("pendingAction"));
    }

    @Test
    public void homeSearchOpensTheQueryPickerAndItsQuerySearchesTheStores() {
        // Granted earlier, so the search tab asks nothing (an unanswered request would hold the
        // fragments' result queue).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.system_tab_view_pager);
        // The delivery shortcut runs first, so the later text query has to replace its filter and
        // action.
        activity.findViewById(R.id.home_delivery).performClick();
        pager.setCurrentItem(0);

        activity.findViewById(R.id.system_home_header_search).performClick();
        // The search button starts the query picker for a result. The test answers it directly
        // instead of building the picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SystemStoreSearchActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The tab reads the query from the "queryString" extra of the result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("queryString", "sushi"));

        // The result moves the pager to the search page.
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> listedStores(activity).equals(List.of("Lakeside Sushi")));
        // A text query hides the filter bar even though the delivery shortcut ran before it.
        assertEquals(View.GONE, activity.findViewById(R.id.system_search_filter_bar).getVisibility());
        // A store found by text query carries no pending action.
        assertNull(tapFirstStore(activity).getParcelableExtra("pendingAction"));
    }

    @Test
    public void theGiftCardShortcutShowsTheAmountsThatApplyAcrossStores() {
        logIn("4165550111");
        SystemTabActivity activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        // The gift card shortcut is tapped while logged in.
        activity.findViewById(R.id.home_giftcard).performClick();
        // The gift card screen is built from the intent the tab started, so it sees the same
        // extras.
        SelfcareGiftCardActivity giftCard = start(SelfcareGiftCardActivity.class, started(activity, SelfcareGiftCardActivity.class));
        ViewGroup left = giftCard.findViewById(R.id.left_column_buttons);
        // The amount buttons arrive after loading; the left column must end with exactly two.
        waitFor(() -> left.getChildCount() == 2);
        assertEquals("$20", ((android.widget.TextView) left.getChildAt(0)).getText().toString());
        // Amounts fill the columns alternately here: the first left button shows $20 and the first
        // right one $40.
        assertEquals("$40", ((android.widget.TextView) ((ViewGroup) giftCard.findViewById(R.id.right_column_buttons)).getChildAt(0)).getText().toString());
    }
}
