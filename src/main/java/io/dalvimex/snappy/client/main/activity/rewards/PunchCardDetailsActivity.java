/*
 * Shows one punch card, passed as a parcelable extra, against the current order held in
 * SnappySingleton. onResume refreshes the cart badge, counts the card's redemptions across the
 * non-cancelled sub-orders, and lists the order items those redemptions cover. Adding to the cart
 * first checks that the card has enough punches. It then makes sure the current store belongs to
 * the card's store or group, loading the card's store or opening a store picker and retrying if
 * not. Finally it appends an OrderPunchCardItem to the active sub-order and opens the cart. Cart
 * and picker results return through onActivityResult, and the store button opens
 * PresentQRCodeDialog with the card's redeem URL.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Shows one punch card: its progress, the order items it already covers in the current order,
 * a button that redeems a full card into the order, and a button that shows its redeem code at
 * the store. Built like CouponDetailsActivity (cart 35, store picker 56).
 */
public class PunchCardDetailsActivity extends SnappyActivity {

    private static final String INTENT_PUNCH_CARD = "punchCard";
    private static final String INTENT_CUSTOMER_ID = "customerId";
    private static final String INTENT_FROM_MENU = "fromMenu";

    /**
     * Request codes that tell the cart and store-picker results apart in onActivityResult.
     */
    private static final int SHOPPING_CART_REQUEST_CODE = 35;
    private static final int SELECT_STORE_REQUEST_CODE = 56;

    /**
     * Null when the extra is missing; every method that uses it checks for that.
     */
    private StorePunchCardREST punchCard;

    /**
     * The badge and the cart icon are assigned together only when there is an action bar, so a
     * non-null badge implies a non-null icon.
     */
    private TextView shoppingCartBadge;
    private View cartIcon;
    private TextView inCartLabel;
    private View orderItemsSection;
    private LinearLayout orderItemsContainer;

    /**
     * customerId is needed only to show the redeem code at the store; without it that button is
     * hidden. fromMenu decides whether the cart's "showMenu" result closes this screen or opens a
     * menu.
     */
    public static Intent getCreateIntent(Activity activity, StorePunchCardREST punchCard, String customerId, boolean fromMenu) {
        Intent intent = new Intent(activity, PunchCardDetailsActivity.class);
        intent.putExtra(INTENT_PUNCH_CARD, punchCard);
        intent.putExtra(INTENT_CUSTOMER_ID, customerId);
        intent.putExtra(INTENT_FROM_MENU, fromMenu);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_card_details);

        punchCard = getIntent().getParcelableExtra(INTENT_PUNCH_CARD);
        String customerId = getIntent().getStringExtra(INTENT_CUSTOMER_ID);

        PunchCardView punchCardView = findViewById(R.id.punch_card_item);
        if (punchCard != null) {
            punchCardView.setData(punchCard);
        }
        // The whole card is on screen already; its own tap would only repeat the error dialog.
        punchCardView.setClickable(false);

        inCartLabel = findViewById(R.id.punch_card_in_cart);
        orderItemsSection = findViewById(R.id.punch_card_order_items_section);
        orderItemsContainer = findViewById(R.id.punch_card_order_items);

        View addToCartButton = findViewById(R.id.add_to_cart);
        View scanAtStoreButton = findViewById(R.id.scan_at_store);

        // Same rule as coupons: the store's ordering feature, or a white-labeled app without a
        // store.
        StoreREST store = SnappySingleton.getStore();
        // With no current store, ordering depends only on whether the app is white-labeled.
        boolean canOrder = store != null ? store.getFeatures().isOrderingSupported() : Utils.isWhiteLabeledApp(this);
        // Needs all three: ordering allowed, a card present and the card marked redeemable online.
        addToCartButton.setVisibility(canOrder && punchCard != null && punchCard.onlineRedeemable ? View.VISIBLE : View.GONE);
        scanAtStoreButton.setVisibility(punchCard != null && customerId != null ? View.VISIBLE : View.GONE);

