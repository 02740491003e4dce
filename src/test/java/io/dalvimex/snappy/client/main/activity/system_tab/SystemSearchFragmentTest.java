/*
 * Tests the search page of the tab screen. Before each test, location is granted and the search
 * item is selected on the bottom navigation. open clicks a view, keeps the intent the tab started
 * for a result in started, and builds that screen. returnFrom later hands the screen's result back
 * through that same intent, so each open must be followed by its returnFrom before the next open.
 * The tests cover filter chips, empty results, paging and the query picker with its hints, history
 * and addresses.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.FilterBarButton;
import io.dalvimex.snappy.util.PreferenceUtils;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SystemSearchFragmentTest extends BackendTestCase {

    private SystemTabActivity activity;

    @Before
    public void openSearchTab() {
        // Granted before the activity exists, so the search page finds the permission already
        // given and does not ask.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.system_tab_navigation))
                .setSelectedItemId(R.id.navigation_system_search);
    }

    private List<String> stores() {
        // Reuses the home page test's reader, which waits for attached rows.
        return SystemHomeFragmentTest.listedStores(activity);
    }

    /**
     * Shared by open and returnFrom, and overwritten by each open.
     */
    private ShadowActivity.IntentForResult started;

    private <T extends Activity> T open(int viewId, Class<T> screen) {
        activity.findViewById(viewId).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The screen is built from the intent the tab started, so it receives the same extras.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands the finished screen's result to the tab that started it. */
    private void returnFrom(Activity screen) {
        assertTrue(screen.isFinishing());
        // receiveResult finds the request code from this intent, so it must be the one open
        // recorded.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Reads the adapter's items rather than row views, so entries scrolled off screen are included
     * too.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void filtersFromTheFilterScreenBecomeChipsThatToggleAndDelete() {
        StoreSearchFilterActivity filterScreen = open(R.id.action_bar_filter, StoreSearchFilterActivity.class);
        ListView rows = filterScreen.findViewById(R.id.search_filter_list);
        // Rows 2 and 3: takeout and delivery.
        ((Switch) rows.getChildAt(2).findViewById(R.id.filter_switch)).performClick();
        ((Switch) rows.getChildAt(3).findViewById(R.id.filter_switch)).performClick();
        // The search button in the filter screen's custom action bar finishes it with the chosen
        // filters.
        filterScreen.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_search_filter_search).performClick();
        returnFrom(filterScreen);

        ViewGroup chips = activity.findViewById(R.id.filter_bar_filter_container);
        // One chip for each switched filter, two here.
        assertEquals(2, chips.getChildCount());
        // With takeout and delivery both on, exactly two stores match.
        waitFor(() -> stores().equals(List.of("Harbour Pizza", "Zenith Food Hall")));

        // Delivery off: takeout alone also lists the noodle shop.
        ((FilterBarButton) chips.getChildAt(1)).findViewById(R.id.filter_bar_button_label).performClick();
        // Toggling a chip's label switches that filter off and searches again.
        waitFor(() -> stores().contains("Sunrise Noodles") && stores().contains("Harbour Pizza"));

        // Deleting both chips hides the bar and lists every store again.
        chips.getChildAt(0).findViewById(R.id.filter_bar_button_delete).performClick();
        // After the first delete the remaining chip moves to index 0, so the same index removes
        // both.
        chips.getChildAt(0).findViewById(R.id.filter_bar_button_delete).performClick();
        // With no chips left the filter bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.system_search_filter_bar).getVisibility());
        waitFor(() -> stores().contains("Corner Cafe") && stores().contains("Lakeside Sushi"));
    }

    @Test
    public void aQueryWithoutMatchesShowsTheNoResultsText() {
        // Tapping the search field starts the query picker for a result.
        activity.findViewById(R.id.action_bar_search_field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SystemStoreSearchActivity.class.getName(), started.intent.getComponent().getClassName());
        // A query with no matching store.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("queryString", "tacos"));
        View noResults = activity.findViewById(R.id.system_search_no_results);
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        // The list is hidden while the no-results text shows.
        assertEquals(View.GONE, activity.findViewById(R.id.system_search_list).getVisibility());

        // A cancelled picker leaves the search as it was.
        activity.findViewById(R.id.action_bar_search_field).performClick();
        // The picker is started again with the current query filled in.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("tacos", started.intent.getStringExtra("queryString"));
        // A cancelled result with no data must leave the page untouched.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        // The cancel must not finish the tab activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPage() {
        RecyclerView list = activity.findViewById(R.id.system_search_list);
        // Twelve stores: the first page holds ten, and the Response-Size total adds a loading row.
        waitFor(() -> stores().contains("Corner Cafe"));
        // Ten stores plus the loading row.
        assertEquals(11, list.getAdapter().getItemCount());
        // The loading row at index 10 uses a different view type from the store rows.
        assertNotEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(10));

        // Bringing the loading row on screen is what asks for the next page.
        list.scrollToPosition(10);
        // The next page (11 to 20) holds the last two stores by name; then the loading row goes.
        waitFor(() -> stores().equals(List.of("Sunrise Noodles", "Willow Cafe", "Zenith Food Hall")));
        // All twelve stores, with the loading row removed.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void thePickerHandsASuggestionAHistoryEntryAndAnAddressToTheSearch() {
        // One query is saved to history before the picker opens.
        PreferenceUtils.updateStoreSearchHistory(app, "sushi", true);
        SystemStoreSearchActivity picker = open(R.id.action_bar_search_field, SystemStoreSearchActivity.class);
        ListView queries = picker.findViewById(R.id.search_list);
        // With the box empty, the list shows the saved history.
        assertEquals(List.of("sushi"), items(queries));
        // Typing asks the backend for hints once the typing pauses.
        ((EditText) picker.findViewById(R.id.search_box)).setText("caf");
        // Advancing the main looper by 300 ms passes the typing pause, so the hint request goes
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Six hints for "caf".
        waitFor(() -> items(queries).size() == 6);
        // The hint is chosen by its position in the adapter, found by its text.
        shadowOf(queries).performItemClick(items(queries).indexOf("Oak Cafe"));
        returnFrom(picker);
        // Choosing the hint runs it as the search query.
        waitFor(() -> stores().equals(List.of("Oak Cafe")));

        // Back in the picker: an address from the autocomplete list, then the older query from the history.
        picker = open(R.id.action_bar_search_field, SystemStoreSearchActivity.class);
        // The second visit to the picker types into the address box.
        ListView addresses = picker.findViewById(R.id.address_list);
        ((EditText) picker.findViewById(R.id.address_box)).setText("Ottawa");
        // Two address suggestions for the typed text.
        waitFor(() -> addresses.getCount() == 2);
        // Picks the second address; the picker stays open.
        shadowOf(addresses).performItemClick(1);
        // Clearing the query box brings the history list back.
        picker.findViewById(R.id.search_delete).performClick();
        ListView history = picker.findViewById(R.id.search_list);
        // History lists the latest query first, then the older one.
        assertEquals(List.of("Oak Cafe", "sushi"), items(history));
        // Picks the older query, which ends the picker.
        shadowOf(history).performItemClick(1);
        returnFrom(picker);
        // The older query combined with the address matches one store.
        waitFor(() -> stores().equals(List.of("Lakeside Sushi")));
        // The search field shows the query and the chosen address joined by a space.
        assertEquals("sushi Ottawa", ((EditText) activity.findViewById(R.id.action_bar_search_field)).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void filterRowsKeepTheirOwnChoiceWhenTheListScrolls() {
        // Runs in landscape, so the filter list is short enough to scroll.
        StoreSearchFilterActivity filterScreen = open(R.id.action_bar_filter, StoreSearchFilterActivity.class);
        ListView rows = filterScreen.findViewById(R.id.search_filter_list);
        // Row 0: reservations. The short (landscape) screen then scrolls to the last row, which
        // reuses row 0's view.
        ((Switch) rows.getChildAt(0).findViewById(R.id.filter_switch)).performClick();
        // Scrolling by one full list height brings the last row into view.
        rows.scrollListBy(rows.getHeight());
        // Position 6 is the last of the seven filter rows.
        assertEquals(6, rows.getLastVisiblePosition());
        filterScreen.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_search_filter_search).performClick();
        returnFrom(filterScreen);
        // Only the reservations filter may apply, so exactly one store is listed. A switch state
        // carried onto the reused row would change this.
        waitFor(() -> stores().equals(List.of("Maple Bistro")));
    }
}
