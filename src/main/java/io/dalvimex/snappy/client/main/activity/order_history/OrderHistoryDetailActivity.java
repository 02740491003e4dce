/*
 * Shows one past order fetched by its id: onCreate sets up the toolbar, header image and cart bar,
 * then requests the bill, and on success stores it in the order field and passes it to
 * displayOrder, which adds a row for each coupon, redemption, punch card and ordered item plus a
 * column of price totals. Tapping an ordered item's add button starts a reorder: onClick makes
 * sure the shared current store is the order's store (loading it, after a confirmation when none
 * is set), addItemImpl waits for that store's menus and opens the item configuration screen, and
 * onActivityResult puts the configured item into the shared cart. The cart bar and every reorder
 * path read the order field, so they do nothing until the bill has arrived. Leaving hands the
 * order's store id back to the caller only when the cart bar is tapped.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardView;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemItemView;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.BPOrderREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

public class OrderHistoryDetailActivity extends SnappyActivity implements View.OnClickListener {
    /**
     * Result extra holding the order's store id, set by onFinish only when the cart bar is tapped.
     */
    public static final String INTENT_RESULT_SWITCH_STORE_ID = "switchStoreId";
    public static final String INTENT_ORDER_ID = "orderId";
    public static final String INTENT_DISPLAY_ID = "displayId";
    /**
     * Image reference passed to ImageLoader for the header; when absent, white-labeled apps show
     * the bundled header and all others hide the header view.
     */
    public static final String INTENT_STORE_IMAGE = "storeImage";
    TextView cartItems;
    LinearLayout amountContainer;
    View shoppingCartBar;
    /**
     * Bill returned by getBill; it stays null until the success callback runs, and the cart bar,
     * onClick, addItemImpl, addItemToCart and onFinish all check it before using it.
     */
    private BPOrderREST order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_history_detail);

        String orderId = getIntent().getStringExtra(INTENT_ORDER_ID);
        String displayId = getIntent().getStringExtra(INTENT_DISPLAY_ID);

        Toolbar mToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.back, null);
            if (backArrow != null) {
                backArrow.setColorFilter(ContextCompat.getColor(this, R.color.action_bar_foreground), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(backArrow);
            }
        }

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_tool_bar);
        // The display id wins when present; only a null display id falls back to the raw order id,
        // so the title reads the order label followed by " #" and that id.
        String id = displayId == null ? orderId : displayId;
        collapsingToolbar.setTitle(getString(R.string.order) + " #" + id);

        shoppingCartBar = findViewById(R.id.shopping_cart_bar);
        // A tap finishes with switchStore true, so the caller receives the order's store id as the
        // result.
        shoppingCartBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(true);
            }
        });
        cartItems = findViewById(R.id.cart_total);

        ImageView headerImage = findViewById(R.id.header_image);
        String storeImage = getIntent().getStringExtra(INTENT_STORE_IMAGE);
        if (storeImage != null) {
            ImageLoader.loadImage(this, headerImage, storeImage, R.drawable.system_header);
        } else {
            if (Utils.isWhiteLabeledApp(this)) {
                headerImage.setImageResource(R.drawable.system_header);
            } else {
                headerImage.setVisibility(View.GONE);
            }
        }

        amountContainer = findViewById(R.id.amount_container);

        // With no order id no request is sent, so the screen keeps only its title and header,
        // order stays null and no item rows or totals are added.
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        // A successful call with a null body is reported with the same error message as a failed
        // call, but with no ErrorREST.
        SnappyRESTClient.getBill(this, orderId, new SnappyRequestCallback<BPOrderREST>() {
            @Override
            public void onSuccess(BPOrderREST orderREST, Header[] headers, int statusCode) {
                if (orderREST != null) {
                    order = orderREST;
                    displayOrder(orderREST);
                } else {
                    UIUtils.showToastError(OrderHistoryDetailActivity.this, null, R.string.error_get_order);
                }
            }

            @Override
            public void onError(ErrorREST errorREST) {
                UIUtils.showToastError(OrderHistoryDetailActivity.this, errorREST, R.string.error_get_order);
            }
        });
    }

    /**
     * The bar is shown only when the shared cart has at least one item and belongs to this order's
     * store, e.g. a 3-item cart from the same store shows the 3-item text, while a cart from any
     * other store, an empty cart or a bill not yet loaded hides it.
     */
    private void updateShoppingCartBar() {
        OrderREST cart = SnappySingleton.getOrder();
        if (cart == null || cart.getItemCount() == 0) {
            shoppingCartBar.setVisibility(View.GONE);
        } else if (order != null && order.getStoreId().equals(cart.getStoreId())) {
            shoppingCartBar.setVisibility(View.VISIBLE);
            cartItems.setText(getString(R.string.n_cart_items, cart.getItemCount()));
        } else {
            shoppingCartBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each sub-order not marked cancelled adds rows in a fixed order: coupons, redemptions, punch
     * cards, then ordered items; each row is inflated from order_history_item without attaching it
     * and then appended to orderContainer, and only ordered-item rows keep a usable add button.
     */
    private void displayOrder(BPOrderREST orderREST) {
        List<SubOrder> subOrderList = orderREST.getSubOrderList();

        LinearLayout orderContainer = findViewById(R.id.order_container);

        LinearLayout orderNotesContainer = findViewById(R.id.order_notes_container);
        TextView orderNotes = findViewById(R.id.order_notes);

        for (SubOrder subOrder : subOrderList) {
            // Putting the constant first keeps a null status from throwing; a sub-order with a
            // null status is shown like any other.
            if (!"CANCELLED".equals(subOrder.getOrderStatus())) {
                for (OrderCouponItem item : subOrder.coupons) {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View itemView = inflater.inflate(R.layout.order_history_item, orderContainer, false);

                    LinearLayout itemContent = itemView.findViewById(R.id.order_history_item_content);
                    CouponView orderCouponView = new CouponView(this, true);
                    orderCouponView.setData(item, orderREST.getOrderType());
                    itemContent.addView(orderCouponView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    orderContainer.addView(itemView);

                    Button addButton = itemView.findViewById(R.id.order_item_add_button);
                    // Reward rows cannot be reordered, so their add button is removed from the
                    // layout.
                    addButton.setVisibility(View.GONE);
                }
                for (OrderRedemptionItem item : subOrder.redemptionItems) {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View itemView = inflater.inflate(R.layout.order_history_item, orderContainer, false);

                    LinearLayout itemContent = itemView.findViewById(R.id.order_history_item_content);
                    RedeemItemView orderRedemptionView = new RedeemItemView(this, true);
                    orderRedemptionView.setData(item, orderREST.getOrderType());

                    itemContent.addView(orderRedemptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    orderContainer.addView(itemView);

                    Button addButton = itemView.findViewById(R.id.order_item_add_button);
                    addButton.setVisibility(View.GONE);
                }
                for (OrderPunchCardItem item : subOrder.punchCards) {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View itemView = inflater.inflate(R.layout.order_history_item, orderContainer, false);

                    LinearLayout itemContent = itemView.findViewById(R.id.order_history_item_content);
                    PunchCardView itemCardView = new PunchCardView(this);
                    itemCardView.setData(item);

                    itemContent.addView(itemCardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    orderContainer.addView(itemView);

                    Button addButton = itemView.findViewById(R.id.order_item_add_button);
                    addButton.setVisibility(View.GONE);
                }
                for (OrderItem item : subOrder.getOrderItems()) {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View itemView = inflater.inflate(R.layout.order_history_item, orderContainer, false);

                    LinearLayout itemContent = itemView.findViewById(R.id.order_history_item_content);
                    OrderItemView orderItemView = new OrderItemView(this, true);
                    // Items are formatted with the store locale, the same as the totals below.
                    orderItemView.setData(item, null, getStoreLocale(), false, orderREST.getOrderType());
                    itemContent.addView(orderItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    orderContainer.addView(itemView);

                    Button addButton = itemView.findViewById(R.id.order_item_add_button);
                    // The check is on the status of the whole bill, not the sub-order; a button
                    // that is GONE takes no taps, so the tag and listener set below stay unused
                    // for unpaid orders.
                    if ("UNPAID".equals(orderREST.getOrderStatus())) {
                        addButton.setVisibility(View.GONE);
                    }
                    // The tag carries the OrderItem to onClick, which checks its type before using
                    // it.
                    addButton.setTag(item);
                    addButton.setOnClickListener(this);
                }
            }
        }

        if (TextUtils.isEmpty(orderREST.orderNotes)) {
            orderNotesContainer.setVisibility(View.GONE);
        } else {
            orderNotesContainer.setVisibility(View.VISIBLE);
            orderNotes.setText(orderREST.orderNotes);
        }

        StoreREST store = SnappySingleton.getStore();
        // Totals use the shared store's raw locale string, with "en_CA" only when no store is set;
        // the string is passed to getPriceString as is, with no empty check.
        String locale = "en_CA";
        if (store != null) {
            locale = store.locale;
        }

        addAmountTextView(getString(R.string.sub_total), UIUtils.getPriceString(orderREST.subTotal, locale), 14, ContextCompat.getColor(this, R.color.normal_label), Typeface.DEFAULT);
        // A discount row appears only for a negative total; zero or a positive value adds no row.
        if (orderREST.discountTotal < 0) {
            addAmountTextView(getString(R.string.discount), UIUtils.getPriceString(orderREST.discountTotal, locale), 14, ContextCompat.getColor(this, R.color.red), Typeface.DEFAULT);
        }
        // The delivery charge row is added only for delivery orders, between discount and tax.
        if (orderREST.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY) {
            addAmountTextView(getString(R.string.delivery), UIUtils.getPriceString(orderREST.deliveryCharge, locale), 14, ContextCompat.getColor(this, R.color.normal_label), Typeface.DEFAULT);
        }
        addAmountTextView(getString(R.string.tax), UIUtils.getPriceString(orderREST.taxTotal, locale), 14, ContextCompat.getColor(this, R.color.normal_label), Typeface.DEFAULT);
        addAmountTextView(getString(R.string.tips), UIUtils.getPriceString(orderREST.tip, locale), 14, ContextCompat.getColor(this, R.color.normal_label), Typeface.DEFAULT);
        // The grand total uses a larger text size, 16 against 14 for the other rows.
        addAmountTextView(getString(R.string.total), UIUtils.getPriceString(orderREST.totalAmount, locale), 16, ContextCompat.getColor(this, R.color.normal_label), Typeface.DEFAULT);

        // Runs after onSuccess has set the order field, so the store comparison in
        // updateShoppingCartBar sees the loaded bill.
        updateShoppingCartBar();
    }

    /**
     * Falls back to Locale.CANADA when there is no shared store or its locale string is empty;
     * otherwise Utils parses the string.
     */
    private Locale getStoreLocale() {
        StoreREST store = SnappySingleton.getStore();
        return store == null || TextUtils.isEmpty(store.locale) ? Locale.CANADA
                : Utils.getLocaleFromString(store.locale);
    }

    /**
     * Appends one right-aligned line reading "label: text" to amountContainer; setTextSize(float)
     * takes scaled pixels, and the last argument is only the typeface to apply.
     */
    private void addAmountTextView(String label, String text, float textSize, int textColor, Typeface textBold){
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.END);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, and the cast drops any fraction for the top
        // margin.
        params.setMargins(0, (int) getResources().getDimension(R.dimen.padding), 0, 0);

        tv.setText(label + ": " + text);
        tv.setTextColor(textColor);
        tv.setTextSize(textSize);
        tv.setTypeface(textBold);

        amountContainer.addView(tv, params);
    }

    @Override
    public void onClick(View v) {
        // Taps before the bill has loaded, or on views whose tag is not an OrderItem, are ignored.
        if (order == null) {
            return;
        }

        Object o = v.getTag();
        if (!(o instanceof OrderItem)) {
            return;
        }
        final OrderItem orderItem = (OrderItem) o;

        StoreREST store = SnappySingleton.getStore();
        // With no current store the user must confirm creating a cart; on yes the order's store
        // and menus are loaded and made current before addItemImpl runs, and on no the dialog just
        // closes.
        if (store == null) {
            UIUtils.showConfirmation(this, getString(R.string.create_cart_title), getString(R.string.create_cart_message), getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showLoading();
                            Utils.loadStoreAndMenusAndChangeContext(OrderHistoryDetailActivity.this, order.getStoreId(), new AsyncTaskCallback<Boolean>() {
                                @Override
                                public void onCallback(Boolean result) {
                                    hideLoading();
                                    // Only a TRUE result continues; false or null ends the flow
                                    // once loading is hidden.
                                    if (result == Boolean.TRUE) {
                                        addItemImpl(orderItem);
                                    }
                                }
                            });
                        }
                    }, getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else if (!TextUtils.equals(store.getStoreId(), order.getStoreId())) {
            showLoading();
            Utils.loadStoreAndMenusAndChangeContext(OrderHistoryDetailActivity.this, order.getStoreId(), new AsyncTaskCallback<Boolean>() {
                @Override
                public void onCallback(Boolean result) {
                    hideLoading();
                    if (result == Boolean.TRUE) {
                        addItemImpl(orderItem);
                    }
                }
            });
        } else {
            // The order's store is already current, so the item goes straight to validation.
            addItemImpl(orderItem);
        }
    }

    /**
     * Fetches the order's store through the singleton (showing loading only when it is not
     * cached), makes sure all its menus are loaded, then checks the old item against the current
     * menus: a valid item opens the configuration screen with that item, and an invalid one shows
     * a long toast. Each path that ends the flow calls hideLoading.
     */
    private void addItemImpl(final OrderItem orderItem) {
        if (order == null) {
            return;
        }

        SnappySingleton singleton = SnappySingleton.getInstance();
        if (!singleton.hasStoreInCache(order.getStoreId())) {
            showLoading();
        }

        singleton.getStoreFromStoreId(this, true, order.getStoreId(), storeREST -> {
            if (storeREST != null) {
                // Loading is shown again only when menus still need fetching; the callback of
                // loadAllMenus hides it whether or not it succeeds.
                if (!storeREST.isAllMenusLoaded()) {
                    showLoading();
                }
                storeREST.loadAllMenus(this, b -> {
                    hideLoading();
                    if (b == Boolean.TRUE) {
                        if (Utils.isOrderItemStillValid(orderItem, storeREST)) {
                            // The configured item comes back through onActivityResult, which hands
                            // it to addItemToCart.
                            startActivityForResult(
                                    OrderItemConfigurationActivity.getCreateIntent(this,
                                            orderItem, false, null, order.getOrderType(), true, null, null
                                    ),
                                    26
                            );
                        } else {
                            Toast.makeText(this, R.string.error_order_item_no_longer_valid_for_reorder, Toast.LENGTH_LONG).show();
                        }
                    }
                }, false);
            } else {
                // A null store ends the flow silently, only clearing the loading state.
                hideLoading();
            }
        });
    }

    /**
     * The item joins the shared cart only when that cart exists and belongs to the order's store;
     * otherwise it is dropped without a message, and the cart bar count is refreshed after a
     * successful add.
     */
    private void addItemToCart(OrderItem orderItem) {
        if (orderItem == null || order == null) {
            return;
        }

        OrderREST orderREST = SnappySingleton.getOrder();

        if (orderREST != null && TextUtils.equals(orderREST.getStoreId(), order.getStoreId())) {
            orderREST.addOrderItem(orderItem);
            updateShoppingCartBar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned intent carrying an "orderItem" parcelable leads to an add; resultCode is
        // not read, and a missing intent or extra does nothing.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            if (data != null) {
                OrderItem orderItem = data.getParcelableExtra("orderItem");
                if (orderItem != null) {
                    addItemToCart(orderItem);
                }
            }
        } else {
            // Request codes other than item configuration are left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes without setting a result, so the caller gets no store id.
        onFinish(false);
    }

    /**
     * A result is set only when a switch is asked for and the bill has loaded; otherwise the
     * activity ends with the default result, with no data.
     */
    private void onFinish(boolean switchStore) {
        if (order != null && switchStore) {
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_SWITCH_STORE_ID, order.getStoreId());
            setResult(RESULT_OK, data);
        }
        finish();
        // Called right after finish so the close uses the slide animations instead of the default
        // transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow acts like back: it closes without a store switch.
            case android.R.id.home: {
                onFinish(false);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