        addToCartButton.setOnClickListener(v -> onAddToCart());
        scanAtStoreButton.setOnClickListener(v -> scanAtStore());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_coupon_detail_activity);
            View actionBarView = actionBar.getCustomView();
            actionBarView.findViewById(R.id.action_bar_back).setOnClickListener(v -> onFinish());
            cartIcon = actionBarView.findViewById(R.id.cart_icon);
            // Hidden while there is no order; updateShoppingCartBadge shows it once an order
            // exists.
            cartIcon.setVisibility(SnappySingleton.getOrder() == null ? View.GONE : View.VISIBLE);
            cartIcon.setOnClickListener(v -> onCart());
            shoppingCartBadge = actionBarView.findViewById(R.id.cart_badge);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart may have changed the order, so the badge and the card's items are redrawn.
        updateShoppingCartBadge();
        refreshCardInOrder();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void onCart() {
        ShoppingCartActivity.showShoppingCart(this, SHOPPING_CART_REQUEST_CODE, true);
    }

    private void updateShoppingCartBadge() {
        OrderREST order = SnappySingleton.getOrder();
        // Returns before touching cartIcon when the action bar was not set up.
        if (order == null || shoppingCartBadge == null) {
            return;
        }
        cartIcon.setVisibility(View.VISIBLE);
        int itemCount = order.getItemCount();
        if (itemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
            return;
        }
        shoppingCartBadge.setVisibility(View.VISIBLE);
        // The badge bounces only when the count changes, for example from 2 to 3, not on every
        // onResume.
        String oldText = shoppingCartBadge.getText().toString();
        shoppingCartBadge.setText(Integer.toString(itemCount));
        if (!TextUtils.equals(oldText, Integer.toString(itemCount))) {
            UIUtils.bounceView(shoppingCartBadge, null);
        }
    }

    /**
     * Counts this card's redemptions in the current order and lists the order items they cover.
     */
    private void refreshCardInOrder() {
        // Cleared first because this runs on every onResume and would otherwise add duplicate
        // rows.
        orderItemsContainer.removeAllViews();
        OrderREST order = SnappySingleton.getOrder();
        // countInOrder returns 0 for a null order or card, so the label is hidden then.
        int inOrder = countInOrder(order);
        if (inOrder > 0) {
            inCartLabel.setVisibility(View.VISIBLE);
            inCartLabel.setText(getString(R.string.rewards_already_in_cart, inOrder));
        } else {
            inCartLabel.setVisibility(View.GONE);
        }

        if (order == null || punchCard == null) {
            orderItemsSection.setVisibility(View.GONE);
            return;
        }
        // First pass: gathers the item uuids that every matching entry covers, so the second pass
        // can list the items in sub-order order with set lookups.
        Set<String> appliedUuids = new HashSet<>();
        for (SubOrder subOrder : order.getSubOrderList()) {
            // Cancelled sub-orders are skipped here and in both other loops, so their redemptions
            // neither count nor show.
            if ("CANCELLED".equals(subOrder.getOrderStatus())) {
                continue;
            }
            for (OrderPunchCardItem item : subOrder.punchCards) {
                // An entry whose appliedItemUuids is still null counts in countInOrder but adds no
                // rows here.
                if (TextUtils.equals(item.code, punchCard.definitionCode) && item.appliedItemUuids != null) {
                    appliedUuids.addAll(item.appliedItemUuids);
                }
            }
        }
        StoreREST store = SnappySingleton.getStore();
        // Items are formatted in the store's locale when there is a store, otherwise in the device
        // default.
        Locale locale = store != null ? Utils.getLocaleFromString(store.locale) : Locale.getDefault();
        for (SubOrder subOrder : order.getSubOrderList()) {
            if ("CANCELLED".equals(subOrder.getOrderStatus())) {
                continue;
            }
            for (OrderItem orderItem : subOrder.getOrderItems()) {
                if (appliedUuids.contains(orderItem.uuid)) {
                    OrderItemView itemView = new OrderItemView(this, false);
                    itemView.setData(orderItem, null, locale, false, order.getOrderType());
                    orderItemsContainer.addView(itemView);
                }
            }
        }
        // The section appears only when at least one order item matched.
        orderItemsSection.setVisibility(orderItemsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private int countInOrder(OrderREST order) {
        if (order == null || punchCard == null) {
            return 0;
        }
        int count = 0;
        for (SubOrder subOrder : order.getSubOrderList()) {
            if ("CANCELLED".equals(subOrder.getOrderStatus())) {
                continue;
            }
            for (OrderPunchCardItem item : subOrder.punchCards) {
                if (TextUtils.equals(item.code, punchCard.definitionCode)) {
                    // Sums quantities rather than entries; two entries of qty 1 and 2 count as 3.
                    count += item.qty;
                }
            }
        }
        return count;
    }

    /**
     * A card can be redeemed once per full set of punches, less the redemptions already in the
     * order: 25 punches on a card of 10 allow 2.
     */
    private void onAddToCart() {
        if (punchCard == null) {
            return;
        }
        // Also keeps addToCart from dividing by a redeemCount of zero. For example, earned 7 on a
        // card of 10 gets the toast here.
        if (punchCard.redeemCount <= 0 || punchCard.earned < punchCard.redeemCount) {
            Toast.makeText(this, R.string.error_punch_card_use, Toast.LENGTH_SHORT).show();
            return;
        }
        addToCart();
    }

    private void addToCart() {
        StoreREST store = SnappySingleton.getStore();
        OrderREST order = SnappySingleton.getOrder();
        // Matches by exact store id.
        boolean sameStore = store != null && TextUtils.equals(store.getStoreId(), punchCard.storeId);
        // A group match needs the card to have a group id; cards without one can only match by
        // store.
        boolean sameGroup = store != null && punchCard.groupId != null && TextUtils.equals(store.groupId, punchCard.groupId);
        if (store == null || order == null || (!sameStore && !sameGroup)) {
            // The card's store is loaded first; a group card lets the user pick a store of the
            // group, and the add is retried in either case.
            if (punchCard.storeId != null && punchCard.groupId == null) {
                // A card with a store id and no group loads that store directly. Any other card
                // goes to the picker filtered by its group.
                showLoading();
                Utils.loadStoreAndMenusAndChangeContext(this, punchCard.storeId, success -> {
                    // The callback may arrive after the activity is gone, so it returns without
                    // touching views.
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    // Retried only when the load succeeded and left both a store and an order in
                    // place.
                    if (success == Boolean.TRUE && SnappySingleton.getStore() != null && SnappySingleton.getOrder() != null) {
                        addToCart();
                    }
                });
            } else {
                Intent intent = SelectStoreActivity.getCreateIntent(this, null, punchCard.groupId, null);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                startActivityForResult(intent, SELECT_STORE_REQUEST_CODE);
            }
            return;
        }

        // Full sets minus redemptions already in the order. For example, 25 punches on a card of
        // 10 give 2; with 2 already in the order, 0 are available and the toast shows.
        int available = punchCard.earned / punchCard.redeemCount - countInOrder(order);
        SubOrder subOrder = order.getActiveSubOrder();
        // With no active sub-order there is nowhere to add the entry, so the same toast shows.
        if (available <= 0 || subOrder == null) {
            Toast.makeText(this, R.string.punch_card_already_in_cart, Toast.LENGTH_SHORT).show();
            return;
        }

        // The server applies the card to the matching items of the order and fills in
        // appliedItemUuids when the cart refreshes the order.
        OrderPunchCardItem item = new OrderPunchCardItem();
        // A fresh random uuid identifies this entry in the sub-order.
        item.uuid = UUID.randomUUID().toString();
        item.code = punchCard.definitionCode;
        item.name = punchCard.name;
        item.description = punchCard.description;
        item.imageUrl = punchCard.imageURL;
        // Each tap adds a single redemption.
        item.qty = 1;
        subOrder.punchCards.add(item);
        ShoppingCartActivity.showShoppingCart(this, SHOPPING_CART_REQUEST_CODE, true);
    }

    private void scanAtStore() {
        // Read from the intent again; the value from onCreate is not kept in a field.
        String customerId = getIntent().getStringExtra(INTENT_CUSTOMER_ID);
        if (punchCard == null || customerId == null) {
            return;
        }
        // The redeem URL for this customer becomes the QR content, and the card name becomes the
        // subtitle.
        Intent intent = PresentQRCodeDialog.getCreateIntent(this,
                getString(R.string.scan_punch_card_title),
                punchCard.name,
                punchCard.getRedeemURL(customerId));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOPPING_CART_REQUEST_CODE) {
            // Only a close that asks for the menu is handled; other cart results just return, and
            // onResume redraws the screen.
            if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE && data != null && data.getBooleanExtra("showMenu", false)) {
                // Opened from the menu: finishing returns there. Otherwise a menu is opened
                // through CouponDetailsActivity.onMenu.
                if (getIntent().getBooleanExtra(INTENT_FROM_MENU, false)) {
                    finish();
                } else {
                    CouponDetailsActivity.onMenu(this);
                }
            }
            return;
        } else if (requestCode == SELECT_STORE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String storeId = data.getStringExtra("selectedStoreId");
                if (storeId != null) {
                    showLoading();
                    // Same load-then-retry as in addToCart, for the store the user picked.
                    Utils.loadStoreAndMenusAndChangeContext(this, storeId, success -> {
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        if (success == Boolean.TRUE && SnappySingleton.getStore() != null && SnappySingleton.getOrder() != null) {
                            addToCart();
                        }
                    });
                }
            }
            return;
        }
        // Any other request code goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
