/*
 * Checks the menu's search screen. It covers the results for a typed query, picking a result so
 * that the store menu moves to that item's tab, and the history kept between openings of the
 * screen, down to deleting its last entry. SearchActivity is built from the intent the menu
 * started, and its result is handed back to the menu by hand.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.menu.MenuTestCase;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;

import org.junit.Test;

public class SearchActivityTest extends MenuTestCase {

    /**
     * Asks the adapter to render the row at this position and reads its text, so the row view must
     * itself be a TextView.
     */
    private static String item(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void aFoundItemTakesTheMenuToItsTabAndTheSearchIsKeptInTheHistory() {
        // Breakfast has a coupon tab first and a hidden group before the others.
        StoreMenuActivity menu = openBreakfastMenu();
        menu.findViewById(R.id.action_bar_store_menu_search).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        SearchActivity search = start(SearchActivity.class, intent);
        ListView list = search.findViewById(R.id.search_list);
        EditText box = search.findViewById(R.id.search_box);

        box.setText("egg");
        // settle runs inside the wait because the matches appear only after the text change has
        // been handled. The asserts fix the order in which the adapter lists them.
        waitFor(() -> { settle(); return list.getAdapter().getCount() == 3; });
        assertEquals("Eggs benedict", item(list, 0));
        assertEquals("Omelette", item(list, 1));
        assertEquals("Brunch combo", item(list, 2));

        box.setText("latte");
        waitFor(() -> { settle(); return list.getAdapter().getCount() == 1; });
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result carries only the item code; the menu has to find the item's tab from it.
        assertEquals("latte", shadowOf(search).getResultIntent().getStringExtra("menuItemCode"));
        shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        settle();

        assertEquals("Drinks", String.valueOf(tabs(menu).getTabAt(tabs(menu).getSelectedTabPosition()).getText()));
        assertEquals(3, ((ViewPager) menu.findViewById(R.id.menu_group_viewpager)).getCurrentItem());

        // The next search starts from the history.
        SearchActivity again = start(SearchActivity.class, intent);
        ListView history = again.findViewById(R.id.search_list);
        // The history keeps the chosen item's name, Latte, not the typed query latte.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("Latte", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.search_history_item)).getText().toString());

        // Deleting the last entry leaves no history, not a blank entry.
        history.getAdapter().getView(0, null, history).findViewById(R.id.search_history_delete).performClick();
        // A fresh screen reads the history again, so the deletion must have been stored, not only
        // removed from the view.
        ListView emptied = start(SearchActivity.class, intent).findViewById(R.id.search_list);
        assertEquals(0, emptied.getAdapter().getCount());
    }
}
