/*
 * Robolectric tests cover the item configuration screen, opened from the menu and from the cart.
 * configure adds a menu item and builds the screen it starts. next records each built screen's
 * start intent in starts, and returnResult uses that intent to pass a finished screen's result to
 * its parent. Nested screens must therefore be finished and returned innermost first. Options are
 * found by walking the placeholder layout depth-first and matching the first non-empty label text.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuTestCase;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.util.SnappyToggleButton;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class OrderItemConfigurationActivityTest extends MenuTestCase {

    /** The option button whose label starts with that text. */
    private static SnappyToggleButton<?> option(View v, String label) {
        if (v instanceof SnappyToggleButton && labelOf(v).startsWith(label)) return (SnappyToggleButton<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SnappyToggleButton<?> found = option(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static SnappyToggleButton<?> option(Activity a, String label) {
        return option(a.findViewById(R.id.order_configuration_place_holder_ll), label);
    }

    /**
     * Returns the first non-empty TextView text found depth-first, or "" if there is none. Buttons
     * are TextViews, so a button's own text is read directly.
     */
    private static String labelOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = labelOf(((ViewGroup) v).getChildAt(i));
                if (!s.isEmpty()) return s;
            }
        }
        return "";
    }

    private static String action(Activity a) {
        // Searches the whole decor view, so a button outside the content layout is still found.
        return text(a.getWindow().getDecorView(), R.id.order_configuration_action_button);
    }

    private static void tapAction(Activity a) {
        a.findViewById(R.id.order_configuration_action_button).performClick();
    }

    /** Adds the item from the menu and opens the configuration screen the menu starts. */
    private OrderItemConfigurationActivity configure(StoreMenuActivity menu, String itemName, String tab) {
        selectTab(menu, tab);
        add(menu, itemName);
        return next(menu);
    }

    /** The configuration screen the activity started last; its intent is kept for the result. */
    private OrderItemConfigurationActivity next(Activity from) {
        // Takes and consumes the pending start request, so each call sees a newer start than the
        // one before.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        OrderItemConfigurationActivity config = start(OrderItemConfigurationActivity.class, intent);
        starts.put(config, intent);
        return config;
    }

    /**
     * Keyed by activity instance; Activity does not override equals. returnResult only works for
     * screens built through next, because any other screen gets a null intent here.
     */
    private final Map<Activity, Intent> starts = new HashMap<>();

    /** Hands the finished screen's result to the activity that started it. */
    private void returnResult(Activity from, Activity to) {
        // The screen must have finished before its result is forwarded; this catches a tap that
        // was silently refused.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(starts.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void attributeOptionsStayWithinTheirLimitsAndTheConfiguredItemLandsInTheOrder() {
        StoreMenuActivity menu = openBreakfastMenu();
        OrderItemConfigurationActivity config = configure(menu, "Omelette", "Eggs");

        assertEquals(menu.getString(R.string.add_to_cart), action(config));
        // Fillings takes one or two: with none chosen the item can't be added.
        tapAction(config);
        // Fillings accepts one or two choices, so with none chosen the screen stays open.
        assertFalse(config.isFinishing());

        option(config, "Ham").performClick();
        option(config, "Cheddar").performClick();
        // Peppers would be a third filling, so the click is ignored while the first two stay
        // selected.
        option(config, "Peppers").performClick();
        assertTrue(option(config, "Ham").isSelected());
        assertFalse(option(config, "Peppers").isSelected());
        // The add button raises the quantity from 1 to 2, which the order and the cart badge both
        // reflect.
        config.findViewById(R.id.order_configuration_add_remove_view).findViewById(R.id.add_remove_item_add_button).performClick();

        tapAction(config);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        returnResult(config, menu);

        OrderItem omelette = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0);
        assertEquals("omelette", omelette.getCode());
        assertEquals(2, omelette.getQuantity());
        assertEquals(2, omelette.findAttributeByCode("fillings").attrValueList.size());
        assertEquals("2", text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_cart_badge));
    }

    /**
     * Returns the first child item with that code, or null if there is none.
     */
    private static OrderItem child(OrderItem scope, String code) {
        for (OrderItem item : scope.getChildItemList()) {
            if (code.equals(item.getCode())) return item;
        }
        return null;
    }

    /**
     * Reads the first milk value of the latte in the drinks relation. It throws if the combo has
     * no latte.
     */
    private static String milk(OrderItem combo) {
        OrderItem latte = child(combo.findRelationByCode("drinks"), "latte");
        return latte.findAttributeByCode("milk").attrValueList.get(0).getCode();
    }

    @Test
    public void relationSlotsLeadToTheChildScreensAndACartEditKeepsTheChildOptions() {
        StoreMenuActivity menu = openBreakfastMenu();
        OrderItemConfigurationActivity combo = configure(menu, "Brunch combo", "Combos");

        // Two drink slots: the first is required and starts on the first drink.
        assertTrue(option(combo, "Orange juice").isSelected());
        // Child 1 of the placeholder is the second drink slot, so Latte is picked there and not in
        // the first slot.
        option(((ViewGroup) combo.findViewById(R.id.order_configuration_place_holder_ll)).getChildAt(1), "Latte").performClick();
        // Once Latte is picked, the action button reads Next and opens the latte's own
        // configuration screen instead of adding to the cart.
        assertEquals(menu.getString(R.string.next), action(combo));

        tapAction(combo);
        OrderItemConfigurationActivity latte = next(combo);
        assertEquals(menu.getString(R.string.add_to_cart), action(latte));
        assertTrue(option(latte, "Whole milk").isSelected());
        option(latte, "Oat milk").performClick();
        tapAction(latte);
        // Returned innermost first: the latte screen's result goes to the combo screen, whose
        // result then reaches the menu.
        returnResult(latte, combo);
        returnResult(combo, menu);

        OrderItem added = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0);
        assertEquals("brunch-combo", added.getCode());
        assertEquals(2, added.findRelationByCode("drinks").getChildItemList().size());
        assertEquals("oat", milk(added));

        // Edit it from the cart: the latte keeps its oat milk on the way through.
        menu.findViewById(R.id.action_bar_store_menu_cart_icon).performClick();
        ShoppingCartActivity cart = start(ShoppingCartActivity.class, started(menu, ShoppingCartActivity.class));
        // The cart fills asynchronously, so the test waits for its edit control to exist.
        waitFor(() -> cart.findViewById(R.id.shopping_cart_order_edit) != null);
        cart.findViewById(R.id.shopping_cart_order_edit).performClick();
        OrderItemConfigurationActivity edit = next(cart);
        assertTrue(option(((ViewGroup) edit.findViewById(R.id.order_configuration_place_holder_ll)).getChildAt(1), "Latte").isSelected());
        tapAction(edit);
        OrderItemConfigurationActivity editLatte = next(edit);
        assertTrue(option(editLatte, "Oat milk").isSelected());
        // Editing from the cart labels the child screen's action Done instead of Add to cart.
        assertEquals(menu.getString(R.string.done), action(editLatte));
        tapAction(editLatte);
        returnResult(editLatte, edit);
        returnResult(edit, cart);

        OrderItem edited = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0);
        // The edited item keeps its UUID, so the cart edit replaced the existing line rather than
        // adding a second one.
        assertEquals(added.getUuid(), edited.getUuid());
        assertEquals("oat", milk(edited));
    }
}
