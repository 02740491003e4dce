package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.DeliveryActivity;
import io.dalvimex.snappy.client.main.view.DiningModeView;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

/**
 * Lets the user pick how the order is served: dine-in, pickup, delivery or order ahead, as the
 * store supports them. Off hours only pickup and delivery for later are offered. The chosen type
 * is set on the current order.
 *
 * Result codes: 4 closes the caller (cart), 6 asks the cart to run the checkout again with the new
 * type, 7 asks it to submit at once (order ahead with its details filled in), 8 means only the
 * type changed. The menu extras the screen was given are returned with 6, 7 and 8, so the store
 * home can open that menu.
 */
public class ChooseDiningModeActivity extends SnappyActivity implements DiningModeView.DiningModeViewListener {

    public static final String INTENT_OFF_HOUR = "offHour";
    public static final String INTENT_FROM_MENU = "fromMenu";
    public static final String INTENT_MENU_ID = "menuId";
    public static final String INTENT_MENU_CATEGORY_ID = "menuCategoryId";
    public static final String INTENT_MENU_ITEM_ID = "menuItemId";

    public static final int RESULT_CLOSE = 4;
    public static final int RESULT_SUBMIT = 6;
    public static final int RESULT_SUBMIT_NOW = 7;
    public static final int RESULT_TYPE_CHANGED = 8;

    private static final int REQUEST_ORDER_AHEAD_DETAILS = 43;

    private boolean offHour;
    private boolean fromMenu;
    // The type before order ahead was picked, restored when its details screen is left.
    private OrderREST.ORDER_TYPE previousType;

    public static Intent getCreateIntent(Context context, boolean offHour, boolean fromMenu) {
        return getCreateIntent(context, offHour, fromMenu, null, null, null);
    }

    public static Intent getCreateIntent(Context context, boolean offHour, boolean fromMenu,
                                         String menuId, String menuCategoryId, String menuItemId) {
        Intent intent = new Intent(context, ChooseDiningModeActivity.class);
        intent.putExtra(INTENT_OFF_HOUR, offHour);
        intent.putExtra(INTENT_FROM_MENU, fromMenu);
        intent.putExtra(INTENT_MENU_ID, menuId);
        intent.putExtra(INTENT_MENU_CATEGORY_ID, menuCategoryId);
        intent.putExtra(INTENT_MENU_ITEM_ID, menuItemId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_dining_mode);

        offHour = getIntent().getBooleanExtra(INTENT_OFF_HOUR, false);
        fromMenu = getIntent().getBooleanExtra(INTENT_FROM_MENU, false);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.choose_dining_mode_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setCancelClickListener(v -> finishWith(RESULT_CLOSE));

        StoreREST store = SnappySingleton.getStore();
        if (store == null) {
            finish();
            return;
        }

        TextView message = findViewById(R.id.choose_dining_mode_message);
        DiningModeView diningModeView = findViewById(R.id.choose_dining_mode_view);
        Button orderAheadButton = findViewById(R.id.choose_dining_mode_order_ahead);
        View offHourSection = findViewById(R.id.choose_dining_mode_off_hour_section);
        Button offHourPickup = findViewById(R.id.choose_dining_mode_off_hour_pickup);
        Button offHourDelivery = findViewById(R.id.choose_dining_mode_off_hour_delivery);

        if (offHour || !store.isOpen()) {
            // The store is closed, so the dining mode buttons (which are disabled while closed)
            // give way to pickup and delivery for later, as far as the store takes them off hours.
            message.setText(R.string.choose_dining_mode_off_hour_message);
            diningModeView.setVisibility(View.GONE);
            orderAheadButton.setVisibility(View.GONE);
            offHourSection.setVisibility(View.VISIBLE);
            offHourPickup.setVisibility(store.isPickupSupported(this) && store.settings.orderSettings.allowOffHourPickup ? View.VISIBLE : View.GONE);
            offHourDelivery.setVisibility(store.isDeliverySupported(this) && store.settings.orderSettings.allowOffHourDelivery ? View.VISIBLE : View.GONE);
            offHourPickup.setOnClickListener(v -> onPickup());
            offHourDelivery.setOnClickListener(v -> onDelivery());
        } else {
            message.setText(R.string.choose_dining_mode_message);
            offHourSection.setVisibility(View.GONE);
            diningModeView.setListener(this);
            diningModeView.setStore(store);
            boolean orderAhead = store.isDineInSupported(this) && store.getFeatures().isOrderAheadSupported();
            orderAheadButton.setVisibility(orderAhead ? View.VISIBLE : View.GONE);
            orderAheadButton.setOnClickListener(v -> onOrderAhead());
        }
    }

    @Override
    public void onDineIn() {
        onTypeChosen(OrderREST.ORDER_TYPE.DINE_IN);
    }

    @Override
    public void onPickup() {
        onTypeChosen(OrderREST.ORDER_TYPE.PICKUP);
    }

    @Override
    public void onDelivery() {
        onTypeChosen(OrderREST.ORDER_TYPE.DELIVERY);
    }

    private void onTypeChosen(OrderREST.ORDER_TYPE type) {
        OrderREST order = SnappySingleton.getOrder();
        if (order != null) {
            order.setOrderType(type);
        }
        // From the cart the checkout runs again with the type; from a menu only the type changed.
        finishWith(fromMenu ? RESULT_TYPE_CHANGED : RESULT_SUBMIT);
    }

    /**
     * Order ahead needs the time and contact details before the order can be submitted, so from the
     * cart a new order goes through DeliveryActivity first (it returns 6 when they are filled in).
     */
    private void onOrderAhead() {
        OrderREST order = SnappySingleton.getOrder();
        if (order != null) {
            previousType = order.getOrderType();
            order.setOrderType(OrderREST.ORDER_TYPE.ORDER_AHEAD);
        }
        if (fromMenu || order == null) {
            finishWith(RESULT_TYPE_CHANGED);
        } else if (TextUtils.isEmpty(order.getOrderId())) {
            startActivityForResult(DeliveryActivity.getCreateIntent(this), REQUEST_ORDER_AHEAD_DETAILS);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            finishWith(RESULT_SUBMIT_NOW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORDER_AHEAD_DETAILS) {
            if (resultCode == DeliveryActivity.RESULT_ORDER_AHEAD) {
                finishWith(RESULT_SUBMIT_NOW);
            } else if (resultCode == RESULT_CLOSE) {
                finishWith(RESULT_CLOSE);
            } else if (SnappySingleton.getOrder() != null) {
                SnappySingleton.getOrder().setOrderType(previousType);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWith(int resultCode) {
        Intent data = new Intent();
        data.putExtra(INTENT_MENU_ID, getIntent().getStringExtra(INTENT_MENU_ID));
        data.putExtra(INTENT_MENU_CATEGORY_ID, getIntent().getStringExtra(INTENT_MENU_CATEGORY_ID));
        data.putExtra(INTENT_MENU_ITEM_ID, getIntent().getStringExtra(INTENT_MENU_ITEM_ID));
        setResult(resultCode, data);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
