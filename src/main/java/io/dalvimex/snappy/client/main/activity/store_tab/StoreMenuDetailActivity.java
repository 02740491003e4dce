/*
 * Shows one menu item of the store held in SnappySingleton and adds it to the current order.
 * onCreate resolves the item from the "menuItemId" code and fills the views once. onAdd checks the
 * order, stock and schedule, then hands the item to OrderUtils.addMenuItemToOrder. That call
 * either adds the item directly and ends with RESULT_OK, or asks for configuration. In that case
 * OrderItemConfigurationActivity returns the built item to onActivityResult, which adds it to the
 * order and ends the same way. If the item cannot be found, the screen closes before any view is
 * filled.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Detail of one menu item ("menuItemId" is the item code) of the current store: image, name,
 * tags, price and description, with a button that adds it to the current order (through item
 * configuration when it needs it). The caller refreshes whatever this screen returns.
 */
public class StoreMenuDetailActivity extends SnappyActivity {

    public static final String INTENT_MENU_ITEM_ID = "menuItemId";

    /**
     * Request code that lets onActivityResult tell a result from the configuration screen apart
     * from others.
     */
    private static final int REQUEST_CONFIGURATION = 26;

    /**
     * Set in onCreate; onAdd and the configuration callback use it without a null check, which the
     * early finish below allows.
     */
    private MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_menu_detail);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        StoreREST store = SnappySingleton.getStore();
        OrderREST order = SnappySingleton.getOrder();
        String itemCode = getIntent().getStringExtra(INTENT_MENU_ITEM_ID);
        // A missing store or a missing code leaves menuItem null, which takes the error path
        // below.
        menuItem = store != null && itemCode != null ? store.getItemByCode(itemCode) : null;
        if (menuItem == null) {
            Toast.makeText(this, R.string.error_menu_item, Toast.LENGTH_SHORT).show();
            finish();
            // Returns so that nothing below runs on a finishing activity that has no item.
            return;
        }

        actionBarController.setTitle(menuItem.name);

        ImageView image = findViewById(R.id.menu_detail_image);
        // With no URL the placeholder is set directly; the loader is also given it as its
        // placeholder.
        if (!Utils.isEmpty(menuItem.getImageURL())) {
            ImageLoader.loadImage(this, image, menuItem.getImageURL(), R.drawable.food_no_image);
        } else {
            image.setImageResource(R.drawable.food_no_image);
        }

        TextView name = findViewById(R.id.menu_detail_name);
        name.setText(menuItem.name);

        FlexboxLayout tagContainer = findViewById(R.id.menu_detail_tag_container);
        if (!Utils.isEmpty(menuItem.tags)) {
            for (String tag : menuItem.tags) {
                // Null tags, and tags for which UIUtils returns no image, are skipped, so unknown
                // tags show nothing.
                ImageView tagImage = tag == null ? null : UIUtils.getTagImageView(this, tag);
                if (tagImage == null) continue;
                // Each tag icon is a 16dp square with a small gap after it; the flexbox wraps the
                // icons onto new lines as needed.
                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                        UIUtils.getDpDimen(this, 16), UIUtils.getDpDimen(this, 16));
                layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.x_small_padding));
                tagContainer.addView(tagImage, layoutParams);
            }
        }

        TextView price = findViewById(R.id.menu_detail_price);
        // The price depends on membership and on the order type; with no current order the type is
        // passed as null.
        price.setText(UIUtils.getFormattedPriceString(null,
                menuItem.getPrice(Utils.isMember(this), order == null ? null : order.getOrderType())));

        TextView description = findViewById(R.id.menu_detail_description);
        if (!Utils.isEmpty(menuItem.description)) {
            description.setText(menuItem.description);
        } else {
            description.setVisibility(View.GONE);
        }

        Button add = findViewById(R.id.menu_detail_add);
        // Sold-out items keep the click listener, but a disabled button delivers no clicks.
        if (menuItem.outOfStock) {
            add.setEnabled(false);
            add.setText(R.string.sold_out);
        }
        add.setOnClickListener(v -> onAdd());
    }

    /**
     * Same checks as adding from the menu list: the order must accept the item's sale type, and a
     * simple item must be in stock and available at this time.
     */
    private void onAdd() {
        // Store and order are read again at tap time instead of reusing the ones from onCreate; if
        // either is gone, the tap does nothing.
        final StoreREST store = SnappySingleton.getStore();
        final OrderREST order = SnappySingleton.getOrder();
        if (store == null || order == null) {
            return;
        }
        try {
            // canAdd refuses by throwing, and the exception message is shown as it is.
            order.canAdd(this, menuItem.saleType);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stock and schedule are checked here only for items that go straight in; configurable
        // items pass their schedule to the configuration screen below.
        if (!OrderUtils.itemNeedConfiguration(store, menuItem)) {
            if (menuItem.outOfStock) {
                Toast.makeText(this, R.string.sold_out_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (OrderUtils.itemScheduleUnavailable(menuItem, store, order.getOrderType())) {
                Toast.makeText(this, R.string.item_unavailable_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        OrderUtils.addMenuItemToOrder(this, store, order, menuItem, true, new OrderUtils.AddOrderItemCallback() {
            @Override
            public void onItemAdded(boolean added) {
                // When the item is not added, the screen stays open with no result set.
                if (added) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onItemNeedsConfiguration() {
                // Starts a fresh order item from the menu item; the configuration screen returns
                // the finished one in the "orderItem" extra.
                OrderItem orderItem = new OrderItem(menuItem, 0);
                Intent intent = OrderItemConfigurationActivity.getCreateIntent(
                        StoreMenuDetailActivity.this, orderItem, false, null, order.getOrderType(), true,
                        menuItem.description, menuItem.getSchedule());
                startActivityForResult(intent, REQUEST_CONFIGURATION);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(StoreMenuDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request never reach super; a cancel or missing data leaves the screen
        // open.
        if (requestCode == REQUEST_CONFIGURATION) {
            if (resultCode == RESULT_OK && data != null) {
                OrderItem orderItem = data.getParcelableExtra("orderItem");
                OrderREST order = SnappySingleton.getOrder();
                // If the order is gone or the extra is absent, nothing is added and the screen
                // stays open.
                if (order != null && orderItem != null) {
                    order.addOrderItem(orderItem);
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
