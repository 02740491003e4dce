/*
 * Exercises the cart screen against the test backend. It covers the rows, subtotal, editing,
 * deleting and the order-more result; a guest who logs in, scans the table and submits a dine-in
 * order; the delivery minimum; push and beacon broadcasts; and the results the cart receives from
 * other screens. openCart is also used by PayOrderActivityTest to reach checkout.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.model.order.OrderItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShoppingCartActivityTest extends OrderingTestCase {

    /**
     * Package-private so that other tests can open the cart. addMore sets the extra that shows the
     * add-more button, and the method returns once the checkout amount is filled.
     */
    static ShoppingCartActivity openCart(boolean addMore) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShoppingCartActivity.class)
                .putExtra(ShoppingCartActivity.INTENT_SHOW_ADD_MORE_BUTTON, addMore);
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        waitFor(() -> text(cart, R.id.shopping_cart_checkout_amount).length() > 0);
        return cart;
    }

    /**
     * Measures and lays out the list at a fixed 1000 by 3000 size so that the holder for the row
     * exists. Without a layout, findViewHolderForAdapterPosition returns null.
     */
    private static View rowButton(ShoppingCartActivity cart, int position, int id) {
        RecyclerView rows = cart.findViewById(R.id.new_item_container);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void showsItemsAndSubtotalEditsDeletesAndOrdersMore() {
        logIn("4165550200");
        enterStore("s1");
        addItem("soup");
        addItem("soup");
        addItem("caesar");
        ShoppingCartActivity cart = openCart(true);

        assertEquals(2, ((RecyclerView) cart.findViewById(R.id.new_item_container)).getAdapter().getItemCount());
        assertEquals("$19.00", text(cart, R.id.shopping_cart_checkout_amount));

        rowButton(cart, 0, R.id.shopping_cart_order_edit).performClick();
        // Edit only starts the item configuration screen; the cart is not changed.
        started(cart, OrderItemConfigurationActivity.class, 26);

        rowButton(cart, 0, R.id.shopping_cart_order_delete).performClick();
        waitFor(() -> text(cart, R.id.shopping_cart_checkout_amount).equals("$9.00"));
        assertEquals(1, SnappySingleton.getOrder().getItemCount());

        cart.findViewById(R.id.shopping_cart_order_more).performClick();
        // 4 is the result code the cart sets for order more, along with the show-menu extra.
        assertEquals(4, shadowOf(cart).getResultCode());
        assertTrue(shadowOf(cart).getResultIntent().getBooleanExtra(ShoppingCartActivity.INTENT_RESULT_SHOW_MENU, false));
    }

    @Test
    public void guestLogsInScansTheTableAndSubmitsADineInOrder() {
        enterStore("s1");
        addItem("soup");
        addItem("caesar");
        ShoppingCartActivity cart = openCart(false);

        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        Intent login = started(cart, SpeedLoginActivity.class, 2);
        logIn("4165550201");
        // The test session is logged in before the login screen's result is handed back by hand.
        shadowOf(cart).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        press(OK); // scan the table's code
        Intent scan = started(cart, ScanStoreQRCodeActivity.class, 41);
        assertEquals("s1", scan.getStringExtra("storeId"));
        // Dialogs are reset so the wait below sees only a dialog shown after the scan.
        ShadowDialog.reset();
        // The scanned value s1/2 gives table 2, which the label shows as T2.
        shadowOf(cart).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrCodeUrl", "s1/2"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(cart.getString(R.string.table, "T2"), text(cart, R.id.action_bar_cart_table));
        press(OK); // submit
        // The title gains a # once the order has been submitted.
        waitFor(() -> text(cart, R.id.action_bar_cart_title).contains("#"));

        assertEquals("2", SnappySingleton.getOrder().getTableNo());
        assertFalse(SnappySingleton.getOrder().getOrderId().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.past_item_container).getVisibility());
        View screen = cart.getWindow().getDecorView();
        // An exact 1080 by 1920 pass lays out the whole screen so that the children of the
        // past-items container can be counted.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        // The past orders' header and both items are laid out, not the header alone.
        assertEquals(3, ((android.view.ViewGroup) cart.findViewById(R.id.past_item_container)).getChildCount());
        assertEquals(cart.getString(R.string.check_out), text(cart, R.id.shopping_cart_checkout));
    }

    @Test
    public void aDeliveryCartBelowTheStoresMinimumSaysSoAndCannotCheckOut() {
        logIn("4165550204");
        enterStore("s6"); // delivery from $15
        SnappySingleton.getOrder().setOrderType(io.dalvimex.snappy.client.model.order.OrderREST.ORDER_TYPE.DELIVERY);
        addItem("juice");
        ShoppingCartActivity cart = openCart(false);
        waitFor(() -> cart.findViewById(R.id.shopping_cart_error_text).getVisibility() == View.VISIBLE);
        assertEquals("The minimum order for delivery is $15.00", text(cart, R.id.shopping_cart_error_text));
        assertFalse(cart.findViewById(R.id.shopping_cart_checkout_container).isClickable());
    }

    @Test
    public void pushEventsShowTheOrderUpdateAndRelabelTheTable() {
        logIn("4165550202");
        enterStore("s1");
        addItem("soup");
        ShoppingCartActivity cart = openCart(false);
        // With no table yet, the dine-in label reads as not seated.
        assertEquals(cart.getString(R.string.dine_in_not_seated), text(cart, R.id.action_bar_cart_table));

        Bundle data = new Bundle();
        data.putString("category", "ORDER_ACCEPT");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Order_Update_Event").putExtra("data", data));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SnappySingleton.getOrder().setTableNumberManually("3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BeaconTableUpdate"));
        waitFor(() -> text(cart, R.id.action_bar_cart_table).contains("T3"));
    }

    @Test
    public void editingACouponOrRedemptionItemKeepsTheCartOpenAndFeedbackStoreIsPassedUp() {
        logIn("4165550203");
        enterStore("s1");
        addItem("soup");
        ShoppingCartActivity cart = openCart(false);
        OrderItem item = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0);

        // onActivityResult is called directly, with no screen started, to feed these results in.
        cart.onActivityResult(57, Activity.RESULT_OK, new Intent().putExtra("orderItem", item));
        cart.onActivityResult(59, Activity.RESULT_OK, new Intent().putExtra("orderItem", item));
        assertFalse(cart.isFinishing());

        cart.onActivityResult(29, Activity.RESULT_OK, new Intent().putExtra(FeedbackActivity.INTENT_STORE_ID, "s2"));
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertEquals("s2", shadowOf(cart).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID));
    }
}
