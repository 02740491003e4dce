/*
 * Shows one reward redemption option and adds it to the current order as a redemption. onCreate
 * reads the option and a rewards profile from the intent. onResume refreshes the profile from the
 * server, along with the cart badge and the in-cart count. The add-to-cart button goes through
 * onAddToCart, which settles the quantity, and then goToCart, which either adds the item or first
 * sets up a store context. Results from the cart, store picker and item configuration screens come
 * back through onActivityResult, which may loop back into goToCart or onAddToCart. Shared state is
 * the customerREST field plus the global store and order held by SnappySingleton; add-to-cart only
 * proceeds once updateRewardsProfile has filled customerREST.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Each server call here shows the loading state from SnappyActivity first and hides it in its
 * callback; the store loads skip hiding it once the activity is destroyed.
 */
public class RedeemOptionDetailsActivity extends SnappyActivity {

    // Intent Extras
    public static final String INTENT_REDEEM_OPTION = "item";
    /**
     * Read in onCreate only to seed the points display; the field of the same name is filled
     * through updateRewardsProfile.
     */
    public static final String INTENT_CUSTOMER_REST = "customerREST";
    /**
     * When true, a cart result that asks for the menu just finishes this screen, uncovering the
     * menu beneath it, instead of opening a menu screen.
     */
    public static final String INTENT_FROM_MENU = "fromMenu";

    // Saved Instance States
    public static final String REDEEM_ITEM_QTY = "qty";

    //Requests
    private static final int SHOPPING_CART_REQUEST_CODE = 35;
    /**
     * These request codes route results in onActivityResult, so they must stay distinct from one
     * another.
     */
    private static final int ITEM_CONFIGURATION_REQUEST = 26;
    private static final int SELECT_STORE_REQUEST_CODE = 56;

    /**
     * Option shown on this screen, taken from the intent; when the extra is missing it stays null
     * and add-to-cart shows an error toast.
     */
    private StoreRewardOption redeemItem;
    /**
     * Latest rewards profile, assigned only by updateRewardsProfile; onAddToCart and goToCart
     * refuse to act while it is null.
     */
    private CustomerStoreRewardsREST customerREST;
    /**
     * Quantity to redeem, chosen in onAddToCart, kept across recreation through
     * onSaveInstanceState, and stamped on the redemption item after configuration.
     */
    private int qty;

    /**
     * The cart views stay null when there is no action bar, which is why the badge code checks
     * them before use.
     */
    private TextView shoppingCartBadge;
    private View cartIcon;
    private TextView currentPoints;
    private TextView amountInCart;

    /**
     * Bundles the option, profile and origin flag under the keys that onCreate and
     * onActivityResult read back.
     */
    public static Intent getCreateIntent(final Activity caller, final StoreRewardOption item,
            final CustomerStoreRewardsREST customerREST, final boolean fromMenu) {
        Intent intent = new Intent(caller, RedeemOptionDetailsActivity.class);
        intent.putExtra(INTENT_REDEEM_OPTION, item);
        intent.putExtra(INTENT_CUSTOMER_REST, customerREST);
        intent.putExtra(INTENT_FROM_MENU, fromMenu);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_option_details);

        // Restores the quantity picked before recreation, falling back to 0 when the key is
        // absent.
        if (savedInstanceState != null) {
            qty = savedInstanceState.getInt(REDEEM_ITEM_QTY, 0);
        }

        View orderBtn = findViewById(R.id.add_to_cart);

        redeemItem = getIntent().getParcelableExtra(INTENT_REDEEM_OPTION);
        // This local shadows the field; the field is set only if updateRewardsProfile runs below.
        CustomerStoreRewardsREST customerREST =
                getIntent().getParcelableExtra(INTENT_CUSTOMER_REST);

        RedeemItemView redeemItemView = findViewById(R.id.redeem_item);
        if (redeemItem != null) {
            // Points are passed as null when no profile came with the intent.
            redeemItemView.setData(redeemItem, customerREST != null ? customerREST.points : null);
        }

