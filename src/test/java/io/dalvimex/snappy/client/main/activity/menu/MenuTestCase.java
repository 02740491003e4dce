/*
 * Shared navigation and lookup helpers for the menu screens. openStoreHome goes through
 * SystemTabActivity with a store link command; openMenu and openBreakfastMenu follow the menu
 * button from there. showMenu waits until a StoreMenuActivity has tabs and at least one item row.
 * The lookups walk the view tree: tabs reads the group TabLayout and row searches the pager for an
 * item row by name. add, remove and selectTab click through those lookups and call settle after
 * each click.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;

import java.util.ArrayList;
import java.util.List;

/** Opens stores and menus as the app does (store link, store home, menu button) and finds rows. */
public abstract class MenuTestCase extends BackendTestCase {

    /** The tab screen opens the store from a store link and starts its home. */
    protected StoreHomeActivity openStoreHome(String storeId) {
        Intent link = new Intent(app, SystemTabActivity.class);
        link.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, new ExternalLinkCommand(storeId));
        SystemTabActivity tabs = start(SystemTabActivity.class, link);
        StoreHomeActivity home = start(StoreHomeActivity.class, started(tabs, StoreHomeActivity.class));
        // The home screen counts as ready once its store name text is non-empty.
        waitFor(() -> text(home, R.id.home_store_name).length() > 0);
        return home;
    }

    /** Store home, menu button, and the menu screen with its tabs loaded (one-menu store). */
    protected StoreMenuActivity openMenu(String storeId) {
        StoreHomeActivity home = openStoreHome(storeId);
        home.findViewById(R.id.store_home_menu_button).performClick();
        // For a one-menu store the button starts StoreMenuActivity directly, with no chooser or
        // menu list in between.
        return showMenu(started(home, StoreMenuActivity.class));
    }

    /** Zenith Food Hall (s6): store home, menu button, pick-up, the first (breakfast) menu. */
    protected StoreMenuActivity openBreakfastMenu() {
        StoreHomeActivity home = openStoreHome("s6");
        home.findViewById(R.id.store_home_menu_button).performClick();
        // s6 asks for a dining mode first. The chooser's result must be relayed to the home screen
        // by hand before it starts MenuSelectionActivity.
        Intent choose = started(home, ChooseDiningModeActivity.class);
        ChooseDiningModeActivity chooser = start(ChooseDiningModeActivity.class, choose);
        modeButton(chooser, "Pick-up").performClick();
        shadowOf(home).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        MenuSelectionActivity selection = start(MenuSelectionActivity.class, started(home, MenuSelectionActivity.class));
        android.widget.ListView list = selection.findViewById(R.id.menu_list);
        // Both menus must be listed before row 0, breakfast, is clicked.
        waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return showMenu(started(selection, StoreMenuActivity.class));
    }

    protected StoreMenuActivity showMenu(Intent intent) {
        StoreMenuActivity menu = start(StoreMenuActivity.class, intent);
        // All three checks are needed: the TabLayout can be absent or empty while loading, and
        // tabs can appear before any page has item rows.
        waitFor(() -> tabs(menu) != null && tabs(menu).getTabCount() > 0 && row(menu, null) != null);
        return menu;
    }

    /** The dining-mode button with that title (Dine-in, Pick-up, Delivery) on the chooser. */
    protected static View modeButton(Activity chooser, String title) {
        ViewGroup modes = chooser.findViewById(R.id.choose_dining_mode_view);
        for (int i = 0; i < modes.getChildCount(); i++) {
            // Searches only the direct children of the mode container; if no title matches, the
            // result is null.
            if (title.equals(text(modes.getChildAt(i), R.id.button_title))) return modes.getChildAt(i);
        }
        return null;
    }

    protected static TabLayout tabs(Activity a) {
        return a.findViewById(R.id.menu_group_tabs);
    }

    protected static List<String> tabTitles(Activity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs(a).getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of failing.
            titles.add(String.valueOf(tabs(a).getTabAt(i).getText()));
        }
        return titles;
    }

    /** The menu row that shows the item of that name (null: any row), on any page built. */
    protected static View row(Activity a, String itemName) {
        View pager = a.findViewById(R.id.menu_group_viewpager);
        // Returns null while the pager is not inflated, so waits that poll row keep polling
        // instead of throwing.
        return pager == null ? null : findRow(pager, itemName);
    }

    private static View findRow(View v, String itemName) {
        // Only a direct child of a RecyclerView counts as a row, so a name view elsewhere on the
        // screen is never matched. contentEquals compares the shown CharSequence, styled or not,
        // with the name.
        if (v.getParent() instanceof RecyclerView) {
            TextView name = v.findViewById(R.id.menu_item_name);
            if (name != null && (itemName == null || itemName.contentEquals(name.getText()))) return v;
        }
        // Depth-first: children are searched in order and the first match ends the search, so if
        // an item appears on two pages, the one earlier in the tree wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findRow(((ViewGroup) v).getChildAt(i), itemName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps "Add" (none in the order yet) or "+" on the row of that item. */
    protected static void add(Activity a, String itemName) {
        View row = row(a, itemName);
        // The item name is the failure message, so a missing row reports which item it was.
        assertNotNull(itemName, row);
        View addText = row.findViewById(R.id.add_remove_item_add_text_button);
        (addText.getVisibility() == View.VISIBLE ? addText : row.findViewById(R.id.add_remove_item_add_button)).performClick();
        settle();
    }

    protected static void remove(Activity a, String itemName) {
        // Unlike add, there is no null check here, so a missing row fails with a
        // NullPointerException.
        row(a, itemName).findViewById(R.id.add_remove_item_remove_button).performClick();
        settle();
    }

    protected static void selectTab(Activity a, String title) {
        for (int i = 0; i < tabs(a).getTabCount(); i++) {
            if (title.contentEquals(tabs(a).getTabAt(i).getText())) {
                tabs(a).getTabAt(i).select();
                settle();
                return;
            }
        }
        // Reached only when no tab title matches; the message lists the titles that do exist.
        throw new AssertionError("no tab " + title + " in " + tabTitles(a));
    }
}
