package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Tests of the checkout chain: enters a store as the store screens do and fills its cart through
 * OrderUtils, as the menu does.
 */
public abstract class OrderingTestCase extends BackendTestCase {

    protected StoreREST store;
    private Activity host;

    /** Loads the store and its menus and makes it the current one, with a fresh order. */
    protected StoreREST enterStore(String storeId) {
        AtomicReference<StoreREST> found = new AtomicReference<>();
        SnappySingleton.getInstance().getStoreFromStoreId(app, true, storeId, found::set);
        waitFor(() -> found.get() != null);
        AtomicReference<Boolean> ready = new AtomicReference<>();
        SnappySingleton.getInstance().setStore(app, found.get(), ready::set);
        waitFor(() -> ready.get() != null);
        store = SnappySingleton.getStore();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        store.loadAllMenus(host, loaded::set, false);
        waitFor(() -> loaded.get() != null);
        return store;
    }

    /** Adds one of a simple menu item to the current order, as a tap on its menu card does. */
    protected void addItem(String code) {
        MenuItem item = null;
        for (MenuReference menu : store.getMenus()) {
            if (item == null) item = menu.getItemByCode(code);
        }
        assertNotNull(code, item);
        AtomicReference<Boolean> added = new AtomicReference<>();
        OrderUtils.addMenuItemToOrder(host, store, SnappySingleton.getOrder(), item, false, new OrderUtils.AddOrderItemCallback() {
            @Override
            public void onItemAdded(boolean b) {
                added.set(true);
            }

            @Override
            public void onItemNeedsConfiguration() {
                throw new AssertionError(code + " needs configuration");
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        assertTrue(added.get());
    }

    /** Saves a card for the logged-in user, as AddPaymentActivity does. */
    protected void addCard(String number) {
        AtomicReference<Object> done = new AtomicReference<>();
        io.dalvimex.snappy.util.SnappyRESTClient.addPaymentMethod(app, SnappySingleton.getUser(),
                new PaymentMethod("Test", number, "12", "2040", "123", "M5V1A1"), v -> done.set(true), e -> {
                    throw new AssertionError(e.getMessage());
                });
        waitFor(() -> done.get() != null);
    }

    /** Picks the payment method at this row of the pay screen's method picker, once it lists that many. */
    protected static void choosePaymentMethod(PayOrderActivity pay, int row, int rows) {
        pay.findViewById(io.dalvimex.snappy.R.id.pay_select_credit_card).findViewById(io.dalvimex.snappy.R.id.credit_card_section).performClick();
        Intent choose = started(pay, SelectPaymentMethodActivity.class, 10);
        SelectPaymentMethodActivity picker = start(SelectPaymentMethodActivity.class, choose);
        android.widget.ListView list = picker.findViewById(io.dalvimex.snappy.R.id.select_payment_method_list);
        waitFor(() -> list.getAdapter().getCount() == rows);
        list.performItemClick(null, row, row);
        org.robolectric.Shadows.shadowOf(pay).receiveResult(choose, org.robolectric.Shadows.shadowOf(picker).getResultCode(),
                org.robolectric.Shadows.shadowOf(picker).getResultIntent());
    }
}