        currentPoints = findViewById(R.id.current_points);

        amountInCart = findViewById(R.id.item_qty_in_cart);

        if (customerREST != null) {
            updateRewardsProfile(customerREST);
        }

        // Show the add to cart button only when the store supports ordering, or, without a store,
        // in white-label apps
        StoreREST storeREST = SnappySingleton.getStore();
        if (storeREST != null) {
            if (storeREST.getFeatures().isOrderingSupported()) {
                orderBtn.setVisibility(View.VISIBLE);
            } else {
                orderBtn.setVisibility(View.GONE);
            }
        } else {
            if (Utils.isWhiteLabeledApp(this)) {
                orderBtn.setVisibility(View.VISIBLE);
            } else {
                orderBtn.setVisibility(View.GONE);
            }
        }

        orderBtn.setOnClickListener(v -> onAddToCart());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            // Replaces the standard title with the custom layout that supplies the back button,
            // cart icon and badge used below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_coupon_detail_activity);

            View customView = actionBar.getCustomView();

            View backButton = customView.findViewById(R.id.action_bar_back);
            backButton.setOnClickListener(v -> onFinish());

            cartIcon = customView.findViewById(R.id.cart_icon);
            // The cart icon stays hidden until an order exists; updateShoppingCartBadge reveals it
            // later once one does.
            cartIcon.setVisibility(SnappySingleton.getOrder() == null ? View.GONE : View.VISIBLE);
            cartIcon.setOnClickListener(v -> onCart());
            shoppingCartBadge = customView.findViewById(R.id.cart_badge);
            updateShoppingCartBadge();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back button through onFinish, so it plays the same slide-out animation
        // as the action bar back button.
        onFinish();
    }

    public void onCart() {
        // The cart's result returns under SHOPPING_CART_REQUEST_CODE and is handled in
        // onActivityResult.
        ShoppingCartActivity.showShoppingCart(this, SHOPPING_CART_REQUEST_CODE, true);
    }

    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void updateShoppingCartBadge() {
        OrderREST orderREST = SnappySingleton.getOrder();

        // With no order, the icon keeps its current visibility and the badge is left untouched.
        if (orderREST == null) return;

        if (cartIcon != null) cartIcon.setVisibility(View.VISIBLE);

        if (shoppingCartBadge != null) {
            int totalQty = orderREST.getItemCount();

            if (totalQty == 0) {
                shoppingCartBadge.setVisibility(View.GONE);
            } else {
                if (shoppingCartBadge.getVisibility() == View.GONE) {
                    shoppingCartBadge.setVisibility(View.VISIBLE);
                }

                // The previous badge text is parsed to tell whether the count changed, and blank
                // or non-numeric text counts as 0. So text "2" with 3 items becomes "3" and
                // bounces, while 3 and 3 only rewrites the text.
                String badgeText = shoppingCartBadge.getText().toString();

                int oldTotalQty = 0;
                try {
                    oldTotalQty = Integer.parseInt(badgeText);
                } catch (NumberFormatException e) {
                    // ignore
                }

                shoppingCartBadge.setText(Integer.toString(totalQty));

                if (oldTotalQty != totalQty) {
                    UIUtils.bounceView(shoppingCartBadge, null);
                }
            }
        }
    }

    /**
     * Works out how many can be redeemed from the points left after what the order already spends,
     * then hands off to goToCart.
     */
    private void onAddToCart() {

        if (customerREST == null || redeemItem == null) {
            Toast.makeText(this, getString(R.string.error_punch_card_use), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Integer division floors the result: 50 points with 10 already in the order and a cost of
        // 15 gives 40 / 15 = 2, so the picker offers 1 to 2. A result of 0 or less falls through
        // to the error toast.
        int maxQty =
                (customerREST.points - OrderUtils.getCustomerPointsInOrder(null)) / redeemItem.redeemPoints;

        // An option with a menu item and at least one affordable skips the picker, as does any
        // option where exactly one is affordable.
        if ((redeemItem.menuItem != null && maxQty >= 1) || maxQty == 1) {
            // menu items are redeemed one at a time, forcing qty to 1
            qty = 1;
            goToCart();
        } else if (maxQty > 1) {
            final NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(1);
            picker.setMaxValue(maxQty);
            // With wrapping off, the wheel stops at 1 and at maxQty instead of cycling around.
            picker.setWrapSelectorWheel(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.rewards_qty_title));
            builder.setView(picker);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                qty = picker.getValue();
                goToCart();
            });

            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                // Nothing to do
            });

            builder.show();
        } else {
            Toast.makeText(this, getString(R.string.error_punch_card_use), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Relies on qty as set by onAddToCart or kept from an earlier pick; does nothing without an
     * option or profile.
     */
    private void goToCart() {
        StoreREST storeREST = SnappySingleton.getStore();
        final OrderREST orderREST = SnappySingleton.getOrder();

        if (redeemItem == null || customerREST == null) return;

        // The redemption is added to the current order only when there is an active store and
        // order, and the reward belongs to that store, to its group, or to no store or group at
        // all. Otherwise the branches below first establish a store context.
        if (storeREST != null && orderREST != null && ((redeemItem.storeId == null && redeemItem.groupId == null)
                || TextUtils.equals(storeREST.getStoreId(), redeemItem.storeId)
                || (redeemItem.groupId != null && TextUtils.equals(storeREST.groupId, redeemItem.groupId)))) {
            // same store or group, add the item to the current order
            OrderUtils.addRedeemableItemToOrder(this, storeREST, orderREST, redeemItem,
                    customerREST.points, qty, new OrderUtils.AddOrderItemCallback() {
                        @Override
                        public void onItemAdded(boolean ignored) {
                            // Opens the cart once the redemption is in the order; the boolean
                            // argument is not used.
                            ShoppingCartActivity.showShoppingCart(RedeemOptionDetailsActivity.this,
                                    SHOPPING_CART_REQUEST_CODE, true);
                        }

                        @Override
                        public void onItemNeedsConfiguration() {
                            // An option with no menu item has nothing to configure, so the
                            // callback ends here.
                            if (redeemItem.menuItem == null) return;

                            // Builds a fresh order item from the menu item for the configuration
                            // screen. Its result arrives under ITEM_CONFIGURATION_REQUEST, where
                            // the redemption is actually added to the order.
                            OrderItem orderItem = new OrderItem(redeemItem.menuItem, 0, storeREST,
                                    RedeemOptionDetailsActivity.this);
                            Intent intent = OrderItemConfigurationActivity.getCreateIntent(
                                    RedeemOptionDetailsActivity.this, orderItem, false,
                                    redeemItem.menuItem, orderREST.getOrderType(), false, null,
                                    null);
                            startActivityForResult(intent, ITEM_CONFIGURATION_REQUEST);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Toast.makeText(RedeemOptionDetailsActivity.this, errorMsg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (redeemItem.storeId != null && redeemItem.groupId == null) {
            // Store-only reward: load that store and its menus into the global context, then
            // restart from onAddToCart, which recomputes the affordable quantity and may ask
            // again.
            showLoading();
            // this is a store id, trying to load store data to then place into order
            Utils.loadStoreAndMenusAndChangeContext(RedeemOptionDetailsActivity.this,
                    redeemItem.storeId, success -> {
                // The load finishes asynchronously, and a destroyed activity must not touch its
                // views.
                if (isDestroyed()) return;

                hideLoading();

                // Compared with Boolean.TRUE, so a null result counts as failure and nothing
                // further happens.
                if (success == Boolean.TRUE) {
                    onAddToCart();
                }
            });
        } else if (redeemItem.groupId != null) {
            // store group, let the user pick a store of the group
            Intent intent =
                    SelectStoreActivity.getCreateIntent(this, null, redeemItem.groupId, null);
            // Group reward: the store picker is limited to that group, and the chosen store
            // returns under SELECT_STORE_REQUEST_CODE.
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            startActivityForResult(intent, SELECT_STORE_REQUEST_CODE);
        } else {
            // any store, let the user pick one
            Intent intent = SelectStoreActivity.getCreateIntent(this, null, null, null);
            // A reward tied to neither a store nor a group reaches here only when there is no
            // active store or order, so the picker is unrestricted.
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            startActivityForResult(intent, SELECT_STORE_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen resumes, so the badge, the points and the in-cart count
        // reflect changes made in the cart or configuration screens.
        updateShoppingCartBadge();

        // With a store, the profile for that store is fetched; without one, the profiles across
        // the app's group are fetched.
        StoreREST storeREST = SnappySingleton.getStore();
        if (storeREST != null) {
            refreshRewardsProfile(storeREST.getStoreId());
        } else {
            refreshRewardsProfile();
        }

        refreshRewardsInCart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only qty is saved, because the option comes back from the intent and the profile is
        // reloaded in onResume.
        outState.putInt(REDEEM_ITEM_QTY, qty);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cart and store-picker branches return early, so super.onActivityResult runs only for
        // configuration results or other codes.
        if (requestCode == SHOPPING_CART_REQUEST_CODE) {
            if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE) {
                if (data != null && data.getBooleanExtra("showMenu", false)) {
                    // go back to the menu, opening it if this screen wasn't started from it
                    boolean fromMenu = getIntent().getBooleanExtra(INTENT_FROM_MENU, false);
                    if (fromMenu) {
                        finish();
                    } else {
                        onMenu();
                    }
                }
            }
            return;
        } else if (requestCode == SELECT_STORE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // a store was picked
                String selectedStoreId = data.getStringExtra("selectedStoreId");

                if (selectedStoreId != null) {
                    showLoading();

                    // load the store and its menus, then retry adding to the cart
                    Utils.loadStoreAndMenusAndChangeContext(this, selectedStoreId, success -> {
                        if (isDestroyed()) return;

                        hideLoading();

                        if (success == Boolean.TRUE) {
                            // Calls goToCart directly, not onAddToCart, so the quantity chosen
                            // earlier is kept.
                            goToCart();
                        }
                    });
                }
            }
            return;
        } else if (requestCode == ITEM_CONFIGURATION_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                OrderREST order = SnappySingleton.getOrder();

                if (order != null) {
                    OrderItem item = data.getParcelableExtra("orderItem");
                    // The option is read again from the intent; the local named redeemItem below
                    // shadows the field.
                    StoreRewardOption redeemShoppingCartItem =
                            getIntent().getParcelableExtra(INTENT_REDEEM_OPTION);
                    StoreREST store = SnappySingleton.getStore();
                    if (redeemShoppingCartItem != null && item != null && store != null
                            && order.getActiveSubOrder() != null) {
                        // The redemption carries the configured item and the chosen qty, and goes
                        // into the order's active sub-order.
                        OrderRedemptionItem redeemItem = new OrderRedemptionItem(redeemShoppingCartItem);
                        redeemItem.qty = qty;
                        redeemItem.orderItem = item;

                        order.getActiveSubOrder().addRedeemItem(redeemItem);

                        // check if we can add more of the same reward or go to cart
                        int rewardsInOrder = OrderUtils.getCustomerPointsInOrder(null);
                        // Compares the points left with the option's cost. With 50 points, 45 now
                        // used and a cost of 10, only 5 remain, so the cart opens; with 30 used,
                        // 20 remain and the user is asked whether to redeem another.
                        if (customerREST.points - rewardsInOrder >= redeemShoppingCartItem.redeemPoints) {
                            postItemConfiguration();
                        } else {
                            ShoppingCartActivity.showShoppingCart(this, SHOPPING_CART_REQUEST_CODE,
                                    true);
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void postItemConfiguration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.redeem_another_dialog_title));
        // Yes restarts at onAddToCart, which recomputes how many are still affordable, while the
        // other button opens the cart.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onAddToCart());

        builder.setNegativeButton(getString(R.string.go_to_cart),
                (dialog, which) -> ShoppingCartActivity.showShoppingCart(this,
                        SHOPPING_CART_REQUEST_CODE, true));

        builder.show();
    }

    /**
     * One menu opens that menu directly and several open the menu choice screen; no store, or a
     * null or empty menu list, does nothing.
     */
    private void onMenu() {

        StoreREST storeRest = SnappySingleton.getStore();
        if (storeRest != null) {
            MenuReference[] menuReferences = storeRest.getMenus();

            if (menuReferences != null && menuReferences.length == 1) {
                Intent intent = new Intent(this, StoreMenuActivity.class);
                intent.putExtra("storeId", storeRest.getStoreId());
                intent.putExtra("menuId", menuReferences[0].code);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else if (menuReferences != null && menuReferences.length > 1) {
                Intent intent = new Intent(this, MenuSelectionActivity.class);
                intent.putExtra("storeId", storeRest.getStoreId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    /**
     * Fetches the profile for one store; a non-null response updates both customerREST and the
     * points line, and a failure shows a toast.
     */
    private void refreshRewardsProfile(@NonNull String storeId) {

        showLoading();

        SnappyRESTClient.getCustomerRewardsProfileForStore(this, storeId,
                new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                    @Override
                    public void onSuccess(CustomerStoreRewardsREST response, Header[] headers,
                            int statusCode) {
                        hideLoading();

                        if (response != null) {
                            updateRewardsProfile(response);
                        }
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        hideLoading();
                        Toast.makeText(RedeemOptionDetailsActivity.this,
                                getString(R.string.error_rewards), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches profiles across the app's group and uses only the first element; an empty or null
     * array leaves the current profile in place.
     */
    private void refreshRewardsProfile() {
        showLoading();
        SnappyRESTClient.getCustomerRewardsProfileForAllStores(this,
                Utils.getWhiteLabelGroupId(this),
                new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                    @Override
                    public void onSuccess(CustomerStoreRewardsREST[] response, Header[] headers,
                            int statusCode) {
                        hideLoading();

                        if (response != null && response.length > 0) {
                            updateRewardsProfile(response[0]);
                        }
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        hideLoading();
                        Toast.makeText(RedeemOptionDetailsActivity.this,
                                getString(R.string.error_rewards), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void updateRewardsProfile(@NonNull CustomerStoreRewardsREST customerStoreRewardsREST) {
        // Setting the field here is what enables add-to-cart. The points shown subtract what the
        // order already spends, so 120 points with 30 in the order shows 90.
        this.customerREST = customerStoreRewardsREST;
        int rewardsInOrder = OrderUtils.getCustomerPointsInOrder(null);
        int availablePoints = this.customerREST.points - rewardsInOrder;
        currentPoints.setText(getString(R.string.current_points, availablePoints));
    }

    /**
     * Counts how many of this option the current order holds and shows that count, hiding the line
     * when there is none, no order, or no option.
     */
    private void refreshRewardsInCart() {
        OrderREST orderREST = SnappySingleton.getOrder();

        if (orderREST == null || redeemItem == null) {
            amountInCart.setVisibility(View.GONE);
            return;
        }

        int redeemItemsFound = OrderUtils.redeemableItemsInOrder(orderREST, redeemItem);

        if (redeemItemsFound > 0) {
            amountInCart.setVisibility(View.VISIBLE);
            amountInCart.setText(
                    getString(R.string.rewards_already_in_cart, redeemItemsFound));
        } else {
            amountInCart.setVisibility(View.GONE);
        }
    }
}
