/*
 * Shows one store's home screen. It reads a store id from the launching intent and loads the store
 * through SnappySingleton, then shows or hides each section (ordering bar, dining modes,
 * reservations, lineup, feedback, service calls, social links) from the store's feature flags.
 * After the store's menus load, initView fills the static store details and runs any pending
 * action from the intent, and onRefresh re-pulls per-user data such as lineup, reservations,
 * service status and the cart badge. Actions that need a signed-in user first open
 * SpeedLoginActivity and resume in onActivityResult through matching request codes. The shared
 * order from SnappySingleton carries the order type and table number that the menu, service-call
 * and QR flows read and write.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.internal.Utility;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.SnappyContext;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.client.main.activity.lineup.LineupActivity;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryDetailActivity;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemOptionDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemableItemsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RewardsActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.PunchCardTitledView;
import io.dalvimex.snappy.client.main.view.RedeemableItemTitledView;
import io.dalvimex.snappy.client.main.view.ReservationListView;
import io.dalvimex.snappy.client.main.view.StoreDiningModeView;
import io.dalvimex.snappy.client.main.view.StoreNewsListView;
import io.dalvimex.snappy.client.main.view.TitledView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.PendingMenuItem;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.TableCategorySetting;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.GridSpacingItemDecoration;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.LocationUtil;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the delegate of the three titled views (order history, redeemable items, punch
 * cards), so their "view all" and content taps come back through onViewAll and onContent.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class StoreHomeActivity extends SnappyActivity implements TitledView.TitledViewDelegate {

  /**
   * Extra keys written by getCreateIntent. onCreate reads the store id, and initView reads the
   * pending action and its menu item data.
   */
  private static final String INTENT_ARG_STORE_ID = "storeId";
  private static final String INTENT_ARG_PENDING_ACTION = "pendingAction";
  private static final String INTENT_ARG_PENDING_ACTION_DATA = "pendingActionData";

  public static final String INTENT_RESULT_ORDER = "order";

  private NestedScrollView nestedScrollView;

  private SwipeRefreshLayout refresh;
  private ImageView storeImage;
  private View storeInfoSection;
  private TextView storeName;
  private TextView ratingNumber;
  private RatingBar storeRating;
  private LinearLayout storeLocationSection;
  private TextView storeAddress;
  private TextView storeOpenHour;
  private TextView storeStatus;
  private TextView storePhone;
  private TextView storeDistance;
  private TextView callBtn;
  private Button feedbackButton;
  private StoreDiningModeView diningModeView;
  private ReservationListView reservationListView;
  private OrderHistoryTitledView orderHistoryTitledView;
  private PunchCardTitledView punchCardTitledView;
  private RedeemableItemTitledView redeemableItemTitledView;
  /**
   * Set once in the onCreate store callback and null if loading failed. onRefresh, onShare,
   * doShare, goToMenu and updateLineupContainer all return early while it is null.
   */
  StoreREST store;
  /**
   * Store id from the launch intent. onCreate throws if it is missing, so it is non-null for the
   * rest of the lifecycle. onQRScanned compares scanned store codes against it.
   */
  protected String storeId;
  private StoreNewsListView newsListView;

  private View serviceContainer;
  private Button serviceBtn;

  private View feedbackContainer;

  private View lineupContainer;
  private View lineSizeContainer;
  private TextView lineupLabel;
  private View lineupDetail;
  /**
   * First lineup entry from the last updateLineupContainer call. The lineup card's click handler
   * opens LineupDetailActivity only once this is set.
   */
  private LineupResultREST lineupREST;

  private View bottomBar;
  private TextView shoppingCartBadge;

  private RecyclerView socialMediaContainer;
  private SocialMediaAdapter socialMediaAdapter;

  /**
   * Builds the launch intent. The enum is both Serializable and Parcelable, so the cast selects
   * the Parcelable overload of putExtra. initView reads the action back with getParcelableExtra,
   * so both sides must agree. Either extra may be null.
   */
  public static Intent getCreateIntent(Context context, String storeId, PENDING_ACTION pendingAction, PendingMenuItem pendingMenuItem) {
    Intent intent = new Intent(context, StoreHomeActivity.class);
    intent.putExtra(INTENT_ARG_STORE_ID, storeId);
    intent.putExtra(INTENT_ARG_PENDING_ACTION, (Parcelable) pendingAction);
    intent.putExtra(INTENT_ARG_PENDING_ACTION_DATA, pendingMenuItem);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_store_home);

    // On Lollipop and later the content is laid out under a translucent status bar. The toolbar
    // gets a top margin equal to the status bar height so it stays below the bar. The collapsing
    // header is sized to 0.618 of the screen width: a 1080 px wide screen gives (int) 667.44 = 667
    // px.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window w = getWindow();
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      w.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_dark_black));

      Toolbar toolbar = findViewById(R.id.tool_bar);
      toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_black));
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
      params.setMargins(params.leftMargin, UIUtils.getStatusBarHeight(this), params.rightMargin, params.bottomMargin);

      View collapsingToolBar = findViewById(R.id.collapsing_tool_bar);
      ViewGroup.LayoutParams collapsingToolBarParams = collapsingToolBar.getLayoutParams();

      DisplayMetrics metric = UIUtils.getScreenSize(this);
      collapsingToolBarParams.height = (int) (metric.widthPixels * 0.618);
    }
    // The layout's own toolbar and back button are used, so the support action bar is hidden.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    String storeId = getIntent().getStringExtra(INTENT_ARG_STORE_ID);

    // A missing store id is fatal here, before any listener or network call is set up.
    if (storeId == null) {
      throw new RuntimeException("Store Id cannot be null");
    }

    this.storeId = storeId;

    findViewById(R.id.action_bar_store_home_back).setOnClickListener(v -> onBackPressed());

    ImageButton shoppingCartButton = (ImageButton) findViewById(R.id.store_home_shopping_cart_button);
    shoppingCartButton.setOnClickListener(v -> onShoppingCart());

    shoppingCartBadge = (TextView) findViewById(R.id.store_home_cart_badge);

    bottomBar = findViewById(R.id.store_home_bottom_bar);
    Button orderForMeButton = (Button) findViewById(R.id.store_home_menu_button);
    // onMenu(null) goes through order-type selection before any menu screen opens.
    orderForMeButton.setOnClickListener(v -> onMenu(null));

    findViewById(R.id.store_home_user_icon).setOnClickListener(v -> startActivity(new Intent(StoreHomeActivity.this, UserProfileActivity.class)));

    findViewById(R.id.store_home_share_icon).setOnClickListener(v -> onShare());

    refresh = (SwipeRefreshLayout) findViewById(R.id.store_home_refresh);

    storeImage = (ImageView) findViewById(R.id.store_home_header_image);

    storeInfoSection = findViewById(R.id.home_store_info_section);
    storeName = (TextView) findViewById(R.id.home_store_name);
    ratingNumber = (TextView) findViewById(R.id.rating_number);
    storeRating = (RatingBar) findViewById(R.id.home_store_ratingBar);
    storeLocationSection = (LinearLayout) findViewById(R.id.home_store_location_section);
    storeAddress = (TextView) findViewById(R.id.home_store_address);
    storeDistance = (TextView) findViewById(R.id.home_store_distance);
    storeOpenHour = (TextView) findViewById(R.id.home_store_open_time);
    storeStatus = (TextView) findViewById(R.id.home_store_status);
    storePhone = (TextView) findViewById(R.id.home_store_phone);

    callBtn = (Button) findViewById(R.id.store_home_call);

    diningModeView = (StoreDiningModeView) findViewById(R.id.store_home_dining_mode);
    reservationListView = (ReservationListView) findViewById(R.id.store_home_reservation_list);

    feedbackButton = (Button) findViewById(R.id.store_home_feedback);

    // The titled views report taps to this activity through the delegate. Punch cards and order
    // history also get the store id to load their data.
    redeemableItemTitledView = (RedeemableItemTitledView) findViewById(R.id.store_home_redeemabled_item_titled_view);
    redeemableItemTitledView.setDelegate(this);

    punchCardTitledView = (PunchCardTitledView) findViewById(R.id.store_home_punch_card_titled_view);
    punchCardTitledView.setStoreId(storeId);
    punchCardTitledView.setDelegate(this);

    orderHistoryTitledView = (OrderHistoryTitledView) findViewById(R.id.store_home_order_history_titled_view);
    orderHistoryTitledView.setStoreId(storeId);
    orderHistoryTitledView.setDelegate(this);

    serviceContainer = findViewById(R.id.store_home_service_container);
    serviceBtn = (Button) findViewById(R.id.store_home_service);
    serviceBtn.setOnClickListener(view -> onServiceRequest());

    feedbackContainer = findViewById(R.id.store_home_feedback_container);

    lineupContainer = findViewById(R.id.store_home_lineup_container);
    lineSizeContainer = findViewById(R.id.line_size_container);
    lineupLabel = (TextView) findViewById(R.id.store_home_lineup_label);
    lineupDetail = findViewById(R.id.lineup_detail_container);

    // Social links show in a four-column grid. The spacing decoration is also given 4 columns, so
    // both numbers must change together.
    socialMediaContainer = (RecyclerView) findViewById(R.id.social_media_container);
    socialMediaAdapter = new SocialMediaAdapter(this);
    socialMediaContainer.setAdapter(socialMediaAdapter);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
    socialMediaContainer.setLayoutManager(gridLayoutManager);
    int spacingInPixels = getResources().getDimensionPixelOffset(R.dimen.largePadding);
    socialMediaContainer.addItemDecoration(new GridSpacingItemDecoration(4, spacingInPixels, true));

    // Tapping the lineup card before a lineup has loaded does nothing. Request code 18 returns to
    // onActivityResult, which refreshes on RESULT_OK.
    lineupDetail.setOnClickListener(v -> {
      if (lineupREST != null) {
        Intent i = new Intent(StoreHomeActivity.this, LineupDetailActivity.class);
        i.putExtra("lineupInfo", lineupREST);
        startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL);
      }
    });

    // Editing an existing reservation uses request code 24. onActivityResult refreshes after it
    // whatever the result code, so a cancelled edit still reloads the list.
    reservationListView.setOnCardClickedListener(reservationREST -> {
      Intent i = new Intent(StoreHomeActivity.this, ReservationActivity.class);
      i.putExtra("reservation", reservationREST);
      i.putExtra("storeId", reservationREST.storeId);
      startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_RESERVATION_DETAIL);
    });

    // Tapping the line-size rows starts a lineup through the login gate in onLineup.
    lineSizeContainer.setOnClickListener(v -> onLineup());

    newsListView = (StoreNewsListView) findViewById(R.id.store_home_news_list);
    nestedScrollView = (NestedScrollView) findViewById(R.id.store_home_scrollview);

    Utils.isWhiteLabeledApp(this);

    // the news list is hidden in every build
    newsListView.setVisibility(View.GONE);

    // Pull-to-refresh and onResume both call onRefresh, which returns at once until the store has
    // loaded.
    refresh.setOnRefreshListener(this::onRefresh);

    // The loading indicator stays up until the menus have loaded or the store lookup returns null.
    showLoading();
    SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
      this.store = store;

      // The redeemable-items view gets the store before the null check, so it can receive null.
      redeemableItemTitledView.setStore(store);

      // On failure only a toast is shown. The sections keep their layout defaults and store stays
      // null, which disables onRefresh and the share actions.
      if (store == null) {
        hideLoading();
        Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
      } else {
        // The ordering bar needs both the ordering feature and at least one menu. A null or empty
        // menu array hides it.
        if (store.getFeatures().isOrderingSupported() && store.getMenus() != null && store.getMenus().length > 0) {
          bottomBar.setVisibility(View.VISIBLE);
        } else {
          bottomBar.setVisibility(View.GONE);
        }

        // Dining-mode taps reuse the same entry points as pending actions: set an order type and
        // open the menu, start a reservation, open rewards, or open a fixed menu code taken from
        // string resources for bagels and catering.
        diningModeView.setListener(new StoreDiningModeView.DiningModeViewListener() {
          @Override
          public void onDineIn() {
            OrderREST order = SnappySingleton.getOrder();

            // Dine-in needs a table number. Without an order or table the QR scanner opens with
            // request code 22, and the scan result then sets the table and opens the menu.
            if (order == null || order.getTableNo() == null) {
              scanQR();
            } else {
              setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DINE_IN);
            }
          }

          @Override
          public void onDelivery() {
            setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DELIVERY);
          }

          @Override
          public void onPickup() {
            setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.PICKUP);
          }

          @Override
          public void onReservation() {
            onStoreReservation();
          }

          @Override
          public void onRewards() {
            onStoreRewards();
          }

          @Override
          public void onBagels() {
            onMenu(getString(R.string.bagel_menu_code), null, null);
          }

          @Override
          public void onCatering() {
            onMenu(getString(R.string.catering_menu_code), null, null);
          }
        });

        // Reservations are only hidden here when unsupported. Otherwise the list keeps its layout
        // visibility and onRefresh fills it.
        if (!store.getFeatures().isCpReservationSupported()) {
          reservationListView.setVisibility(View.GONE);
        }
        diningModeView.setStore(store);

        feedbackContainer.setVisibility(store.getFeatures().storeFeedbackSupported ? View.VISIBLE : View.GONE);
        findViewById(R.id.store_home_feedback_divider).setVisibility(store.getFeatures().storeFeedbackSupported ? View.VISIBLE : View.GONE);

        // With lineup supported, updateLineupContainer(null, null) runs before any user lineup is
        // fetched, so it shows the closed label or the live line sizes. onRefresh later replaces
        // this with the signed-in user's own lineup.
        if (!store.getFeatures().isCpLineupSupported()) {
          lineupContainer.setVisibility(View.GONE);
          findViewById(R.id.store_home_lineup_divider).setVisibility(View.GONE);
        } else {
          lineupContainer.setVisibility(View.VISIBLE);
          findViewById(R.id.store_home_lineup_divider).setVisibility(View.VISIBLE);
          updateLineupContainer(null, null);
        }

        // socialMediaLinks is read without a null check, so the store must supply a list, possibly
        // empty. The divider follows the same emptiness test.
        if (!store.socialMediaLinks.isEmpty()) {
          socialMediaContainer.setVisibility(View.VISIBLE);
          socialMediaAdapter.setData(store.socialMediaLinks);
        } else {
          socialMediaContainer.setVisibility(View.GONE);
        }
        findViewById(R.id.store_home_social_media_divider).setVisibility(store.socialMediaLinks.isEmpty() ? View.GONE : View.VISIBLE);

        serviceContainer.setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);
        findViewById(R.id.store_home_service_divider).setVisibility(store.getFeatures().serviceRequestSupported ? View.VISIBLE : View.GONE);
        // Menus load after the sections are configured. The callback ignores its result and
        // returns if isInitialized is false. Otherwise it fills the static details through
        // initView, sets loadedOnce so later resumes refresh, and runs the first onRefresh.
        store.loadMenus(StoreHomeActivity.this, result -> {
          if (!isInitialized) {
            return;
          }

          hideLoading();

          initView(store);
          loadedOnce = true;
          onRefresh();
        }, false);
      }
    });
  }

  /**
   * The receiver is registered in onResume and unregistered in onPause, so the service alert only
   * appears while this screen is in the foreground. Only the Service_Update_Event action is
   * handled. It shows a dismissible dialog and re-queries the service status with forceReload true
   * so the button label follows the server.
   */
  private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null && intent.getAction().equals("Service_Update_Event")) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StoreHomeActivity.this);
        builder.setMessage(R.string.call_for_service_notification_body).setTitle(R.string.call_for_service_notification_title);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        updateServiceButton(true);
      }
    }
  };

  /**
   * False until the first menu load finishes. onResume checks it to skip the refresh on the first
   * resume, which runs before the store is ready.
   */
  private boolean loadedOnce = false;

  /**
   * Dispatches a news card by its type. DISH_NEWS splits actionUrl on "/" and reads tokens 2, 4
   * and 6 as menu id, category code and item id, using as many as exist. A seven-token path
   * a/b/c/d/e/f/g calls onMenu(c, e, g), five tokens give onMenu(c, e, null), three give onMenu(c,
   * null, null), and fewer do nothing.
   */
  private void onNewsAction(StoreNewsREST newsREST) {
    if (newsREST.type == StoreNewsREST.NEWS_ACTION_TYPE.DISH_NEWS) {
      if (newsREST.action != null && !TextUtils.isEmpty(newsREST.action.actionUrl)) {
        String actionUrl = newsREST.action.actionUrl;
        String[] tokens = actionUrl.split("/");
        if (tokens.length >= 7) {
          onMenu(tokens[2], tokens[4], tokens[6]);
        } else if (tokens.length >= 5) {
          onMenu(tokens[2], tokens[4], null);
        } else if (tokens.length >= 3) {
          onMenu(tokens[2], null, null);
        }
      }
    } else if (newsREST.type == StoreNewsREST.NEWS_ACTION_TYPE.SHARE) {
      onShare();
    } else if (newsREST.type == StoreNewsREST.NEWS_ACTION_TYPE.COUPON) {
      onStoreRewards();
    } else if (newsREST.type == StoreNewsREST.NEWS_ACTION_TYPE.EXTERNAL_URL) {
      // An external URL opens through ACTION_VIEW. Any exception, such as no app able to handle
      // the link, is swallowed, so the tap just does nothing.
      if (newsREST.action != null && !TextUtils.isEmpty(newsREST.action.actionUrl)) {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsREST.action.actionUrl));
          startActivity(intent);
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * When the white-label group enables sharing rewards, the share link embeds the user's referral
   * code. A signed-out user is sent to SpeedLoginActivity with request code 54, and
   * onActivityResult calls doShare on success. Otherwise sharing starts at once.
   */
  private void onShare() {
    if (store == null) {
      return;
    }

    StoreGroup whiteLabelGroup = SnappySingleton.getInstance().whiteLabelGroup;
    if (whiteLabelGroup != null && whiteLabelGroup.settings.rewardsSettings.cpSharingRewards) {
      UserREST user = SnappySingleton.getUser();

      if (user == null) {
        Intent i = new Intent(this, SpeedLoginActivity.class);
        startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE);
      } else {
        doShare();
      }
    } else {
      doShare();
    }
  }

  /**
   * Rechecks the store and the user because it is also reached from the login result. With sharing
   * rewards the URL is REFER_ROOT + "/" + myCode + "/?s=" + store id, so code AB12 and store s9
   * give REFER_ROOT/AB12/?s=s9.
   */
  private void doShare() {
    if (store == null) {
      return;
    }

    String sharingUrl;
    String sharingDescription;
    String sharingTitle;
    StoreGroup whiteLabelGroup = SnappySingleton.getInstance().whiteLabelGroup;
    if (whiteLabelGroup != null && whiteLabelGroup.settings.rewardsSettings.cpSharingRewards) {
      UserREST user = SnappySingleton.getUser();

      if (user == null) {
        return;
      } else {
        sharingUrl = AppConstants.REFER_ROOT + "/" + user.myCode + "/?s=" + store.getStoreId();

        // The group's message and title are used when non-empty. TextUtils.isEmpty treats null and
        // "" alike, so both fall back to the string resources, the title with the store name.
        if (!TextUtils.isEmpty(whiteLabelGroup.settings.rewardsSettings.sharingMessage)) {
          sharingDescription = whiteLabelGroup.settings.rewardsSettings.sharingMessage;
        } else {
          sharingDescription = getString(R.string.share_restaurant_description_with_rewards);
        }

        if (!TextUtils.isEmpty(whiteLabelGroup.settings.rewardsSettings.sharingTitle)) {
          sharingTitle = whiteLabelGroup.settings.rewardsSettings.sharingTitle;
        } else {
          sharingTitle = getString(R.string.share_restaurant_title, store.getName());
        }
      }
    } else {
      // compares the build flavor with "bm"
      if (TextUtils.equals("cq", "bm")) {
        sharingUrl = getString(R.string.share_url);
      } else {
        // This link uses storeId from the intent rather than store.getStoreId().
        sharingUrl = AppConstants.SHARE_URL + "/" + storeId;
      }
      sharingDescription = getString(R.string.share_restaurant_description);
      sharingTitle = getString(R.string.share_restaurant_title, store.getName());
    }

    SharingView.ShareObject shareObject = new SharingView.ShareObject(sharingUrl, sharingTitle, sharingDescription, store.getLogoUrl());

    // The custom image and its QR overlay placement apply only when sharing rewards are on and a
    // sharing image is set. Otherwise the share object keeps the store logo passed to its
    // constructor.
    if (whiteLabelGroup != null
        && whiteLabelGroup.settings.rewardsSettings.cpSharingRewards
        && !Utility.isNullOrEmpty(whiteLabelGroup.settings.rewardsSettings.sharingImage)) {
      shareObject.imageUrl = whiteLabelGroup.settings.rewardsSettings.sharingImage;
      shareObject.overlayForWeChat = whiteLabelGroup.settings.rewardsSettings.overlayQRForWeChat;
      shareObject.overlayQRPercent = whiteLabelGroup.settings.rewardsSettings.overlayQRPercent;
      shareObject.overlayXPercent = whiteLabelGroup.settings.rewardsSettings.overlayXPercent;
      shareObject.overlayYPercent = whiteLabelGroup.settings.rewardsSettings.overlayYPercent;
    }

    SharingView.showSharingView(this, shareObject);
  }

  /**
   * Chooses one of three lineup displays: a text label, the user's lineup card, or the line-size
   * rows. A non-null message wins and is shown even before the store loads. Otherwise nothing
   * happens until the store is loaded and supports lineup. A non-empty list shows the card for its
   * first entry. An empty or null list shows the live line sizes when the store is open, or the
   * closed label.
   */
  private void updateLineupContainer(LineupResultREST[] lineupList, @Nullable String message) {
    if (message != null) {
      lineupLabel.setText(message);
      lineupLabel.setVisibility(View.VISIBLE);
      lineupDetail.setVisibility(View.GONE);
      lineSizeContainer.setVisibility(View.GONE);
      return;
    }
    if (store == null) {
      return;
    }

    if (!store.getFeatures().isCpLineupSupported()) {
      return;
    }

    if (lineupList != null && lineupList.length != 0) { // there is a lineup
      lineupLabel.setVisibility(View.GONE);
      lineSizeContainer.setVisibility(View.GONE);
      lineupDetail.setVisibility(View.VISIBLE);

      ((TextView) findViewById(R.id.lineup_card_store_label)).setText(store.getName());
      LineupResultREST lineupREST = lineupList[0];
      // Kept for the card's click handler, which passes it to LineupDetailActivity.
      this.lineupREST = lineupREST;

      ((TextView) findViewById(R.id.lineup_card_code)).setText(lineupREST.code);
      TextView labelView = (TextView) findViewById(R.id.lineup_card_position);
      // Position 1 shows the first-in-line text. Any other position shows position minus one, so
      // position 4 displays 3.
      if (lineupREST.position == 1) {
        labelView.setText(R.string.first_in_line);
      } else {
        labelView.setText(Integer.toString(lineupREST.position - 1));
      }

    } else { // no lineup
      if (store.isOpen()) {
        // The live line size is fetched only for open stores. Null info or a size of zero or less
        // shows the seating-available label.
        SnappyRESTClient.getStoreDynamicInfo(this, store.getStoreId(), storeDynamicInfo -> {
          if (storeDynamicInfo == null || storeDynamicInfo.lineSize <= 0) {
            lineupLabel.setText(R.string.seating_available);
            lineupLabel.setVisibility(View.VISIBLE);
            lineSizeContainer.setVisibility(View.GONE);
            lineupDetail.setVisibility(View.GONE);

          } else {
            // canLineup decides between showing the queue sizes and the not-in-vicinity label,
            // which includes the store's lineupDistance setting.
            if (store.canLineup()) {
              lineSizeContainer.setVisibility(View.VISIBLE);
              lineupLabel.setVisibility(View.GONE);
              lineupDetail.setVisibility(View.GONE);

              // Without table categories, one row shows the total lineSize. With categories, up to
              // three rows show each category's count from tableLineup, keyed by its code, with
              // "0" for a missing key. A store with four categories shows only the first three,
              // and rows beyond the category count are left untouched.
              if (store.getTableCategorySetting() == null) {
                TextView lineupSizeLabelView = (TextView) findViewById(R.id.lineup_size1_label);
                TextView lineupSizeView = (TextView) findViewById(R.id.lineup_size1);

                lineupSizeLabelView.setText(R.string.parties_ahead);
                lineupSizeView.setText(Integer.toString(storeDynamicInfo.lineSize));

              } else {
                for (int i = 0; i < store.getTableCategorySetting().length && i < 3; ++i) {
                  TableCategorySetting tableCategorySetting = store.getTableCategorySetting()[i];
                  Integer lineupSize = storeDynamicInfo.tableLineup.get(tableCategorySetting.code);
                  if (i == 0) {
                    TextView lineupSizeLabelView = (TextView) findViewById(R.id.lineup_size1_label);
                    TextView lineupSizeView = (TextView) findViewById(R.id.lineup_size1);

                    lineupSizeLabelView.setText(tableCategorySetting.getDisplayString());
                    lineupSizeView.setText(lineupSize != null ? lineupSize.toString() : "0");
                  } else if (i == 1) {
                    TextView lineupSizeLabelView = (TextView) findViewById(R.id.lineup_size2_label);
                    TextView lineupSizeView = (TextView) findViewById(R.id.lineup_size2);

                    lineupSizeLabelView.setText(tableCategorySetting.getDisplayString());
                    lineupSizeView.setText(lineupSize != null ? lineupSize.toString() : "0");
                  } else {
                    TextView lineupSizeLabelView = (TextView) findViewById(R.id.lineup_size3_label);
                    TextView lineupSizeView = (TextView) findViewById(R.id.lineup_size3);

                    lineupSizeLabelView.setText(tableCategorySetting.getDisplayString());
                    lineupSizeView.setText(lineupSize != null ? lineupSize.toString() : "0");
                  }
                }
              }
            } else {
              lineupLabel.setText(getString(R.string.not_in_vicinity, store.getPartySettings().lineupDistance));
              lineupLabel.setVisibility(View.VISIBLE);
              lineSizeContainer.setVisibility(View.GONE);
              lineupDetail.setVisibility(View.GONE);
            }
          }

        }, error -> {
          // A failed fetch replaces all lineup views with the server-error label.
          lineupLabel.setText(R.string.error_contacting_server);
          lineupLabel.setVisibility(View.VISIBLE);
          lineSizeContainer.setVisibility(View.GONE);
          lineupDetail.setVisibility(View.GONE);
        });
      } else {
        lineupLabel.setText(getResources().getString(R.string.store_closed));
        lineupLabel.setVisibility(View.VISIBLE);
        lineSizeContainer.setVisibility(View.GONE);
        lineupDetail.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Refreshes only after the first full load, because the first onResume comes before the async
   * store and menu load, which does the first refresh itself.
   */
  @Override
  public void onResume() {
    super.onResume();

    IntentFilter filter = new IntentFilter();
    filter.addAction("Service_Update_Event");
    LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, filter);

    if (isInitialized && loadedOnce) {
      onRefresh();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
  }

  /**
   * Service calls need a signed-in user, so signed-out users go to SpeedLoginActivity with request
   * code 39.
   */
  private void onServiceRequest() {
    UserREST user = SnappySingleton.getUser();

    if (user == null) {
      Intent i = new Intent(this, SpeedLoginActivity.class);
      startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE);
    } else {
      doCallForService();
    }
  }

  /**
   * Works as a toggle. It asks the context for the current service status without forcing a
   * reload, then cancels an open request or starts a new one. Without a table number the user is
   * offered the QR scanner with request code 22, whose result sets the table and opens the menu
   * rather than placing the call.
   */
  private void doCallForService() {
    SnappyContext context = SnappySingleton.getSnappyContext();
    if (context == null) {
      return;
    }

    OrderREST order = SnappySingleton.getOrder();
    if (order == null) {
      return;
    }

    context.checkServiceStatus(this, false, serviceRequested -> {
      // Compared against Boolean.TRUE, so a null status counts as no open request.
      if (serviceRequested == Boolean.TRUE) {
        // The button is disabled during the network call to block repeated taps, and both
        // callbacks re-enable it.
        serviceBtn.setEnabled(false);
        context.cancelService(StoreHomeActivity.this, t -> {
          serviceBtn.setEnabled(true);
          Toast.makeText(this, R.string.cancel_call_for_service_success, Toast.LENGTH_SHORT).show();
          // After a cancel or a call, the label is re-read from the context's status without
          // forcing a reload.
          updateServiceButton(false);
        }, error -> {
          serviceBtn.setEnabled(true);
          UIUtils.showToastError(StoreHomeActivity.this, error, R.string.error_call_for_service);
        });
      } else {
        if (order.getTableNo() == null) {
          UIUtils.showConfirmation(this,
              getString(R.string.call_for_service_title),
              getString(R.string.error_call_for_service_no_table),
              getString(R.string.scan),
              (dialog, which) -> {
                dialog.dismiss();
                Intent i = new Intent(StoreHomeActivity.this, ScanStoreQRCodeActivity.class);
                startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
              },
              getString(R.string.cancel),
              (dialog, which) -> dialog.dismiss());

        } else {
          UIUtils.showConfirmation(this,
              getString(R.string.call_for_service_title),
              getString(R.string.call_for_service_message),
              getString(R.string.yes),
              (dialog, which) -> {
                dialog.dismiss();
                doActualServiceCall();
              },
              getString(R.string.cancel),
              (dialog, which) -> dialog.dismiss());
        }
      }
    });
  }

  /**
   * Runs after the confirmation dialog, so it re-reads the context, order and table number. If any
   * of them is missing it returns without a message.
   */
  private void doActualServiceCall() {
    SnappyContext context = SnappySingleton.getSnappyContext();
    if (context == null) {
      return;
    }

    OrderREST order = SnappySingleton.getOrder();
    if (order == null) {
      return;
    }

    String tableNo = order.getTableNo();
    if (tableNo == null) {
      return;
    }

    serviceBtn.setEnabled(false);
    context.callForService(StoreHomeActivity.this, tableNo, t -> {
      serviceBtn.setEnabled(true);
      Toast.makeText(this, R.string.call_for_service_success, Toast.LENGTH_SHORT).show();
      updateServiceButton(false);
    }, error -> {
      serviceBtn.setEnabled(true);
      UIUtils.showToastError(StoreHomeActivity.this, error, R.string.error_call_for_service);
    });
  }

  /**
   * Sets the button label from the context's service status: cancel text when a request is open,
   * call text otherwise, including a null status. forceReload is passed straight to
   * checkServiceStatus.
   */
  protected void updateServiceButton(boolean forceReload) {
    if (!isInitialized) {
      return;
    }

    SnappyContext context = SnappySingleton.getSnappyContext();
    if (context == null) {
      return;
    }

    context.checkServiceStatus(this, forceReload, t -> {
      if (t == Boolean.TRUE) {
        serviceBtn.setText(R.string.cancel_call_for_service);
      } else {
        serviceBtn.setText(R.string.call_for_service_button);
      }
    });
  }

  /**
   * Holds the number while the CALL_PHONE permission prompt is up, so onRequestPermissionsResult
   * can retry the call.
   */
  private String phoneNumber;

  /**
   * Request code 17 here belongs to the permission callback, which is separate from activity
   * results, where 17 is the lineup screen. The call is retried only when the first result is a
   * grant; a denial or an empty result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 17: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          onCallStore(phoneNumber);
        }
      }
    }
  }

  /**
   * Opens the cart with request code 35. onActivityResult handles a store switch, a refresh or a
   * menu request coming back from it.
   */
  private void onShoppingCart() {
    ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
  }

  /**
   * Without CALL_PHONE it saves the number and requests the permission, and the grant callback
   * calls back in with the saved number. With the permission it dials through ACTION_CALL, and an
   * empty number does nothing.
   */
  public void onCallStore(String phoneNumber) {
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      this.phoneNumber = phoneNumber;
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.CALL_PHONE},
          17);
    } else {
      if (TextUtils.isEmpty(phoneNumber)) {
        return;
      }
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      startActivity(intent);
    }
  }

  /**
   * Each request code maps to the screen that launched it. Most branches act only on RESULT_OK,
   * and codes not listed go to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // The order history list (48) and order detail (47) both refresh the badge and open the cart
      // on success.
      case AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_LIST:
        if (resultCode == Activity.RESULT_OK) {
          updateShoppingCartBadge();
          onShoppingCart();
        }
        break;
      case AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL:
        if (resultCode == Activity.RESULT_OK) {
          updateShoppingCartBadge();
          onShoppingCart();
        }
        break;
      case AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE: {
        // result codes 6, 7 and 8 ask to open the menu
        if (resultCode == ChooseDiningModeActivity.RESULT_SUBMIT || resultCode == ChooseDiningModeActivity.RESULT_SUBMIT_NOW
            || resultCode == ChooseDiningModeActivity.RESULT_TYPE_CHANGED) {
          // data is read without a null check, so ChooseDiningModeActivity must return an intent
          // with these extras. The superclass also receives this result.
          goToMenu(data.getStringExtra("menuId"), data.getStringExtra("menuCategoryId"),
              data.getStringExtra("menuItemId"));
        }
        super.onActivityResult(requestCode, resultCode, data);
        break;
      } case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE: {
        // The QR result is split on "/". "S1/12" gives store S1 and table 12. A single token "S1"
        // gives store S1 with no table. Three or more tokens use the first as the store, with no
        // table. onQRScanned rejects codes for any other store.
        if (resultCode == Activity.RESULT_OK && data != null) {
          String qrCodeUrl = data.getStringExtra("qrCodeUrl");

          boolean errorCode = true;
          String[] tokens = qrCodeUrl.split("/");
          if (tokens.length >= 1) {
            String storeCode = tokens[0];

            if (tokens.length == 2) {
              try {
                onQRScanned(storeCode, tokens[1]);
                errorCode = false;
              } catch (NumberFormatException ignored) {}
            } else {
              onQRScanned(storeCode, null);
              errorCode = false;
            }
          }

          if (errorCode) {
            Toast.makeText(this, R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
          }
        }

        break;
      } case AppConstants.INTENT_REQUEST_CODE_RESERVATION: {
        if (resultCode == Activity.RESULT_OK) {
          Toast.makeText(this, R.string.create_reservation_success, Toast.LENGTH_SHORT).show();
          onRefresh();
        }

        break;
      } case AppConstants.INTENT_REQUEST_CODE_RESERVATION_DETAIL: {
        if (resultCode == Activity.RESULT_OK) {
          Toast.makeText(this, R.string.update_reservation_success, Toast.LENGTH_SHORT).show();
        }
        onRefresh();
        break;
      } case AppConstants.INTENT_REQUEST_CODE_MENU_SEARCH: {
        if (resultCode == Activity.RESULT_OK && data != null) {
          String menuItemCode = data.getStringExtra("menuItemCode");
          if (menuItemCode != null) {
            onMenu(menuItemCode);
          }
        }
        break;
      } case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION: {
        // Adds a returned order item to the shared order when both exist. The badge is not updated
        // here; the next refresh updates it.
        if (resultCode == Activity.RESULT_OK) {
          OrderItem orderItem = data.getParcelableExtra("orderItem");
          OrderREST order = SnappySingleton.getOrder();
          if (order != null && orderItem != null) {
            order.addOrderItem(orderItem);
          }
        }
        break;
      } case AppConstants.INTENT_REQUEST_CODE_LINEUP: {
        // lineupNeeded false means a table is free, so a toast says so. A missing intent or
        // lineupNeeded true shows nothing. Both cases refresh the lineup card.
        if (resultCode == Activity.RESULT_OK) {
          if (data == null || data.getBooleanExtra("lineupNeeded", false)) {
          } else {
            Toast.makeText(this, R.string.seating_available_for_size, Toast.LENGTH_SHORT).show();
          }
          onRefresh();
        }
        break;
      } case AppConstants.INTENT_REQUEST_CODE_STORE_FEEDBACK: {
        if (resultCode == Activity.RESULT_OK) {
          Toast.makeText(this, R.string.feedback_thankyou, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM:
        if (resultCode == Activity.RESULT_OK) {
          updateShoppingCartBadge();
        }
        break;
      // A cart result naming a store id restarts SystemTabActivity in a cleared task, with an
      // external-link command for that store, and finishes this screen. Without an id the page
      // refreshes. Result code 4 with showMenu set opens the menu.
      case AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART:
        if (resultCode == Activity.RESULT_OK && data != null) {
          String storeId = data.getStringExtra("storeId");
          if (storeId != null) {
            Intent intent = new Intent(this, SystemTabActivity.class);
            ExternalLinkCommand command = new ExternalLinkCommand(storeId);
            intent.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, command);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
          } else {
            onRefresh();
          }
        } else if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE) {
          if (data != null && data.getBooleanExtra("showMenu", false)) {
            onMenu(null);
          }
        }
        break;
      case AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL: {
        if (resultCode == Activity.RESULT_OK) {
          onRefresh();
        }
        break;
      }
      // Login results resume the action that needed sign-in: 31 reservation, 33 lineup, 39 service
      // call, 54 share.
      case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE: {
        if (resultCode == Activity.RESULT_OK) {
          doCallForService();
        }
        break;
      }
      case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION: {
        if (resultCode == Activity.RESULT_OK) {
          doReservation();
        }
        break;
      }
      case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP: {
        if (resultCode == Activity.RESULT_OK) {
          doLineup();
        }
        break;
      }
      case AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE: {
        if (resultCode == Activity.RESULT_OK) {
          doShare();
        }
        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * Opens the menu at an item id, with no menu or category preselected.
   */
  private void onMenu(String menuItemId) {
    onMenu(null, null, menuItemId);
  }

  /**
   * Makes sure the shared order has an order type before a menu opens. If one is already set it
   * goes straight to goToMenu. Otherwise it counts the supported types. More than one opens
   * ChooseDiningModeActivity (request 40) carrying the target menu, category and item. Exactly one
   * is set on the order, checked in the order delivery, pickup, dine-in. Zero leaves the type
   * unset but still calls goToMenu. Nothing happens while the store is null.
   */
  final void onMenu(String menuId, String menuCategoryCode, String menuItemId) {
    OrderREST order = SnappySingleton.getOrder();

    if (order != null && order.getOrderType() != null) {
      goToMenu(menuId, menuCategoryCode, menuItemId);
    } else {
      if (store != null) {
        // if only one order type is supported, then set it directly
        int typesSupported = 0;

        if (store.isDeliverySupported(this)) {
          typesSupported += 1;
        }
        if (store.isPickupSupported(this)) {
          typesSupported += 1;
        }
        if (store.isDineInSupported(this)) {
          typesSupported += 1;
        }

        if (typesSupported > 1) {
          Intent intent = ChooseDiningModeActivity
              .getCreateIntent(this, false, true, menuId, menuCategoryCode, menuItemId);
          startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE);
          overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
          // With no order the single supported type cannot be stored, yet the menu still opens.
          if (order != null) {
            if (store.isDeliverySupported(this)) {
              order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
            } else if (store.isPickupSupported(this)) {
              order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
            } else if (store.isDineInSupported(this)) {
              order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
            }
          }

          goToMenu(menuId, menuCategoryCode, menuItemId);
        }
      }
    }
  }

  /**
   * Opens the menu screen that matches the store's menu count. With exactly one menu, its own code
   * replaces any menuId argument, so onMenu("X", null, null) on a one-menu store still opens
   * menus[0]. With several menus, MenuSelectionActivity receives the requested menuId, possibly
   * null. A null or empty menu array opens nothing.
   */
  @SuppressWarnings({"SameParameterValue", "ConstantConditions"})
  private void goToMenu(String menuId, String menuCategoryCode, String menuItemCode) {
    if (store == null) {
      return;
    }
    MenuReference[] menus = store.getMenus();
    if (menus != null && menus.length == 1) {
      Intent i = new Intent(this, StoreMenuActivity.class);
      i.putExtra("storeId", storeId);
      i.putExtra("menuId", menus[0].code);
      i.putExtra("menuCategoryId", menuCategoryCode);
      i.putExtra("menuItemId", menuItemCode);
      startActivity(i);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    } else if (menus != null && menus.length > 1) {
      Intent i = new Intent(this, MenuSelectionActivity.class);
      i.putExtra("storeId", storeId);
      i.putExtra("menuId", menuId);
      i.putExtra("menuCategoryId", menuCategoryCode);
      i.putExtra("menuItemId", menuItemCode);
      startActivity(i);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
  }

  /**
   * Lineup needs a signed-in user. After login (request 33) onActivityResult calls doLineup.
   * LineupActivity itself returns with request code 17.
   */
  private void onLineup() {
    UserREST user = SnappySingleton.getUser();

    if (user == null) {
      Intent i = new Intent(this, SpeedLoginActivity.class);
      startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP);
    } else {
      doLineup();
    }
  }

  private void doLineup() {
    Intent i = new Intent(StoreHomeActivity.this, LineupActivity.class);
    i.putExtra("storeId", storeId);
    startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LINEUP);
  }

  /**
   * The same login gate for reservations, with request code 31. A new reservation returns with 23,
   * which shows a toast and refreshes on success.
   */
  final void onStoreReservation() {
    UserREST user = SnappySingleton.getUser();

    if (user == null) {
      Intent i = new Intent(this, SpeedLoginActivity.class);
      startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION);
    } else {
      doReservation();
    }
  }

  private void doReservation() {
    Intent i = new Intent(StoreHomeActivity.this, ReservationActivity.class);
    i.putExtra("storeId", storeId);
    startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_RESERVATION);
  }

  /**
   * Changes the shared order's type, then opens the menu. The change is refused with a toast only
   * when the order already has an id and is dine-in. An order without an id, or of another type,
   * is overwritten. With no order at all, the menu still opens.
   */
  final void setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE orderType) {
    OrderREST order = SnappySingleton.getOrder();
    if (order != null) {
      if (TextUtils.isEmpty(order.getOrderId()) || order.getOrderType() != OrderREST.ORDER_TYPE.DINE_IN) {
          order.setOrderType(orderType);
      } else {
        Toast.makeText(this, R.string.error_change_order_type, Toast.LENGTH_SHORT).show();
        return;
      }
    }

    onMenu(null);
  }

  /**
   * Opens the store QR scanner with request code 22, which onActivityResult parses into a store
   * and a table.
   */
  final void scanQR() {
    Intent i = new Intent(this, ScanStoreQRCodeActivity.class);
    startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
  }

  /**
   * A scan for another store only shows an error. For this store, the table code is set on the
   * shared order when present, then the menu opens. With no order nothing happens.
   */
  private void onQRScanned(String storeId, String tableCode) {
    if (!TextUtils.equals(this.storeId, storeId)) {
      Toast.makeText(this, R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
    } else {
      OrderREST order = SnappySingleton.getOrder();
      if (order != null) {
        if (tableCode != null) {
          order.setTableNumberManually(tableCode);
        }
        onMenu(null);
      }
    }
  }

  /**
   * Re-reads everything that can change while the page is open, and returns until the store is
   * loaded. Each signed-in fetch shows loading, hides it in both callbacks, and skips updates once
   * isInitialized is false.
   */
  public void onRefresh() {
    if (store == null) {
      return;
    }

    refresh.setRefreshing(false);

    hideLoading();

    PreferenceUtils.AddressInfo searchAddress = PreferenceUtils.getSavedSearchAddress(this);
    Location location = LocationUtil.getLocation(this);

    // The distance is hidden when the user has saved a search address or no location is available.
    if (searchAddress != null || location == null) {
      storeDistance.setVisibility(View.GONE);
    } else {
      String distance = store.getDistance(this, location);
      storeDistance.setText(distance);
    }

    // The open state is re-read on each refresh and sets both the label text and its background
    // shape.
    if (store.isOpen()) {
      storeStatus.setText(R.string.store_open);
      storeStatus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_green_corner));
    } else {
      storeStatus.setText(R.string.store_closed);
      storeStatus.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_primary_color_corner));
    }

    UserREST user = SnappySingleton.getUser();

    // Lineup and reservations are per user. Signed-out users get the store-wide lineup display and
    // a null reservation list.
    if (user != null) {
      if (store.getFeatures().isCpLineupSupported()) {
        showLoading();
        SnappyRESTClient.getLineupForUser(this, storeId, lineupREST -> {
          if (!isInitialized) {
            return;
          }
          hideLoading();

          updateLineupContainer(lineupREST, null);
        }, error -> {
          if (!isInitialized) {
            return;
          }
          hideLoading();

          updateLineupContainer(null, getString(R.string.error_get_lineup));
        });
      }

      if (store.getFeatures().isCpReservationSupported()) {
        showLoading();

        SnappyRESTClient.getReservationForUser(StoreHomeActivity.this, storeId, reservations -> {
          if (!isInitialized) {
            return;
          }
          hideLoading();

          reservationListView.setReservations(reservations);
        }, error -> {
          if (!isInitialized) {
            return;
          }
          hideLoading();

          UIUtils.showToastError(StoreHomeActivity.this,
              error, R.string.error_get_reservations);
        });
      }
    } else {
      updateLineupContainer(null, null);
      reservationListView.setReservations(null);
    }

    // The titled views reload their own data. The service label updates only when service requests
    // are supported.
    orderHistoryTitledView.refreshView();
    redeemableItemTitledView.refreshView();
    punchCardTitledView.refreshView();

    if (store.getFeatures().serviceRequestSupported) {
      updateServiceButton(false);
    }

    updateShoppingCartBadge();

    // News refreshes only while the list is visible, and needsRefresh decides from the current
    // scroll offset.
    if (newsListView.getVisibility() == View.VISIBLE) {
      newsListView.onRefresh(newsListView.needsRefresh(nestedScrollView.getScrollY()));
    }
  }

  /**
   * Fills the header and info section from the loaded store and wires the call, map and feedback
   * buttons. It then runs the intent's pending action, which is only reached after the menus are
   * available.
   */
  private void initView(StoreREST newStore) {

    String storeImage = newStore.getStoreImage();

    // A null image URL leaves the header image as the layout defines it.
    if (storeImage != null) {
      ImageLoader.loadImage(this, this.storeImage, storeImage, R.drawable.rewards_card_bg);
    }

    storeName.setText(newStore.getName());

    // White-labeled apps hide the rating bar, but the numeric rating text is still set.
    if (Utils.isWhiteLabeledApp(this)) {
      storeRating.setVisibility(View.GONE);
    } else {
      storeRating.setVisibility(View.VISIBLE);
      storeRating.setRating(newStore.getUserRating());
    }
    ratingNumber.setText(Float.toString(newStore.getUserRating()));
    storeAddress.setText(newStore.getAddress());

    // The map opens only when the store has GPS coordinates; otherwise the tap does nothing.
    storeLocationSection.setOnClickListener(v -> {
      if (newStore.getGPSCoordinate() != null) {
        UIUtils.showMap(this, newStore.getGPSCoordinate(), newStore.getAddress());
      }
    });
    storeOpenHour.setText(newStore.getOpenHours(this));
    storePhone.setText(newStore.getPhoneNumber());
    // Calling asks for confirmation first, then goes through onCallStore and its permission flow.
    callBtn.setOnClickListener(view -> {
      new AlertDialog.Builder(StoreHomeActivity.this)
          .setTitle(R.string.call_store_title)
          .setMessage(getString(R.string.call_store_body, newStore.getPhoneNumber()))
          .setCancelable(true)
          .setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.cancel();
          })
          .setPositiveButton(R.string.yes, (dialog, which) -> {
            onCallStore(newStore.getPhoneNumber());
          }).show();

    });

    storeInfoSection.setVisibility(View.VISIBLE);

    // Feedback uses request code 50, and a successful return shows a thank-you toast.
    feedbackButton.setOnClickListener(view -> {
      Intent i = new Intent(StoreHomeActivity.this, StoreFeedbackActivity.class);
      i.putExtra("storeId", newStore.getStoreId());
      startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_STORE_FEEDBACK);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    });

    // Pending actions map onto the same handlers as the on-screen buttons. OPEN_MENU_ITEM also
    // needs the PendingMenuItem extra and does nothing without it. Constants with no branch here
    // are ignored.
    PENDING_ACTION pendingAction = getIntent().getParcelableExtra(INTENT_ARG_PENDING_ACTION);
    if (pendingAction != null) {
      switch (pendingAction) {
        case OPEN_SHOPPING_CART:
          onShoppingCart();
          break;
        case SET_PICKUP:
          setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.PICKUP);
          break;
        case SET_DELIVERY:
          setOrderTypeAndMoveToMenuTab(OrderREST.ORDER_TYPE.DELIVERY);
          break;
        case OPEN_MENU:
          onMenu(null);
          break;
        case OPEN_RESERVATION:
            onStoreReservation();
            break;
        case OPEN_LINEUP:
          onLineup();
          break;
        case OPEN_REWARDS:
          onStoreRewards();
          break;
        case OPEN_MENU_ITEM:
          PendingMenuItem pendingMenuItem = getIntent().getParcelableExtra(
              INTENT_ARG_PENDING_ACTION_DATA);
          if (pendingMenuItem != null) {
            onMenu(pendingMenuItem.menuId, pendingMenuItem.menuCategoryId, pendingMenuItem.menuItemId);
          }
          break;
      }
    }
  }

  /**
   * Shows the order's item count on the cart badge, hides it at zero, and bounces it when the
   * number changes. The previous count is parsed from the badge text, 0 if empty or unparsable.
   * Badge "2" with count 3 sets "3" and bounces, while count 3 again sets "3" with no bounce.
   * Hiding at zero keeps the old text, so 2 → 0 → 2 shows the badge again without a bounce. With
   * no order the badge is left as is.
   */
  private void updateShoppingCartBadge() {
    OrderREST order = SnappySingleton.getOrder();

    if (order == null) {
      return;
    }

    int count = order.getItemCount();

    if (count == 0) {
      shoppingCartBadge.setVisibility(View.GONE);
    } else {
      if (shoppingCartBadge.getVisibility() == View.GONE) {
        shoppingCartBadge.setVisibility(View.VISIBLE);
      }
      String countString = shoppingCartBadge.getText().toString();
      int lastCount = 0;
      if (!TextUtils.isEmpty(countString)) {
        try {
          lastCount = Integer.parseInt(countString);
        } catch (NumberFormatException ignored) {}
      }
      shoppingCartBadge.setText(Integer.toString(count));

      if (lastCount != count) {
        UIUtils.bounceView(shoppingCartBadge, null);
      }
    }
  }

  /**
   * Matches the tapped titled view by reference. Only the order history list returns a result
   * (48), which refreshes the badge and opens the cart.
   */
  @Override
  public void onViewAll(TitledView view) {
    if (view == orderHistoryTitledView) {
      Intent intent = new Intent(this, OrderHistoryActivity.class);
      intent.putExtra("storeId", storeId);
      startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_LIST);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    } else if (view == redeemableItemTitledView) {
      Intent intent = new Intent(this, RedeemableItemsActivity.class);
      intent.putExtra("storeId", storeId);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    } else if (view == punchCardTitledView) {
      Intent intent = new Intent(this, PunchCardsActivity.class);
      intent.putExtra("storeId", storeId);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
  }

  /**
   * Opens the item shown in a titled view. An UNPAID latest order goes to the cart instead of its
   * details, and other orders open details with request 47.
   */
  @Override
  public void onContent(TitledView view) {
    if (view == orderHistoryTitledView) {
      OrderHistoryREST orderHistoryREST = orderHistoryTitledView.getData();
      if (orderHistoryREST != null) {
        if ("UNPAID".equals(orderHistoryREST.orderStatus)) {
          onShoppingCart();
        } else {
          Intent intent = new Intent(this, OrderHistoryDetailActivity.class);
          intent.putExtra("orderId", orderHistoryREST.orderId);
          intent.putExtra("displayId", orderHistoryREST.displayId);
          intent.putExtra("storeImage", orderHistoryREST.storeImage);
          startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL);
          overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
      }
    } else if (view == redeemableItemTitledView) {
      StoreRewardOption rewardOption = redeemableItemTitledView.getData();
      if (rewardOption != null) {
        showLoading();
        // The rewards profile is fetched first so the details screen receives it. On a null
        // profile or an error the details still open with null, so the tap always navigates.
        SnappyRESTClient.getCustomerRewardsProfileForStore(this, storeId, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
          @Override
          public void onSuccess(CustomerStoreRewardsREST customerStoreRewardsREST,
                                Header[] headers, int statusCode) {
            hideLoading();
            Intent intent;
            if (customerStoreRewardsREST != null) {
              intent = RedeemOptionDetailsActivity.getCreateIntent(
                  StoreHomeActivity.this, rewardOption, customerStoreRewardsREST, false);
            } else {
              intent = RedeemOptionDetailsActivity.getCreateIntent(StoreHomeActivity.this, rewardOption, null, false);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
          }

          @Override
          public void onError(ErrorREST error) {
            hideLoading();
            Intent intent = RedeemOptionDetailsActivity.getCreateIntent(StoreHomeActivity.this, rewardOption, null, false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
          }
        });
      }
    } else if (view == punchCardTitledView) {
      StorePunchCardREST data = punchCardTitledView.getData();
      UserREST user = SnappySingleton.getUser();
      // Punch card details need both the card and a signed-in user's id; otherwise the tap is
      // ignored.
      if (data != null && user != null) {
        Intent intent = PunchCardDetailsActivity
            .getCreateIntent(this, data, user.getId(), false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
      }
    }
  }

  /**
   * Finishes directly with the reverse slide, so the toolbar back icon and the system back key
   * behave the same.
   */
  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
  }

  /**
   * Opens a social link with ACTION_VIEW. Empty URLs are ignored and launch failures are
   * swallowed.
   */
  private void onSocialMediaLink(StoreREST.SocialMediaLink link) {
    if (!TextUtils.isEmpty(link.url)) {
      try {
        Uri uri = Uri.parse(link.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      } catch (Exception ignored) {

      }
    }
  }

  /**
   * Keeps its own list of the store's social links. setData clears and refills it, so later
   * changes to the source list do not reach the adapter.
   */
  private class SocialMediaAdapter extends RecyclerView.Adapter<SocialMediaVH> {

    Context context;
    List<StoreREST.SocialMediaLink> links = new ArrayList<>();

    SocialMediaAdapter(Context context) {
      this.context = context;
    }

    @Override
    public SocialMediaVH onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each cell is a plain ImageView created in code rather than inflated from a layout.
      ImageView imageView = new ImageView(StoreHomeActivity.this);
      return new SocialMediaVH(imageView);
    }

    @Override
    public void onBindViewHolder(SocialMediaVH holder, int position) {
      StoreREST.SocialMediaLink link = links.get(position);
      holder.setData(link);
    }

    public void setData(List<StoreREST.SocialMediaLink> links) {
      this.links.clear();
      this.links.addAll(links);
    }

    @Override
    public int getItemCount() {
      return links.size();
    }
  }

  /**
   * The click listener is attached once per holder and reads data at click time, so rebinding the
   * holder to another link redirects the click without a new listener.
   */
  private class SocialMediaVH extends RecyclerView.ViewHolder {
    ImageView view;
    StoreREST.SocialMediaLink data;

    SocialMediaVH(ImageView view) {
      super(view);

      this.view = view;

      view.setOnClickListener(v -> {
        onSocialMediaLink(this.data);
      });
    }

    private void setData(StoreREST.SocialMediaLink data) {
      this.data = data;

      // Type strings are matched exactly and case-sensitively, and other types set no drawable.
      switch (data.type) {
        case "INSTAGRAM":
          view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this,
              R.drawable.instagram_logo));
          break;
        case "YOUTUBE":
          view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this,
              R.drawable.youtube_logo));
          break;
        case "TWITTER":
          view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this,
              R.drawable.twitter_logo));
          break;
        case "FACEBOOK":
          view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this,
              R.drawable.facebook_logo));
          break;
        case "GOOGLE":
          view.setImageDrawable(ContextCompat.getDrawable(StoreHomeActivity.this,
              R.drawable.google_logo));
          break;
      }
    }
  }

  /**
   * Opens RewardsActivity with no extras. It is reached from the dining-mode view, coupon news and
   * the OPEN_REWARDS pending action.
   */
  final void onStoreRewards() {
    Intent i = new Intent(this, RewardsActivity.class);
    startActivity(i);
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }

  /**
   * Parceled by ordinal: writeToParcel stores ordinal() and the creator indexes values().
   * Reordering or inserting constants changes which action an already written parcel decodes to,
   * and an out-of-range int throws ArrayIndexOutOfBoundsException.
   */
  public enum PENDING_ACTION implements Parcelable {
    OPEN_SHOPPING_CART, OPEN_RESERVATION, OPEN_LINEUP, SET_PICKUP, SET_DELIVERY, OPEN_REWARDS, ADD_COUPON_TO_CART, OPEN_MENU, OPEN_MENU_ITEM;

    public static final Creator<PENDING_ACTION> CREATOR = new Creator<PENDING_ACTION>() {
      @Override
      public PENDING_ACTION createFromParcel(Parcel in) {
        return PENDING_ACTION.values()[in.readInt()];
      }

      @Override
      public PENDING_ACTION[] newArray(int size) {
        return new PENDING_ACTION[size];
      }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
      return 0;
    }
  }
}
