/*
 * Opens the multi-menu store s6 the way a user does: store home, menu button, and the dining-mode
 * chooser set to Pick-up. The chooser's result is relayed by hand so the home screen goes on to
 * start MenuSelectionActivity. The test then checks both menu names and opens each menu from the
 * list. On breakfast it checks the group tabs, the dining-mode label and the two-language spinner.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

import org.junit.Test;

import java.util.Arrays;

public class MenuSelectionActivityTest extends MenuTestCase {

    @Test
    public void aStoreWithSeveralMenusListsThemAndOpensTheChosenOneWithCouponTabAndLanguages() {
        StoreHomeActivity home = openStoreHome("s6");
        home.findViewById(R.id.store_home_menu_button).performClick();
        Intent choose = started(home, ChooseDiningModeActivity.class);
        ChooseDiningModeActivity chooser = start(ChooseDiningModeActivity.class, choose);
        modeButton(chooser, "Pick-up").performClick();
        shadowOf(home).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        MenuSelectionActivity selection = start(MenuSelectionActivity.class, started(home, MenuSelectionActivity.class));
        ListView list = selection.findViewById(R.id.menu_list);
        // Waits for the second row's name as well as the row count, because rows can exist before
        // their names are bound.
        waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.menu_name).length() > 0);
        assertEquals("Breakfast", text(list.getChildAt(0), R.id.menu_name));
        assertEquals("Lunch", text(list.getChildAt(1), R.id.menu_name));

        // performItemClick takes the row view, its position and its id; position 1 is Lunch, whose
        // id goes out as the "menuId" extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent lunch = started(selection, StoreMenuActivity.class);
        assertEquals("lunch", lunch.getStringExtra("menuId"));
        assertEquals(Arrays.asList("Coupons", "Sandwiches"), tabTitles(showMenu(lunch)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        StoreMenuActivity menu = showMenu(started(selection, StoreMenuActivity.class));

        // The coupon tab comes first; the hidden staff group has no tab.
        assertEquals(Arrays.asList("Coupons", "Eggs", "Combos", "Drinks"), tabTitles(menu));
        assertEquals("Pick-up", text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_table));
        Spinner language = menu.findViewById(R.id.action_bar_store_menu_language);
        assertEquals(View.VISIBLE, language.getVisibility());
        assertEquals(2, language.getCount());

        // Index 1 is the second language. Tabs and rows reload, so the wait covers both the
        // translated group title and a translated item.
        language.setSelection(1);
        waitFor(() -> tabTitles(menu).contains("Oeufs"));
        waitFor(() -> row(menu, "Oeufs bénédictine") != null);
        assertEquals(Arrays.asList("Coupons", "Oeufs", "Combos", "Drinks"), tabTitles(menu));
    }
}
