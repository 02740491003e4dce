/*
 * Shows one coupon passed in through the launch intent and offers two actions: adding it to the
 * current order, or presenting a redeem QR code at a store. Adding works against the shared store
 * and order held by SnappySingleton. When the coupon belongs to neither the current store nor its
 * group, the code either loads the coupon's own store and retries, or sends the user to store
 * selection and resumes in onActivityResult. onActivityResult also receives configured coupon
 * items and the cart's close result, and the cart icon and badge in the custom action bar are
 * refreshed on create and on every resume.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

public class CouponDetailsActivity extends SnappyActivity {

    /**
     * Extra keys shared by getCreateIntent and by the readers in onCreate, onAddToCart,
     * scanAtStore and onActivityResult; renaming a key on one side only makes the reader get null
     * or false.
     */
    private static final String INTENT_COUPON = "coupon";
    private static final String INTENT_CUSTOMER_ID = "customerId";
    private static final String INTENT_FROM_MENU = "fromMenu";

    /**
     * Both are assigned only when a support action bar exists, so they can stay null;
     * updateShoppingCartBadge checks each one before use.
     */
    TextView shoppingCartBadge;
    View cartIcon;

    /**
     * fromMenu is read back in onActivityResult: when the cart asks to show the menu, true just
     * finishes this screen, while false opens the store menu through onMenu.
     */
    public static Intent getCreateIntent(Activity activity, StoreCouponREST coupon, String customerId, boolean fromMenu) {
        Intent intent = new Intent(activity, CouponDetailsActivity.class);
        intent.putExtra(INTENT_COUPON, coupon);
        intent.putExtra(INTENT_CUSTOMER_ID, customerId);
        intent.putExtra(INTENT_FROM_MENU, fromMenu);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_details);
        View addToCartButton = findViewById(R.id.add_to_cart);
        View scanAtStoreButton = findViewById(R.id.scan_at_store);

        CouponView couponView = findViewById(R.id.coupon_item);
        couponView.showDetails(true);

        // The coupon can be null. The view is then left unfilled and the scan button hidden, and
        // onAddToCart and scanAtStore return early because they re-read this same extra.
        StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
        if (coupon != null) {
            couponView.setData(coupon);
        }

        // With a current store, the add button follows that store's ordering feature. With no
        // store chosen yet, only a white-labeled app shows it.
        StoreREST store = SnappySingleton.getStore();
        if (store != null) {
            if (store.getFeatures().isOrderingSupported()) {
                addToCartButton.setVisibility(View.VISIBLE);
            } else {
                addToCartButton.setVisibility(View.GONE);
            }
        } else {
            if (Utils.isWhiteLabeledApp(this)) {
                addToCartButton.setVisibility(View.VISIBLE);
            } else {
                addToCartButton.setVisibility(View.GONE);
            }
        }

        // Scanning in store is offered only for a coupon that is present and not marked online
        // only.
        if (coupon != null && !coupon.onlineOnly) {
            scanAtStoreButton.setVisibility(View.VISIBLE);
        } else {
            scanAtStoreButton.setVisibility(View.GONE);
        }

        addToCartButton.setOnClickListener((view) -> onAddToCart());
        scanAtStoreButton.setOnClickListener((view) -> scanAtStore());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the custom
            // layout, with its own back button, replaces the default title and home arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_coupon_detail_activity);
            View actionBarView = actionBar.getCustomView();
            View backButton = actionBarView.findViewById(R.id.action_bar_back);
            backButton.setOnClickListener((v) -> onFinish());
            cartIcon = actionBarView.findViewById(R.id.cart_icon);
            // Hidden while there is no order; updateShoppingCartBadge makes it visible once an
            // order exists.
            cartIcon.setVisibility(SnappySingleton.getOrder() == null ? View.GONE : View.VISIBLE);
            cartIcon.setOnClickListener((v) -> onCart());
            shoppingCartBadge = actionBarView.findViewById(R.id.cart_badge);
        }

        updateShoppingCartBadge();
    }

    /**
     * System back goes through onFinish so it plays the same slide-out animation as the toolbar
     * back button.
     */
    @Override
    public void onBackPressed() {
        onFinish();
    }

    public void onCart() {
        ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
    }

    private void onFinish() {
        finish();
        // Set after finish so the exit slides back to the right, reversing the entry animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Returns without changes when there is no order. Otherwise it shows the icon and writes the
     * item count into the badge, hiding the badge at zero items and bouncing it only when the
     * shown number changes.
     */
    private void updateShoppingCartBadge() {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        if (cartIcon != null) {
            cartIcon.setVisibility(View.VISIBLE);
        }
        if (shoppingCartBadge == null) {
            return;
        }
        int itemCount = order.getItemCount();
        if (itemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
        } else {
            if (shoppingCartBadge.getVisibility() == View.GONE) {
                shoppingCartBadge.setVisibility(View.VISIBLE);
            }
            // The old text is parsed to detect a change. Empty or non-numeric text counts as 0, so
            // a first display of "3" bounces, while resuming with "3" already shown does not.
            String badgeText = shoppingCartBadge.getText().toString();
            int currentBadgeCount = 0;

            if (!TextUtils.isEmpty(badgeText)) {
                try {
                    currentBadgeCount = Integer.parseInt(badgeText);
                } catch (NumberFormatException ignore) {
                }
            }
            shoppingCartBadge.setText(Integer.toString(itemCount));
            if (currentBadgeCount != itemCount) {
                UIUtils.bounceView(shoppingCartBadge, null);
            }
        }
    }

    /**
     * The chosen store comes back to onActivityResult as "selectedStoreId", which loads that store
     * and calls addToCart again.
     */
    private void goToStoreSelect(String groupId) {
        Intent createStoreSelect = SelectStoreActivity.getCreateIntent(this, null, groupId, null);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        startActivityForResult(createStoreSelect, AppConstants.INTENT_REQUEST_CODE_SELECT_STORE);
    }

    /**
     * Precondition: coupon is non-null, since it is dereferenced. The redirect runs when there is
     * no store or order, or when the coupon matches neither the store id nor the store's group.
     * Example: current store "A" in group "G" with a coupon for store "B" in group "G" passes by
     * group; the same coupon with no group redirects.
     */
    private void addToCart(final StoreREST store, final OrderREST order, final StoreCouponREST coupon) {
        if (store == null || order == null || (!store.getStoreId().equals(coupon.storeId) && (coupon.groupId == null || !coupon.groupId.equals(store.groupId)))) {
            // A coupon tied to one store and no group makes that store current and retries this
            // method. Any other mismatch goes to store selection, filtered by the coupon's group
            // when it has one.
            if (coupon.storeId != null && coupon.groupId == null) {
                showLoading();
                Utils.loadStoreAndMenusAndChangeContext(this, coupon.storeId, (success) -> {
                    // The load can finish after the activity is gone; returning here keeps the
                    // callback from touching a destroyed UI. A failed load only hides the spinner.
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    if (success == Boolean.TRUE) {
                        addToCart(SnappySingleton.getStore(), SnappySingleton.getOrder(), coupon);
                    }
                });
            } else {
                goToStoreSelect(coupon.groupId);
            }
            return;
        }

        // OrderUtils reports one of three outcomes. Added directly opens the cart. Needs
        // configuration opens the item configuration screen, whose result is handled in
        // onActivityResult. An error shows a toast.
        OrderUtils.addCouponToOrder(this, store, order, coupon, new OrderUtils.AddOrderItemCallback() {
            @Override
            public void onItemAdded(boolean isAsapTimeValid) {
                ShoppingCartActivity.showShoppingCart(CouponDetailsActivity.this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
            }

            @Override
            public void onItemNeedsConfiguration() {
                // Without a menu item there is nothing to configure, so the click silently ends
                // here.
                if (coupon.menuItem == null) {
                    return;
                }
                // The configured item returns as the "orderItem" extra and is attached to this
                // coupon in onActivityResult.
                OrderItem orderItem = new OrderItem(coupon.menuItem, 0, store, CouponDetailsActivity.this);
                Intent createOrderConfig = OrderItemConfigurationActivity.getCreateIntent(CouponDetailsActivity.this, orderItem,
                        false, coupon.menuItem,
                        order.getOrderType(), false,
                        null, null);
                startActivityForResult(createOrderConfig, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(CouponDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decides whether a store must be picked at group level before adding. A cached white-label
     * group that shares coupons, with a grouped coupon, leads to unfiltered store selection. Any
     * other cached group adds directly. A white-labeled app without a cached group fetches its
     * group and applies the same test. A coupon with a group id fetches that group. Otherwise the
     * coupon is added directly.
     */
    private void onAddToCart() {
        StoreREST store = SnappySingleton.getStore();
        OrderREST order = SnappySingleton.getOrder();
        StoreGroup whiteLabelGroup = SnappySingleton.getInstance().whiteLabelGroup;
        // Read from the intent again rather than kept in a field, so a null extra makes the click
        // do nothing.
        StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
        if (coupon == null) {
            return;
        }
        if (whiteLabelGroup != null && coupon.groupId != null && whiteLabelGroup.couponShared) {
            goToStoreSelect(null);
        } else if (whiteLabelGroup != null) {
            addToCart(store, order, coupon);
        } else if (Utils.isWhiteLabeledApp(this)) {
            showLoading();
            // The fetched group is used only for this decision and is not stored in
            // whiteLabelGroup, so each tap repeats the request.
            SnappyRESTClient.getStoreGroup(this, Utils.getWhiteLabelGroupId(this), new SnappyRequestCallback<StoreGroup>() {
                @Override
                public void onSuccess(StoreGroup groupStoreREST, Header[] headers, int statusCode) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    // A null response falls through to addToCart, using the store and order
                    // captured before the request started.
                    if (groupStoreREST != null && coupon.groupId != null && groupStoreREST.couponShared) {
                        goToStoreSelect(null);
                    } else {
                        addToCart(store, order, coupon);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(CouponDetailsActivity.this, errorREST.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (!TextUtils.isEmpty(coupon.groupId)) {
            showLoading();
            SnappyRESTClient.getStoreGroup(this, coupon.groupId, new SnappyRequestCallback<StoreGroup>() {
                @Override
                public void onSuccess(StoreGroup groupStoreREST, Header[] headers, int statusCode) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    // A shared group restricts selection to the coupon's group. Otherwise
                    // addToCart runs and may still redirect by store id.
                    if (groupStoreREST != null && groupStoreREST.couponShared) {
                        goToStoreSelect(coupon.groupId);
                    } else {
                        addToCart(store, order, coupon);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(CouponDetailsActivity.this, errorREST.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With no group anywhere, addToCart itself handles a coupon for a different store by
            // loading that store.
            addToCart(store, order, coupon);
        }
    }

    /**
     * Needs both the coupon and a customer id, because the QR code encodes
     * coupon.getRedeemURL(customerId); if either is missing, nothing opens.
     */
    private void scanAtStore() {
        StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
        String customerId = getIntent().getStringExtra(INTENT_CUSTOMER_ID);
        if (coupon == null || customerId == null) {
            return;
        }
        Intent intent = PresentQRCodeDialog.getCreateIntent(this,
                getString(R.string.scan_coupon_title),
                null,
                coupon.getRedeemURL(customerId));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        startActivity(intent);
    }

    /**
     * The cart and configuration screens can change the shared order, so the badge is recomputed
     * each time this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShoppingCartBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the cart closes with "showMenu" true. If this screen was opened from a
        // menu, finishing returns to it; otherwise onMenu opens the store's menu.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART) {
            if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE) {
                if (data != null && data.getBooleanExtra("showMenu", false)) {
                    boolean showMenu = getIntent().getBooleanExtra(INTENT_FROM_MENU, false);
                    if (showMenu) {
                        finish();
                    } else {
                        onMenu(this);
                    }
                }
            }
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_SELECT_STORE) {
            // The chosen store becomes current, then addToCart retries with the freshly loaded
            // store and order and the coupon re-read from the intent.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String storeId = data.getStringExtra("selectedStoreId");
                if (storeId != null) {
                    showLoading();
                    Utils.loadStoreAndMenusAndChangeContext(this, storeId, (success) -> {
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        if (success == Boolean.TRUE) {
                            StoreREST store = SnappySingleton.getStore();
                            OrderREST order = SnappySingleton.getOrder();
                            StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
                            if (coupon != null) {
                                addToCart(store, order, coupon);
                            }
                        }
                    });
                }
            }
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            // Wraps the coupon with the configured item, adds it to the shared order, records it
            // as currentCoupon and opens the cart. With no order, store, coupon or returned item,
            // the result is dropped silently.
            if (resultCode == Activity.RESULT_OK && data != null) {
                OrderREST orderREST = SnappySingleton.getOrder();
                if (orderREST == null) {
                    return;
                }
                OrderItem orderItem = data.getParcelableExtra("orderItem");
                if (orderItem != null) {
                    StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
                    StoreREST store = SnappySingleton.getStore();
                    if (coupon != null && store != null) {
                        OrderCouponItem orderCouponItem = new OrderCouponItem(coupon);
                        orderCouponItem.orderItem = orderItem;
                        orderREST.addCoupon(orderCouponItem);
                        SnappySingleton.getInstance().currentCoupon = coupon;
                        ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
                    }
                }
            }
        } else {
            // Request codes not handled here are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A store with exactly one menu opens that menu directly, passing storeId and the menu code.
     * More than one opens the menu picker with storeId. No store, or null or empty menus, does
     * nothing.
     */
    static void onMenu(Activity activity) {
        StoreREST store = SnappySingleton.getStore();
        if (store == null) {
            return;
        }
        MenuReference[] menus = store.getMenus();
        if (menus != null && menus.length == 1) {
            Intent intent = new Intent(activity, StoreMenuActivity.class);
            intent.putExtra("storeId", store.getStoreId());
            intent.putExtra("menuId", menus[0].code);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else if (menus != null && menus.length > 1) {
            Intent intent = new Intent(activity, MenuSelectionActivity.class);
            intent.putExtra("storeId", store.getStoreId());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }
}
