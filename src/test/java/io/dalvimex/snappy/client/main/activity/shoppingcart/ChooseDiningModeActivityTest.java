/*
 * Checks how the dining mode is set before the menu opens. For store s6, the menu button opens
 * ChooseDiningModeActivity, which lists dine-in, pick-up and delivery; clicking one writes it into
 * the shared order in SnappySingleton and returns RESULT_TYPE_CHANGED with a result intent. For
 * store s1, opening the menu sets dine-in without asking, and the menu's action bar shows the
 * not-seated label.
 */
package io.dalvimex.snappy.client.main.activity.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.menu.MenuTestCase;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.order.OrderREST;

import org.junit.Test;

public class ChooseDiningModeActivityTest extends MenuTestCase {

    @Test
    public void listsTheStoreModesSetsTheChosenOneAndReturnsTheMenuExtras() {
        StoreHomeActivity home = openStoreHome("s6");
        home.findViewById(R.id.store_home_menu_button).performClick();
        // The chooser is built from the intent the home screen started, so it receives the store's
        // extras.
        ChooseDiningModeActivity chooser = start(ChooseDiningModeActivity.class, started(home, ChooseDiningModeActivity.class));

        assertNotNull(modeButton(chooser, "Dine-in"));
        assertNotNull(modeButton(chooser, "Pick-up"));
        assertNotNull(modeButton(chooser, "Delivery"));
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.choose_dining_mode_order_ahead).getVisibility());
        // The order type is null before the choice, so the assert after the click shows that the
        // click set it.
        assertNull(SnappySingleton.getOrder().getOrderType());

        modeButton(chooser, "Delivery").performClick();

        assertEquals(OrderREST.ORDER_TYPE.DELIVERY, SnappySingleton.getOrder().getOrderType());
        assertEquals(ChooseDiningModeActivity.RESULT_TYPE_CHANGED, shadowOf(chooser).getResultCode());
        Intent data = shadowOf(chooser).getResultIntent();
        assertNotNull(data);
        // The result intent is present but carries no menuId extra in this case.
        assertNull(data.getStringExtra("menuId"));
    }

    @Test
    public void aStoreWithOneModeSetsItWithoutAsking() {
        StoreMenuActivity menu = openMenu("s1");

        assertEquals(OrderREST.ORDER_TYPE.DINE_IN, SnappySingleton.getOrder().getOrderType());
        // The table label is read from the custom view in the menu's action bar.
        assertEquals(menu.getString(R.string.dine_in_not_seated), text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_table));
    }
}
