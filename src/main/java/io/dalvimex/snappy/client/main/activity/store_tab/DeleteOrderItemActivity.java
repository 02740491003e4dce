/*
 * Reads the item code, the current order and the store from the intent and SnappySingleton. It
 * then walks the active sub-order's items and adds one row for each item whose code matches. Each
 * row shows the item and has a delete button that removes that copy from the order by uuid, then
 * returns RESULT_OK at once. Without a sub-order or a code the screen stays empty, and only back,
 * which returns RESULT_CANCELED, leaves it.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

/**
 * Lists the configured copies of one menu item ("menuItemCode") in the new sub-order, so the user
 * can pick which one to remove. Deleting one returns RESULT_OK; leaving without a choice returns
 * RESULT_CANCELED.
 */
public class DeleteOrderItemActivity extends SnappyActivity {

    public static final String INTENT_MENU_ITEM_CODE = "menuItemCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_order_item);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.delete_order_item_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        String itemCode = getIntent().getStringExtra(INTENT_MENU_ITEM_CODE);
        OrderREST order = SnappySingleton.getOrder();
        StoreREST store = SnappySingleton.getStore();
        SubOrder subOrder = order != null ? order.getActiveSubOrder() : null;
        // Without a store the device locale is used. With one, the store's locale string is
        // converted.
        Locale locale = store != null ? Utils.getLocaleFromString(store.locale) : Locale.getDefault();

        LinearLayout container = findViewById(R.id.delete_order_item_container);
        // The action bar is set up before this exit, so an empty screen can still be left with
        // back.
        if (subOrder == null || itemCode == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final OrderItem item : subOrder.getOrderItems()) {
            // equals is called on the non-null code, so an item with a null code simply does not
            // match.
            if (!itemCode.equals(item.getCode())) {
                continue;
            }
            View row = inflater.inflate(R.layout.delete_order_item_row, container, false);
            OrderItemView itemView = row.findViewById(R.id.delete_order_item_view);
            // The menu definition comes from the store by the same code, and is null when there is
            // no store.
            itemView.setData(item, store == null ? null : store.getItemByCode(itemCode), locale, false, order.getOrderType());
            row.findViewById(R.id.delete_order_item_delete).setOnClickListener(v -> {
                // Removal goes by uuid so only this copy goes, even though every row shares the
                // code. For example, with copies u1 and u2 of one item, tapping the second row
                // removes u2 only. The screen closes after a single deletion.
                order.removeItemWithUuid(item.getUuid());
                setResult(RESULT_OK);
                finish();
            });
            container.addView(row);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller that the order was not changed.
        setResult(RESULT_CANCELED);
        finish();
    }
}
