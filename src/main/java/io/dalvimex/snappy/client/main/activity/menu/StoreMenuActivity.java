/*
 * Shows one store's menu inside a MenuView and keeps the action bar around it in step with the
 * shared order held by SnappySingleton. onCreate wires the action bar and reads the store and menu
 * ids from the intent. It then loads the store through a callback, and initView sets up the
 * language spinner and builds the first MenuView only when that load succeeds. onResume and
 * onRefresh later rebuild or refresh that view when the language, the order type or the menu
 * itself changes, and they also update the service button and cart badge. Adding and removing
 * items runs a cart animation and edits the order when the animation ends, while child activities
 * report back through onActivityResult, which refreshes the view, the badge or the table label.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappyContext;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SearchActivity;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.DeleteOrderItemActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreMenuDetailActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreLanguage;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.FromShoppingCartAnimation;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.ToShoppingCartAnimation;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * This class is the main activity for displaying the menu of a store.
 *
 */
public class StoreMenuActivity extends SnappyActivity implements
        MenuGroupCardRouletteViewFragment.OnFragmentInteractionListener,
        MenuGroupListViewFragment.OnFragmentInteractionListener,
        MenuView.MenuViewListener {

    /**
     * Intent extra keys read in onCreate. The store and menu ids are required, while the category
     * and item ids only preselect a place in the first MenuView that initView builds.
     */
    public static final String INTENT_STORE_ID = "storeId";
    public static final String INTENT_MENU_ID = "menuId";
    public static final String INTENT_MENU_CATEGORY_ID = "menuCategoryId";
    public static final String INTENT_MENU_ITEM_ID = "menuItemId";
    /**
     * Copies of the intent extras. storeId is also compared with scanned QR codes and passed on to
     * search and to the share link.
     */
    protected String storeId;
    protected String menuId;
    protected String menuCategoryId;
    protected String menuItemId;

    /**
     * Container that holds the current MenuView; showMenuView removes and adds children in it.
     */
    private ViewGroup rootView;
    /**
     * The MenuView on screen, or null before the first menu is shown. Every rebuild replaces it,
     * and the refresh paths read its menu, selection parent and tab index to carry them into the
     * new view.
     */
    private MenuView currentContent;
    private View searchBtn;
    /**
     * Protected so subclasses can reach the service button. serviceText is null-checked wherever
     * it is used.
     */
    protected View serviceBtn;
    protected ImageView serviceIcon;
    protected TextView serviceText;
    /**
     * The cart button is also the start or end point of the add and remove animations.
     */
    private View shoppingCartBtn;
    private TextView shoppingCartBadge;
    /**
     * These action-bar views are assigned only when the support action bar exists.
     */
    private Spinner languageBtn;
    private Spinner categorySpinner;
    private TextView table;

    /**
     * Language code last applied to the menu. initView sets it only when the saved code matches
     * one of the store's languages, and onRefresh rebuilds the menu when the store's current code
     * differs from it.
     */
    private String languageCode = null;
    private StoreREST store;
    /**
     * Order type seen at the last build or refresh, so onRefresh can rebuild the menu when the
     * order switches, for example from pickup to delivery.
     */
    private OrderREST.ORDER_TYPE orderType = null;

    /**
     * Action-bar views are wired before the intent is checked, so the back button works even when
     * required extras are missing. The store arrives later through a callback, so store stays null
     * until then, and every handler that needs it returns early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_menu);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar, true);
            // Setting the options to this one flag leaves only the custom layout shown, with title
            // and home display off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_store_menu);

            View actionBarView = actionBar.getCustomView();

            View backBtn = actionBarView.findViewById(R.id.action_bar_store_menu_back);
            backBtn.setOnClickListener(view -> onFinish());
            serviceBtn = actionBarView.findViewById(R.id.action_bar_store_home_service);
            serviceIcon = actionBarView.findViewById(R.id.action_bar_store_home_service_icon);
            // initButtons uses serviceBtn and serviceIcon, so it must run after they are looked up
            // just above.
            initButtons();

            table = actionBarView.findViewById(R.id.action_bar_store_menu_table);
            // The table label doubles as a dining-mode switch. Each supported mode adds one to
            // optionCount. With delivery and pickup supported the count is 2 and the mode chooser
            // opens. With dine-in alone it is 1 and the table QR scanner opens under request code
            // 23. With only pickup or only delivery, nothing happens.
            table.setOnClickListener(view -> {
                if (store == null) {
                    return;
                }

                int optionCount = 0;
                if (store.isDeliverySupported(this)) {
                    optionCount++;
                }
                if (store.isPickupSupported(this)) {
                    optionCount++;
                }
                if (store.isDineInSupported(this)) {
                    optionCount++;
                }
                if (optionCount > 1) {
                    startActivity(ChooseDiningModeActivity.getCreateIntent(this, false, true));
                } else {
                    if (store.isDineInSupported(this)) {
                        Intent scanQRCodeIntent = new Intent(this, ScanStoreQRCodeActivity.class);
                        scanQRCodeIntent.putExtra(INTENT_STORE_ID, store.getStoreId());
                        startActivityForResult(scanQRCodeIntent, 23);
                    }
                }
            });

            searchBtn = actionBarView.findViewById(R.id.action_bar_store_menu_search);
            // Search returns a chosen menu item code, which onActivityResult passes to the current
            // MenuView.
            searchBtn.setOnClickListener(view -> {
                Intent searchActivityIntent = new Intent(this, SearchActivity.class);
                searchActivityIntent.putExtra("storeId", storeId);
                startActivityForResult(searchActivityIntent, AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH);
                overridePendingTransition(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            });
            shoppingCartBtn = actionBarView.findViewById(R.id.action_bar_store_menu_cart_icon);
            // The cart screen may return a store id; onActivityResult handles that under the
            // shopping-cart request code.
            shoppingCartBtn.setOnClickListener(view -> ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, false));
            shoppingCartBadge = actionBarView.findViewById(R.id.action_bar_store_menu_cart_badge);
            View shareBtn = actionBarView.findViewById(R.id.action_bar_store_menu_share_icon);
            // Sharing needs the loaded store for its name and logo, so it does nothing until the
            // store has arrived.
            shareBtn.setOnClickListener(view -> {
                if (store == null) {
                    return;
                }
                final String shareUrl;
                if (TextUtils.equals("cq", "bm")) {
                    shareUrl = getString(R.string.share_url);
                } else {
                    shareUrl = AppConstants.SHARE_URL + "/" + storeId;
                }
                String shareTitle = getString(R.string.share_restaurant_title, store.getName());
                String shareDescription = getString(R.string.share_restaurant_description);
                String shareImage = store.getLogoUrl();
                SharingView.showSharingView(this, new SharingView.ShareObject(shareUrl, shareTitle, shareDescription, shareImage));
            });
            languageBtn = actionBarView.findViewById(R.id.action_bar_store_menu_language);
        }

        // If the store or menu id is missing, setup stops after a toast. The activity then stays
        // open with no store and no menu, so store-dependent handlers return early.
        Intent intent = getIntent();
        storeId = intent.getStringExtra(INTENT_STORE_ID);
        menuId = intent.getStringExtra(INTENT_MENU_ID);
        menuCategoryId = intent.getStringExtra(INTENT_MENU_CATEGORY_ID);
        menuItemId = intent.getStringExtra(INTENT_MENU_ITEM_ID);

        if (storeId == null || menuId == null) {
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
            return;
        }

        rootView = findViewById(R.id.snappy_view_root);
        showLoading();
        // updateTableNo runs before initView so that the order type gets its default first, and
        // initView then records that type in orderType. A null store leaves the screen without a
        // menu after a short toast.
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            hideLoading();
            this.store = store;
            if (store == null) {
                Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                return;
            }

            updateTableNo();
            initView(store);
        });
    }

    /**
     * Does nothing until the inherited isInitialized flag is set. After that, each return to this
     * screen re-checks language, order type and menu freshness. It also refreshes the table label,
     * which a child screen such as the mode chooser or the QR scanner may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isInitialized) {
            return;
        }
        onRefresh();
        updateTableNo();
    }

    /**
     * Picks one of three refreshes, checked in order: a language change, then an order-type
     * change, then an asynchronous check of whether the menu expired. The first two force the
     * shared menu to reload and build a new MenuView on the same menu, selection parent and tab.
     * The third rebuilds, with a toast, only when checkChanged reports TRUE, and otherwise lets
     * the current view refresh itself. After that, the badge is always updated and the service
     * button is updated when the store supports service requests.
     */
    public void onRefresh() {
        StoreREST store = this.store;
        if (store == null) {
            return;
        }

        String newLanguageCode = Utils.getLanguageCodeForStore(this, store);
        OrderREST order = getOrder();
        // Example: the field holds "en" and the store's code is now "fr", so languageCode becomes
        // "fr" and the menu is rebuilt. While the field is still null, any non-null code counts as
        // a change.
        if (currentContent != null && newLanguageCode != null && !newLanguageCode.equals(languageCode)) {
            languageCode = newLanguageCode;
            if (this.store.getSharedMenu() != null)
                this.store.getSharedMenu().loadMenu(this, this.store.getStoreId(), null, true); // Force refreshing
            // Item and category codes are passed as null, so the rebuilt view restores only the
            // tab index, not the intent's preselection.
            showMenuView(this.store, currentContent.getMenu(), currentContent.hasSelectionParent(), null, null, currentContent.getCurrentTabIndex());
        } else if (currentContent != null && order != null && order.getOrderType() != orderType) {
            orderType = order.getOrderType();
            if (this.store.getSharedMenu() != null)
                this.store.getSharedMenu().loadMenu(this, this.store.getStoreId(), null, true); // Force refreshing
            showMenuView(this.store, currentContent.getMenu(), currentContent.hasSelectionParent(), null, null, currentContent.getCurrentTabIndex());
        } else if (currentContent != null) {
            currentContent.getMenu().checkChanged(this, value -> {
                // Compared with Boolean.TRUE, so a null result counts as no change.
                if (value == Boolean.TRUE) {
                    if (this.store.getSharedMenu() != null)
                        this.store.getSharedMenu().loadMenu(this, this.store.getStoreId(), null, true); // Force refreshing
                    showMenuView(this.store, currentContent.getMenu(), currentContent.hasSelectionParent(), null, null, currentContent.getCurrentTabIndex());
                    Toast.makeText(this, R.string.menu_refreshed_due_to_expire, Toast.LENGTH_LONG).show();
                } else {
                    currentContent.onRefresh();
                }
            });
        }

        if (store.getFeatures().serviceRequestSupported) {
            updateServiceButton(false);
        }
        updateShoppingCartBadge();
    }

    /**
     * Reads the previous count back from the badge text to decide whether to bounce. Example: the
     * badge shows "2" and the order now holds 3 items, so the text becomes "3" and the badge
     * bounces. With 0 items the badge is only hidden and keeps its old text, so going from 2 to 0
     * and back to 2 shows no bounce. A null order leaves the badge as it is.
     */
    private void updateShoppingCartBadge() {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        int itemCount = order.getItemCount();
        if (itemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
        } else {
            if (shoppingCartBadge.getVisibility() == View.GONE) {
                shoppingCartBadge.setVisibility(View.VISIBLE);
            }
            String badgeText = shoppingCartBadge.getText().toString();
            int prevItemCount = 0;
            if (!TextUtils.isEmpty(badgeText)) {
                try {
                    prevItemCount = Integer.parseInt(badgeText);
                } catch (NumberFormatException e) {
                    // Unparsable badge text counts as zero
                }
            }
            shoppingCartBadge.setText(Integer.toString(itemCount));

            // Animate if item count changed
            if (prevItemCount != itemCount) {
                UIUtils.bounceView(shoppingCartBadge, null);
            }
        }
    }

    /**
     * Runs once, after the store has loaded. The language spinner is shown only for stores with at
     * least two languages, and the saved language is preselected by matching codes. A null or
     * unmatched saved code leaves the spinner on its first entry and languageCode null.
     * onLanguageSelected ignores any selection equal to languageCode, so selecting the
     * already-applied language does not trigger a refresh.
     */
    private void initView(final StoreREST store) {
        // Language Spinner
        if (!Utils.isEmpty(store.getLanguages()) && store.getLanguages().length > 1) {
            languageBtn.setVisibility(View.VISIBLE);
            languageBtn.setAdapter(new LanguageSpinnerAdapter(this, store.getLanguages()));
            String languageCode = SnappySingleton.getLanguageCodeForStore(this, store.getStoreId(), true);
            if (languageCode != null) {
                for (int i = 0; i < store.getLanguages().length; i++) {
                    if (languageCode.equals(store.getLanguages()[i].code)) {
                        languageBtn.setSelection(i);
                        this.languageCode = languageCode;
                        break;
                    }
                }
            }
            languageBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onLanguageSelected(store, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            languageBtn.setVisibility(View.GONE);
        }

        // The service button is shown only for stores whose features support service requests.
        serviceBtn.setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);

        OrderREST order = getOrder();
        if (order != null) {
            orderType = order.getOrderType();
        }

        // Search and cart are made visible here, once a store has loaded.
        searchBtn.setVisibility(View.VISIBLE);
        shoppingCartBtn.setVisibility(View.VISIBLE);

        // An unknown menu id keeps the action bar working but shows no menu view. Otherwise, the
        // first view preselects the intent's item and category and opens tab 0.
        MenuReference menu = store.getMenu(menuId);
        if (menu == null) {
            Toast.makeText(this, R.string.error_loading_store_menu, Toast.LENGTH_LONG).show();
        } else {
            showMenuView(store, menu, false, menuItemId, menuCategoryId, 0);
        }
    }

    /**
     * Ignores negative positions and positions beyond the store's language array. It saves the new
     * code for the store and then calls onRefresh, which compares the store's code with
     * languageCode and rebuilds the menu when they differ.
     */
    private void onLanguageSelected(StoreREST store, int position) {
        if (position < 0) {
            return;
        }
        if (store.getLanguages() == null || store.getLanguages().length <= position) {
            return;
        }

        StoreLanguage language = store.getLanguages()[position];
        if (!Utils.isEqual(language.code, this.languageCode)) {
            SnappySingleton.setLanguageCodeForStore(this, store.getStoreId(), language.code);
            onRefresh();
        }
    }

    /**
     * Replaces rather than updates. The old MenuView is detached first so the root never holds
     * two, then a new one is built with the fragment manager and with this activity passed as its
     * listener.
     */
    private void showMenuView(StoreREST store, MenuReference menu, boolean hasSelectionParent, String activeItemCode, String activeCategoryCode, int currentTabIndex) {
        if (currentContent != null) {
            rootView.removeView(currentContent);
            currentContent = null;
        }

        MenuView menuView = new MenuView(this, store, menu, hasSelectionParent, activeItemCode, activeCategoryCode, getSupportFragmentManager(), currentTabIndex, this);
        rootView.addView(menuView);
        currentContent = menuView;
    }

    /**
     * Shared by the back button and system back. The slide animations run the opposite way to
     * those used when opening search.
     */
    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Protected so subclasses can rewire the service button. The touch listener only tints the
     * icon and optional text as press feedback and returns false, so the click listener still gets
     * the tap and calls callForService.
     */
    protected void initButtons() {
        serviceBtn.setOnClickListener(view -> callForService());
        serviceBtn.setOnTouchListener((view, motionEvent) -> {
            Rect rect = new Rect();
            view.getHitRect(rect);

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    //check if inside the bounds of the button
                    if (rect.contains((int) motionEvent.getX() + view.getLeft(), (int) motionEvent.getY() + view.getTop())) {
                        int color = ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary);
                        if (serviceText != null)
                            serviceText.setTextColor(color);
                        serviceIcon.setColorFilter(color);
                    }
                    break;
                }
                // Any other action, such as up or cancel, restores the normal foreground colour.
                // This case comes before ACTION_MOVE in the switch, but Java matches case labels
                // rather than position, so moves still reach their own case.
                default: {
                    int color = ContextCompat.getColor(this, R.color.action_bar_foreground);
                    if (serviceText != null)
                        serviceText.setTextColor(color);
                    serviceIcon.setColorFilter(color);
                    break;
                }
                // Sliding the finger off the button drops the highlight, and sliding back on
                // restores it.
                case MotionEvent.ACTION_MOVE: {
                    //get the location of finger & button
                    if (rect.contains((int) motionEvent.getX() + view.getLeft(), (int) motionEvent.getY() + view.getTop())) {
                        int color = ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary);
                        if (serviceText != null)
                            serviceText.setTextColor(color);
                        serviceIcon.setColorFilter(color);
                    } else {
                        int color = ContextCompat.getColor(this, R.color.action_bar_foreground);
                        if (serviceText != null)
                            serviceText.setTextColor(color);
                        serviceIcon.setColorFilter(color);
                    }
                    break;
                }
            }
            return false;
        });
    }

    /**
     * A signed-out user is sent to login first. A RESULT_OK from that screen resumes at
     * doCallForService through onActivityResult.
     */
    private void callForService() {
        if (SnappySingleton.getUser() == null) {
            Intent intent = new Intent(this, SpeedLoginActivity.class);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE);
            return;
        }
        doCallForService();
    }

    /**
     * Works as a toggle: it asks the service context whether a call is already active, cancels it
     * if so, and otherwise asks for confirmation. It returns silently when there is no context or
     * no order.
     */
    private void doCallForService() {
        SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        snappyContext.checkServiceStatus(this, false, active -> {
            if (active == Boolean.TRUE) {
                // Disabled while the cancel request runs, so a second tap cannot send it twice;
                // both the success and error paths enable it again.
                serviceBtn.setEnabled(false);
                snappyContext.cancelService(this, result -> {
                    serviceBtn.setEnabled(true);
                    Toast.makeText(this, R.string.cancel_call_for_service_success, Toast.LENGTH_SHORT).show();
                    updateServiceButton(false);
                }, error -> {
                    serviceBtn.setEnabled(true);
                    UIUtils.showToastError(this, error, R.string.error_call_for_service);
                });
            } else {
                // A call needs a table number. Without one, the user is offered a scan, and its
                // result under INTENT_REQUEST_CODE_SCAN_STORE_QRCODE sets the table in
                // onActivityResult.
                if (order.getTableNo() == null) {
                    // Prompt user to scan the QR code to determine the table number
                    UIUtils.showConfirmation(this, getString(R.string.call_for_service_title),
                            getString(R.string.error_call_for_service_no_table),
                            getString(R.string.scan), (dialog, which) -> {
                                dialog.dismiss();
                                Intent scanQRCodeIntent = new Intent(this, ScanStoreQRCodeActivity.class);
                                startActivityForResult(scanQRCodeIntent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
                            }, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                } else {
                    UIUtils.showConfirmation(this, getString(R.string.call_for_service_title),
                            getString(R.string.call_for_service_message),
                            getString(R.string.yes), (dialog, which) -> {
                                dialog.dismiss();
                                doActualServiceCall();
                            }, getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Reads context, order and table again at call time, because a dialog or a QR scan happened
     * since the earlier checks. Any missing piece stops the call with no message.
     */
    private void doActualServiceCall() {
        SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        String table = order.getTableNo();
        if (table == null) {
            return;
        }

        // Disabled for the length of the request so repeated taps cannot place duplicate calls;
        // both callbacks enable it again.
        serviceBtn.setEnabled(false);
        snappyContext.callForService(this, table, result -> {
            serviceBtn.setEnabled(true);
            Toast.makeText(this, R.string.call_for_service_success, Toast.LENGTH_SHORT).show();
            updateServiceButton(false);
        }, error -> {
            serviceBtn.setEnabled(true);
            UIUtils.showToastError(this, error, R.string.error_call_for_service);
        });
    }

    /**
     * While a call is active, the button uses the secondary colour and the cancel label; otherwise
     * it uses the foreground colour and the call label. It does nothing before initialization or
     * without a service context. The force flag goes to checkServiceStatus unchanged, and every
     * call in this class passes false.
     */
    protected void updateServiceButton(boolean force) {
        if (!isInitialized) {
            return;
        }

        SnappyContext snappyContext = SnappySingleton.getSnappyContext();
        if (snappyContext == null) {
            return;
        }

        snappyContext.checkServiceStatus(this, force, active -> {
            if (active == Boolean.TRUE) {
                serviceIcon.setColorFilter(ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary));
                if (serviceText != null) {
                    serviceText.setText(R.string.cancel_call_for_service);
                    serviceText.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeSecondary));
                }
            } else {
                serviceIcon.setColorFilter(ContextCompat.getColor(this, R.color.action_bar_foreground));
                if (serviceText != null) {
                    serviceText.setText(R.string.call_for_service);
                    serviceText.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 22 table QR scan for a service call, 23 table QR scan, 25 search, 26 item configuration, 35 shopping cart, 39
        // login, 44 delete a configured item, 45 item detail, 55 refresh the badge only. Any other
        // code goes to the superclass.
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE:
                if (resultCode == RESULT_OK) {
                    doCallForService();
                }
                return;
            // Refreshes whatever the result code is, so leaving the detail screen by back also
            // updates the view and badge.
            case AppConstants.INTENT_REQUEST_CODE_MENU_ITEM_DETAIL:
                if (currentContent != null) {
                    currentContent.onRefresh();
                }
                updateShoppingCartBadge();
                return;
            // The configured item comes back as a parcelable extra and is added to the shared
            // order here. A missing order or item leaves the order and badge unchanged.
            case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION:
                if (resultCode == RESULT_OK) {
                    OrderItem orderItem = data.getParcelableExtra("orderItem");
                    OrderREST order = SnappySingleton.getOrder();
                    if (order != null && orderItem != null) {
                        order.addOrderItem(orderItem);
                        if (currentContent != null) {
                            currentContent.onRefresh();
                        }
                        updateShoppingCartBadge();
                    }
                }
                return;
            case 23:
            case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
                // The scanned text must split on "/" into exactly two parts: store id and table
                // number. Example: "s1/12" in store s1 sets table 12, "s2/12" gives the
                // wrong-store message, and "s1/12/3" or "s1" gives the generic error. So does
                // "s1/", because split drops the trailing empty part.
                if (resultCode == RESULT_OK && data != null) {
                    final String qrCodeUrl = data.getStringExtra("qrCodeUrl");
                    String[] qrCodeTokens = qrCodeUrl.split("/");
                    String errorMessage = null;
                    if (qrCodeTokens.length == 2) {
                        // qrCodeTokens[0] should be the store id
                        if (!qrCodeTokens[0].equals(storeId)) {
                            errorMessage = getString(R.string.error_wrong_store_qrcode);
                        } else {
                            try {
                                final String tableNo = qrCodeTokens[1];
                                OrderREST order = SnappySingleton.getOrder();
                                if (order != null) {
                                    // The table is set only when an order exists; otherwise
                                    // nothing changes, and a following doActualServiceCall also
                                    // stops at its order check.
                                    order.setTableNumberManually(tableNo);
                                    updateTableNo();
                                }
                            } catch (NumberFormatException e) {
                                errorMessage = getString(R.string.error_store_qrcode);
                            }
                        }
                    } else {
                        errorMessage = getString(R.string.error_store_qrcode);
                    }
                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                    } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE) {
                        // A scan from the service-call prompt in doCallForService places the
                        // service call straight away, with no second confirmation.
                        doActualServiceCall();
                    }
                }
                return;
            // Refreshes only when a configured item was actually deleted, signalled by RESULT_OK.
            case AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM:
                if (resultCode == RESULT_OK) {
                    if (currentContent != null) {
                        currentContent.onRefresh();
                    }
                    updateShoppingCartBadge();
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH:
                // The chosen code is forwarded as is; the current view, if any, selects that item.
                if (resultCode == RESULT_OK && data != null) {
                    String selectedMenuItemCode = data.getStringExtra("menuItemCode");
                    if (currentContent != null) {
                        currentContent.selectItem(selectedMenuItemCode);
                    }
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART:
                // A store id coming back from the cart restarts at SystemTabActivity. NEW_TASK
                // together with CLEAR_TASK discards the current task, this activity included, and
                // the store id is passed on as an ExternalLinkCommand.
                if (resultCode == RESULT_OK && data != null) {
                    final String externalLinkStoreId = data.getStringExtra("storeId");
                    // when the new store id is != null
                    if (externalLinkStoreId != null) {
                        Intent systemTabIntent = new Intent(this, SystemTabActivity.class);
                        ExternalLinkCommand externalLinkCommand =
                                new ExternalLinkCommand(externalLinkStoreId);
                        systemTabIntent.putExtra(
                                SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY,
                                externalLinkCommand);
                        systemTabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(systemTabIntent);
                    }
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_COUPON_DETAILS:
                updateShoppingCartBadge();
                return;
        }

        // Request codes not handled above fall through to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also gives the order a type when it has none, preferring pickup, then delivery, then
     * dine-in, so a store that supports pickup and delivery starts in pickup. The label then shows
     * the mode, or for dine-in either the table's display id from the store or a not-seated text.
     * It is hidden when there is no order or no store.
     */
    private void updateTableNo() {
        OrderREST order = getOrder();
        if (order == null || store == null) {
            table.setVisibility(View.GONE);
        } else {
            if (order.getOrderType() == null) {
                if (store.isPickupSupported(this)) {
                    order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
                } else if (store.isDeliverySupported(this)) {
                    order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
                } else {
                    order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
                }
            }

            table.setVisibility(View.VISIBLE);
            if (getOrder().getOrderType() == OrderREST.ORDER_TYPE.DELIVERY) {
                table.setText(getResources().getString(R.string.delivery));
            }
            else if (getOrder().getOrderType() == OrderREST.ORDER_TYPE.PICKUP) {
                table.setText(getResources().getString(R.string.pick_up));
            }
            else {
                if (getOrder().getTableNo() == null) {
                    table.setText(getString(R.string.dine_in_not_seated));
                } else {
                    // The stored table number is turned into the id the store displays before
                    // formatting.
                    table.setText(getResources().getString(R.string.table, store.findTableDisplayId(getOrder().getTableNo())));
                }
            }
        }
    }

    /**
     * Required by the fragment listener interfaces; this activity does nothing on either event.
     */
    @Override
    public void onFragmentCreated(SystemBaseTabFragment fragment) {
    }

    @Override
    public void onFragmentSelected(SystemBaseTabFragment fragment) {
    }

    /**
     * Reads the singleton's current order on each call rather than caching it.
     */
    @Override
    public OrderREST getOrder() {
        return SnappySingleton.getOrder();
    }

    /**
     * Simple items are rejected with a toast when sold out or outside their schedule. Items that
     * need configuration skip the animation in those states and go straight to addMenuItemToOrder,
     * leaving the result to OrderUtils. In all other cases the order changes only in
     * onAnimationEnd, so nothing is added until the fly-to-cart animation finishes.
     */
    @Override
    public void onAddMenuItem(MenuItem menuItem, View selectItemView, boolean newMultiItemPurchase) {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        if (store == null) {
            return;
        }
        final View actualShoppingCartBtn = shoppingCartBtn;
        if (!OrderUtils.itemNeedConfiguration(store, menuItem)) {
            if (menuItem.outOfStock) {
                Toast.makeText(this, getString(R.string.sold_out_error), Toast.LENGTH_SHORT).show();
                return;
            }
            if (OrderUtils.itemScheduleUnavailable(menuItem, store, order.getOrderType())) {
                Toast.makeText(this, getString(R.string.item_unavailable_error), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (menuItem.outOfStock || OrderUtils.itemScheduleUnavailable(menuItem, store, order.getOrderType())) {
                addMenuItemToOrder(order, menuItem, newMultiItemPurchase);
                return;
            }
        }

        ToShoppingCartAnimation animation = new ToShoppingCartAnimation();
        animation.attachActivity(this)
                .setTargetView(selectItemView)
                .setDestView(actualShoppingCartBtn)
                .setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        addMenuItemToOrder(order, menuItem, newMultiItemPurchase);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .startAnimation();
    }


    /**
     * OrderUtils reports back through three callbacks. A successful add refreshes the view and
     * badge. A needs-configuration answer opens the configuration screen with a new OrderItem, and
     * onActivityResult adds its result. An error shows its message.
     */
    private void addMenuItemToOrder(OrderREST order, MenuItem menuItem, boolean newMultiItemPurchase) {
        OrderUtils.addMenuItemToOrder(this, store, order, menuItem, newMultiItemPurchase, new OrderUtils.AddOrderItemCallback() {
            @Override
            public void onItemAdded(boolean added) {
                if (added) {
                    if (currentContent != null) {
                        currentContent.onRefresh();
                    }
                    updateShoppingCartBadge();
                }
            }

            @Override
            public void onItemNeedsConfiguration() {
                OrderItem orderItem = new OrderItem(menuItem, 0);
                Intent intent = OrderItemConfigurationActivity.getCreateIntent(
                        StoreMenuActivity.this, orderItem, false, null, order.getOrderType(), true,
                        menuItem.description, menuItem.getSchedule()
                );
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(StoreMenuActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the item code is passed. onActivityResult refreshes the view and badge when the detail
     * screen returns.
     */
    @Override
    public void onMenuItemDetail(MenuItem menuItem, View me) {
        Intent intent = new Intent(this, StoreMenuDetailActivity.class);
        intent.putExtra("menuItemId", menuItem.code);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_MENU_ITEM_DETAIL);
    }

    /**
     * Mirrors onAddMenuItem. Simple items, and configurable items with only one copy in the new
     * sub-order, are removed by deleteLastItem after the from-cart animation ends. When several
     * configured copies exist, the user picks one in DeleteOrderItemActivity and the result
     * refreshes through onActivityResult. A successful delete calls the full onRefresh, which also
     * updates the badge.
     */
    @Override
    public void onRemoveMenuItem(MenuItem menuItem, View selectItem) {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }
        if (store == null) {
            return;
        }

        final View actualShoppingCartBtn = shoppingCartBtn;
        // The animation starts from the cart button, so without it nothing is removed.
        if (actualShoppingCartBtn == null) {
            return;
        }

        if (!OrderUtils.itemNeedConfiguration(store, menuItem)) {
            // Simple. Do not need configuration.
        } else {
            if (!order.hasMultipleItemsInNewSubOrder(menuItem)) {
                // Single such item in the new sub-order, remove it directly.
            } else {
                // Let the user pick which configured item to delete
                Intent intent = new Intent(this, DeleteOrderItemActivity.class);
                intent.putExtra("menuItemCode", menuItem.code);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM);
                return;
            }
        }

        FromShoppingCartAnimation animation = new FromShoppingCartAnimation();
        animation.attachActivity(this)
                .setTargetView(selectItem)
                .setOriginView(actualShoppingCartBtn)
                .setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        if (order.deleteLastItem(menuItem)) {
                            onRefresh();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .startAnimation();
    }

    /**
     * Fills the category spinner with the loaded names and sends spinner choices to the current
     * MenuView; with no spinner it does nothing. The view is read when an item is selected, so
     * after a rebuild the new MenuView receives the choice.
     */
    @Override
    public void onMenuLoaded(List<String> categories) {
        if (categorySpinner != null) {
            categorySpinner.setAdapter(new CategorySpinnerAdapter(this, categories));
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    MenuView menuView = currentContent;
                    if (menuView != null) {
                        menuView.selectCategory(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Keeps the spinner in step when the category changes inside the MenuView. The position check
     * skips re-selecting the current entry; a different one fires the spinner listener, which
     * calls selectCategory on the view with that same position.
     */
    @Override
    public void onCategorySelected(int position) {
        if (categorySpinner != null && position != categorySpinner.getSelectedItemPosition()) {
            categorySpinner.setSelection(position);
        }
    }

    /**
     * Category names are trimmed before they are added. The closed spinner always shows the
     * select-category prompt, whatever is chosen, while dropdown rows use the inherited views
     * built from spinner_item.
     */
    private static class CategorySpinnerAdapter extends ArrayAdapter<String> {
        CategorySpinnerAdapter(Context context, List<String> categories) {
            super(context, R.layout.spinner_item);
            for (String category : categories) {
                add(category.trim());
            }
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reuses a recycled view when one is given, and otherwise inflates spinner_preview.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_preview, parent, false);
            }

            if (convertView instanceof TextView) {
                TextView tv = (TextView) convertView;
                tv.setText(R.string.select_category);
            }

            return convertView;
        }
    }

    /**
     * Names each language in that language, with the first character uppercased: code "fr" gives
     * "français", shown as "Français". Entries keep the order of the store's language array, which
     * initView and onLanguageSelected rely on to map positions to codes. Unlike the category
     * adapter, the closed spinner shows the selected name.
     */
    private static class LanguageSpinnerAdapter extends ArrayAdapter<String> {
        LanguageSpinnerAdapter(Context context, StoreLanguage[] languagesList) {
            super(context, R.layout.spinner_item);
            for (StoreLanguage language : languagesList) {
                Locale locale = new Locale(language.code);
                String languageName = locale.getDisplayName(locale);
                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
                add(languageName);
            }
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_preview, parent, false);
            }

            if (convertView instanceof TextView) {
                TextView tv = (TextView) convertView;
                tv.setText(getItem(position));
            }

            return convertView;
        }
    }
}
