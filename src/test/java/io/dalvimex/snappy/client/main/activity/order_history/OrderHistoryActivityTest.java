/*
 * Builds order history through the backend and checks the screens that show it. submit sends the
 * singleton's current order as dine-in at table 2, then either pays it at the counter or completes
 * it, so each call leaves one past order. row lays out the history RecyclerView so that a row's
 * holder exists to click. The first test covers paging, the detail screens of an unpaid and a paid
 * order, reordering an item into the cart, and the cart bar's result. The second covers the
 * latest-order preview on the home tab.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.OrderingTestCase;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;

import cz.msebera.android.httpclient.Header;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

public class OrderHistoryActivityTest extends OrderingTestCase {

    /** Sends the current order to the kitchen at table 2 of s1, as the cart does, and starts a new one. */
    private String submit(boolean payAtCounter, String... items) {
        OrderREST order = SnappySingleton.getOrder();
        order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
        for (String item : items) addItem(item);
        order.setTableNumberManually("2");
        AtomicReference<Object> done = new AtomicReference<>();
        // submitOrder is given a freshly built Activity as its context; a submit error fails the
        // test from inside its callback.
        order.submitOrder(Robolectric.buildActivity(Activity.class).setup().get(), done::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> done.get() != null);
        // The id is read only after the submit callback has fired.
        String id = order.getOrderId();
        if (payAtCounter) {
            AtomicReference<Object> paid = new AtomicReference<>();
            // The "OFFLINE" method with zero amounts pays the order at the counter. A paid order
            // later shows the add buttons on its detail screen.
            order.payOrder(app, new PayREST(0, 0, null, null, order, id, "OFFLINE"), new SnappyRequestCallback<PayResponseREST>() {
                @Override
                public void onSuccess(PayResponseREST r, Header[] h, int s) {
                    paid.set(r);
                }

                @Override
                public void onError(ErrorREST e) {
                    throw new AssertionError(e.getMessage());
                }
            });
            waitFor(() -> paid.get() != null);
        } else {
            // Without payment the order is completed directly, and its detail hides the add
            // button, as the first test checks.
            order.completeOrder(app);
        }
        return id;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolls first so the position falls inside the laid-out range. The explicit 1080 by 1920
        // measure and layout are needed because findViewHolderForAdapterPosition only returns
        // holders for laid-out rows, and here it would return null otherwise.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.order_preview_card);
    }

    @Test
    public void pagesPastOrdersReordersAPaidOneAndTheCartBarOpensTheCart() {
        logIn("4165550820");
        enterStore("s1");
        submit(true, "soup", "caesar"); // the oldest: paid at the counter
        // Eleven orders in all: the paid one is the oldest, followed by ten completed ones, and
        // the list shows the newest first.
        for (int i = 0; i < 10; i++) submit(false, "soup");

        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        // The first page holds ten orders. Laying out row 9, the last of that page, makes the
        // screen fetch the eleventh.
        waitFor(() -> ((RecyclerView.Adapter<?>) history.orderHistoryAdapter).getItemCount() == 10);
        row(history.orderHistoryList, 9);
        waitFor(() -> ((RecyclerView.Adapter<?>) history.orderHistoryAdapter).getItemCount() == 11); // the next page, on scrolling near the end

        row(history.orderHistoryList, 0).performClick(); // the newest, unpaid
        OrderHistoryDetailActivity unpaid = Robolectric.buildActivity(OrderHistoryDetailActivity.class,
                started(history, OrderHistoryDetailActivity.class, 47)).setup().get();
        LinearLayout unpaidItems = unpaid.findViewById(R.id.order_container);
        waitFor(() -> unpaidItems.getChildCount() == 1);
        // The item of a completed, unpaid order has no add button.
        assertEquals(View.GONE, unpaidItems.getChildAt(0).findViewById(R.id.order_item_add_button).getVisibility());

        row(history.orderHistoryList, 10).performClick(); // the oldest
        Intent detailIntent = started(history, OrderHistoryDetailActivity.class, 47);
        OrderHistoryDetailActivity detail = Robolectric.buildActivity(OrderHistoryDetailActivity.class, detailIntent).setup().get();
        LinearLayout items = detail.findViewById(R.id.order_container);
        // Both items of the oldest order are listed; the second row is the caesar salad, as the
        // reordered code shows below.
        waitFor(() -> items.getChildCount() == 2);
        assertEquals(View.GONE, detail.findViewById(R.id.shopping_cart_bar).getVisibility()); // the cart is empty

        // Tapping add on an item of a paid order opens the configuration screen for that item.
        items.getChildAt(1).findViewById(R.id.order_item_add_button).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent configure = started(detail, OrderItemConfigurationActivity.class, 26);
        OrderItemConfigurationActivity config = Robolectric.buildActivity(OrderItemConfigurationActivity.class, configure).setup().get();
        config.findViewById(R.id.order_configuration_action_button).performClick();
        // Relaying the confirmed configuration adds caesar to the new order, which makes the cart
        // bar appear with a count of 1.
        shadowOf(detail).receiveResult(configure, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals("caesar", SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0).getCode());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shopping_cart_bar).getVisibility());
        assertEquals(detail.getString(R.string.n_cart_items, 1), ((TextView) detail.findViewById(R.id.cart_total)).getText().toString());

        detail.findViewById(R.id.shopping_cart_bar).performClick();
        // Tapping the cart bar finishes the detail with RESULT_OK. Once that result is relayed,
        // the history screen finishes too and hands back s1 as the store to switch to.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(history).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(history.isFinishing());
        assertEquals("s1", shadowOf(history).getResultIntent().getStringExtra(OrderHistoryActivity.INTENT_RESULT_SWITCH_STORE_ID));
    }

    @Test
    public void theHomeTabPreviewsTheLatestOrderAndOpensItsDetailAndTheHistory() {
        logIn("4165550821");
        enterStore("s1");
        submit(true, "soup"); // paid at the counter
        SystemTabActivity tabs = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        View latest = tabs.findViewById(R.id.system_home_order_history_titled_view);
        // The home tab's latest-order block stays hidden until the order has loaded.
        waitFor(() -> latest.getVisibility() == View.VISIBLE);

        ((View) latest.findViewById(R.id.order_preview_store_image).getParent().getParent()).performClick();
        // The tap on the preview card, the store image's grandparent, starts the detail screen for
        // that order.
        OrderHistoryDetailActivity detail = start(OrderHistoryDetailActivity.class, started(tabs, OrderHistoryDetailActivity.class));
        // The account's only order is titled with the order label followed by "#1".
        assertEquals(detail.getString(R.string.order) + " #1",
                String.valueOf(((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_tool_bar)).getTitle()));

        // View all on the preview block starts the full OrderHistoryActivity from the home tab.
        latest.findViewById(R.id.titled_view_view_all).performClick();
        started(tabs, OrderHistoryActivity.class);
    }
}
