/*
 * Shows the checkout screen for the current order and takes payment for it. On creation the
 * activity fetches a checkout view from the server, and onCheckoutResponse builds the whole screen
 * from that view: cutlery switch, one or two rows of tip choices, payment method rows, coupon
 * entry, order lines grouped by punch card, and the price summary. Preset and custom tips set
 * tipAmount, tipValue and their store counterparts, and updateTip recomputes the displayed totals
 * from them. The pay button goes through onAction to either an offline payment or an in-app
 * payment, and an in-app payment may need a 3DS step through ThreeDSActivity or the Stripe SDK,
 * whose results come back through onActivityResult. Every successful path ends in
 * handlePaymentSuccess, which opens a lottery or feedback screen whose result then finishes this
 * one.
 */
package io.dalvimex.snappy.client.main.activity;

import static io.dalvimex.snappy.client.model.order.OrderREST.ORDER_TYPE.DELIVERY;
import static io.dalvimex.snappy.client.model.order.OrderREST.ORDER_TYPE.PICKUP;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.payment.ThreeDSActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardView;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemItemView;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.view.EditTipBottomSheetFragment;
import io.dalvimex.snappy.client.main.view.InfoBottomSheetFragment;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderREST.ORDER_TYPE;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.order.TransactionDBRecord;
import io.dalvimex.snappy.client.model.reward.OrderBonus;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.store.Tip;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the Google API client callbacks, of which only connection failure has a body, and
 * EditTipListener so the custom-tip bottom sheet can report back through onTipSaved.
 */
public class PayOrderActivity extends ShoppingCartBaseActivity implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EditTipBottomSheetFragment.EditTipListener{

  /**
   * Last checkout response, null until the first request succeeds. The payment-support checks, tip
   * amounts and totals all read it, so none of them may run before onCheckoutResponse stores it.
   */
  private CheckoutREST checkoutREST;
  /**
   * Created only when the store has a payment gateway profile id, which is passed to the SDK as
   * the connected account; every use of it checks for null first.
   */
  private Stripe stripe;
  private LinearLayout paySelectCard;
  private LinearLayout paySecondMethod;
  private LinearLayout secondaryPaymentSection;
  /**
   * Primary method chosen by the user, or defaulted in onCheckoutResponse to the membership
   * balance or the first saved method. Its brand string decides between membership, offline and
   * card payment.
   */
  private PaymentMethodPreview selectedMethod;
  /**
   * Card that covers the part of the total above the membership balance; it is only offered while
   * the primary method is the membership balance.
   */
  private PaymentMethodPreview secondSelectedMethod;
  private View paySection;
  private View cutlerySection;
  private Switch cutlerySwitch;
  /**
   * The coupon button and field swap places through width animations, and only one of them is
   * visible at a time.
   */
  Button addCouponButton;
  EditText addCouponEditText;
  private ViewGroup transitionsContainer;
  private LinearLayout amountContainer;
  private TextView checkoutAmount;
  private TextView total;
  private TextView tip;
  private TextView storeTip;
  private TextView rewards;

  /**
   * Up to four preset tip cards plus a custom-tip card. The set ending in 2 is the second tip row,
   * used for a store tip on delivery orders when enableTipForStore holds.
   */
  private CardView tip1Card;
  private CardView tip2Card;
  private CardView tip3Card;
  private CardView tip4Card;
  private CardView editTipCard;
  private TextView tip1Label;
  private TextView tip2Label;
  private TextView tip3Label;
  private TextView tip4Label;
  private TextView editTipLabel;
  private TextView tipSectionLabel;
  private CardView tip1Card2;
  private CardView tip2Card2;
  private CardView tip3Card2;
  private CardView tip4Card2;
  private CardView editTipCard2;
  private TextView tip1Label2;
  private TextView tip2Label2;
  private TextView tip3Label2;
  private TextView tip4Label2;
  private TextView editTipLabel2;

  /**
   * Custom tip in currency units from the bottom sheet. It counts only while tipAmount is 0 and
   * the edit label shows something other than the edit text.
   */
  private double tipValue = 0.00;
  /**
   * Second-row counterpart of tipValue, used by getSecondaryTipAmount.
   */
  private double tipStoreValue = 0.00;
  /**
   * Selected preset tip as a whole percentage of the order amount, 0 when no preset is selected.
   */
  private int tipAmount;
  /**
   * Second-row counterpart of tipAmount, forced to 0 when the second row is hidden.
   */
  private int tipStoreAmount;

  /**
   * Filled from the pay response and kept across recreation, because the 3DS status check and the
   * follow-up screens read these values after the activity may have been rebuilt.
   */
  protected String confirmationOrderId;
  protected String confirmationDisplayId;
  protected OrderBonus paymentLotteryResult;

  /**
   * Payment intent secret and connected account id from the pay response. PaymentResultCallback
   * reads them again to retrieve the intent when the first result is not a clear success.
   */
  protected String paymentIntentSecret;
  protected String paymentIntentConnectId;


  /**
   * Widths measured once the coupon controls have been laid out; they are the end widths of the
   * swap animations.
   */
  int editTextWidth;
  int buttonWidth;

  /**
   * Request codes for the activities started here. Each is matched in onActivityResult, and any
   * other code falls through to the superclass and then to the Stripe SDK.
   */
  static final int PAYMENT_METHOD_REQUEST_FOR_OFFLINE_PAY = 10;
  static final int ACTIVITY_VIEW_SUMMARY = 29;
  static final int SINGLE_POINT_REQUEST = 62;
  static final int SELECT_SECONDARY_PAYMENT_METHOD = 63;
  static final int ACTIVITY_GLOBAL_3DS = 64;

  /**
   * Plain intent with no extras; the screen reads order and store from the fields it inherits, not
   * from the intent.
   */
  public static Intent getCreateIntent(Context context) {
    return new Intent(context, PayOrderActivity.class);
  }

  /**
   * Checks the inherited order and store, restores the payment state written by
   * onSaveInstanceState, binds the views, and starts the checkout request whose response fills the
   * screen.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pay_order);

    // Nothing on this screen can be built without an order and a store, so the activity leaves at
    // once.
    if (order == null || store == null) {
      Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
      onBackPressed();
      return;
    }

    // Restoring these lets a 3DS or payment result that arrives after recreation still find the
    // order id and intent secret it needs.
    if (savedInstanceState != null) {
      confirmationOrderId = savedInstanceState.getString(SAVE_STATE_CONFIRMATION_ORDERID);
      confirmationDisplayId =
          savedInstanceState.getString(SAVE_STATE_CONFIRMATION_DISPLAYID);
      paymentIntentSecret =
          savedInstanceState.getString(SAVE_STATE_PAYMENT_SECRET);
      paymentIntentConnectId =
          savedInstanceState.getString(SAVE_STATE_CONNECT_ID);
      paymentLotteryResult = savedInstanceState.getParcelable(SAVE_STATE_LOTTERY_RESULT);
    }

    // Without a gateway profile id, stripe stays null and every SDK path below is skipped.
    if (!TextUtils.isEmpty(store.paymentGatewayProfileId)) {
      stripe = new Stripe(getApplicationContext(), "YOUR_STRIPE_PUBLISHABLE_KEY", store.paymentGatewayProfileId);
    }

    TextView storeName = (TextView) findViewById(R.id.store_name);
    TextView storeLocation = (TextView) findViewById(R.id.store_location);

    cutlerySection = findViewById(R.id.cutlery_container);
    cutlerySwitch = (Switch) findViewById(R.id.cutlery_switch);

    addCouponButton = findViewById(R.id.add_coupon_button);
    addCouponEditText = findViewById(R.id.add_coupon_edittext);
    transitionsContainer = findViewById(R.id.transitions_container);

    // The primary method row, the second method row and the section that holds the second row are
    // separate layouts; secondaryPaymentSection is the one whose visibility is switched.
    paySelectCard = (LinearLayout) findViewById(R.id.pay_select_credit_card);
    paySecondMethod = (LinearLayout) findViewById(R.id.second_payment_method);
    secondaryPaymentSection = (LinearLayout) findViewById(R.id.pay_by_cash_section);
    paySection = findViewById(R.id.pay_checkout_section);
    amountContainer = findViewById(R.id.amount_container);

    tipSectionLabel = findViewById(R.id.tip_label);
    tip1Label = findViewById(R.id.pay_tip_1);
    tip2Label = findViewById(R.id.pay_tip_2);
    tip3Label = findViewById(R.id.pay_tip_3);
    tip4Label = findViewById(R.id.pay_tip_4);
    editTipLabel = findViewById(R.id.edit_tip);
    tip1Card = findViewById(R.id.pay_tip_1_card);
    tip2Card = findViewById(R.id.pay_tip_2_card);
    tip3Card = findViewById(R.id.pay_tip_3_card);
    tip4Card = findViewById(R.id.pay_tip_4_card);
    editTipCard = findViewById(R.id.edit_tip_card);

    // The second tip row mirrors the first one card for card, so each first-row field has a
    // matching field here.
    tip1Label2 = findViewById(R.id.second_tip_1);
    tip2Label2 = findViewById(R.id.second_tip_2);
    tip3Label2 = findViewById(R.id.second_tip_3);
    tip4Label2 = findViewById(R.id.second_tip_4);
    editTipLabel2 = findViewById(R.id.second_edit_tip);
    tip1Card2 = findViewById(R.id.second_tip_1_card);
    tip2Card2 = findViewById(R.id.second_tip_2_card);
    tip3Card2 = findViewById(R.id.second_tip_3_card);
    tip4Card2 = findViewById(R.id.second_tip_4_card);
    editTipCard2 = findViewById(R.id.second_edit_tip_card);

    {
      // The loading state stays until the checkout response or error arrives.
      showLoading();
      updateNavigationLabel(order);
      storeName.setText(store.getName());
      storeLocation.setText(store.getAddress());

      order.getCheckoutView(this, new SnappyRequestCallback<CheckoutREST>() {
        @Override public void onSuccess(CheckoutREST responseBody, Header[] headers, int statusCode) {
          // The request may finish after the user has left, so views of a finished activity are
          // not touched.
          if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
          hideLoading();
          onCheckoutResponse(responseBody);
        }

        @Override public void onError(final ErrorREST error) {
          if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
          hideLoading();
          UIUtils.showToastError(PayOrderActivity.this, error, R.string.error_contacting_server);
        }
      });
    }
  }

  /**
   * Bundle keys for the fields saved in onSaveInstanceState; the same keys are read back in
   * onCreate.
   */
  private static final String SAVE_STATE_CONFIRMATION_ORDERID =
      "confirmationOrderId";
  private static final String SAVE_STATE_CONFIRMATION_DISPLAYID =
      "confirmationDisplayId";
  private static final String SAVE_STATE_PAYMENT_SECRET =
      "paymentSecret";
  private static final String SAVE_STATE_CONNECT_ID =
      "connectId";
  private static final String SAVE_STATE_LOTTERY_RESULT =
      "lotteryResult";

  /**
   * Saves only the payment progress fields; the views are rebuilt from a new checkout request in
   * onCreate.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    outState.putString(SAVE_STATE_CONFIRMATION_ORDERID, confirmationOrderId);
    outState.putString(SAVE_STATE_CONFIRMATION_DISPLAYID, confirmationDisplayId);
    outState.putString(SAVE_STATE_PAYMENT_SECRET, paymentIntentSecret);
    outState.putString(SAVE_STATE_CONNECT_ID, paymentIntentConnectId);
    outState.putParcelable(SAVE_STATE_LOTTERY_RESULT, paymentLotteryResult);
    super.onSaveInstanceState(outState);
  }

  /**
   * Does nothing while isBlockLoading reports true; otherwise returns result code 3 to the caller
   * and slides out to the right.
   */
  @Override protected void onBackBtn() {
    if (!isBlockLoading()) {
      setResult(3);
      finish();
      overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
  }

  /**
   * Same guard as onBackBtn, but returns result code 4 and keeps the default transition.
   */
  @Override protected void onCloseBtn() {
    if (!isBlockLoading()) {
      setResult(RESULT_CLOSE);
      finish();
    }
  }

  /**
   * Pay text when any in-app method is available; otherwise takeout orders get the complete-order
   * text and other orders the pay-with-server text.
   */
  private void updateActionLabel() {
    TextView actionLabel = (TextView) findViewById(R.id.pay_checkout);
    if (isMembershipPaySupported() || inAppPaySupported()) {
      actionLabel.setText(R.string.pay);
    } else {
      if (order.isTakeout()) {
        actionLabel.setText(R.string.complete_order);
      } else {
        actionLabel.setText(R.string.pay_with_server);
      }
    }
  }

  /**
   * Needs the store setting for this order type, and also needs either a white-labeled app or a
   * payment provider other than GLOBAL. Example: a GLOBAL store in a non-white-labeled app returns
   * false even with the setting on.
   */
  private boolean inAppPaySupported() {
    return store.settings.orderSettings.inAppPaySupported(order.getOrderType()) &&
        (Utils.isWhiteLabeledApp(this) || !"GLOBAL".equals(store.settings.paymentProvider));
  }

  /**
   * True only when neither membership nor in-app pay applies and the order type allows offline
   * payment; onAction then goes straight to the offline confirmation without any method checks.
   */
  private boolean offlinePayOnly() {
    return !isMembershipPaySupported() && !inAppPaySupported()
        && store.settings.orderSettings.offlinePaySupported(order.getOrderType());
  }

  /**
   * Picks tip presets by order type with fallbacks. Pickup uses the pickup presets, then the store
   * presets, and both only when pickup tips are allowed; delivery uses the delivery presets, then
   * the store presets; other types use the store presets. The result is null when no payment path
   * can carry a tip or no list qualifies.
   */
  private List<Tip> getTips() {
    ORDER_TYPE orderType = order.getOrderType();

    List<Tip> tips = null;

    if (store.settings.orderSettings.inAppPaySupported(orderType) || isMembershipPaySupported()) {
      if (orderType == PICKUP) {
        if (!Utils.isEmpty(store.settings.pickupSettings.tips) && store.settings.orderSettings.allowPickupTips) {
          tips = store.settings.pickupSettings.tips;
        } else if (!Utils.isEmpty(store.settings.tips) && store.settings.orderSettings.allowPickupTips) {
          tips = store.settings.tips;
        } else {
          tips = null;
        }
      } else if (orderType == DELIVERY) {
        if (!Utils.isEmpty(store.settings.deliverySettings.tips)) {
          tips = store.settings.deliverySettings.tips;
        } else if (!Utils.isEmpty(store.settings.tips)) {
          tips = store.settings.tips;
        } else {
          tips = null;
        }
      } else {
        if (!Utils.isEmpty(store.settings.tips)) {
          tips = store.settings.tips;
        } else {
          tips = null;
        }
      }
    }

    return tips;
  }

  /**
   * Decides whether the tip section shows at all. Unlike getTips it does not require presets, so
   * the section can show with only the custom-tip card, for example on a dine-in order with in-app
   * pay and no store presets.
   */
  private boolean hasTips() {
    ORDER_TYPE orderType = order.getOrderType();
    return (store.settings.orderSettings.inAppPaySupported(orderType) || isMembershipPaySupported())
            && ((orderType != PICKUP) || (store.settings.orderSettings.allowPickupTips));
  }

  /**
   * Requires a positive balance in the checkout response, so it can't be called before
   * checkoutREST is set.
   */
  private boolean isMembershipPaySupported() {
    return store.getFeatures().membershipSupported
        && checkoutREST.membershipBalance > 0
        && store.settings.orderSettings.membershipPaySupported(order.getOrderType());
  }

  /**
   * Appends a right-aligned "label: amount" line to the summary container, spaced by the padding
   * dimension, and returns it so callers can rewrite or hide it later.
   */
  private TextView addAmountTextView(String label, String amount, float textSize, int textColor, Typeface tf) {
    TextView amountText = new TextView(this);
    amountText.setGravity(Gravity.END);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.padding), 0, 0);
    amountText.setText(label + ": " + amount);
    amountText.setTextColor(textColor);
    amountText.setTextSize(textSize);
    amountText.setTypeface(tf);
    amountContainer.addView(amountText, layoutParams);
    return amountText;
  }

  /**
   * Builds a horizontal row for one service charge: an info icon first when the charge has info
   * text, then the name and price. A charge without a name falls back to the generic service-fee
   * string.
   */
  private LinearLayout addServiceFeeAndInfoDialog(CheckoutREST.ServiceCharge serviceCharge, float textSize, int textColor, Typeface tf) {
    LinearLayout layout = new LinearLayout(this);

    if (!Utils.isEmpty(serviceCharge.info)) {
      ImageView infoIcon = new ImageView(this);
      infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.outline_info_black_18));

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.padding));
      layout.addView(infoIcon, layoutParams);

      infoIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // The whole charge is handed to the sheet, which shows its details.
          InfoBottomSheetFragment infoBottomSheetFragment = new InfoBottomSheetFragment(serviceCharge);
          infoBottomSheetFragment.show(getSupportFragmentManager(), infoBottomSheetFragment.getTag());
        }
      });
    }

    TextView amountText = new TextView(this);
    String serviceFeeName = Utils.isEmpty(serviceCharge.name) ?
            getResources().getString(R.string.service_fee): serviceCharge.name;
    amountText.setText(serviceFeeName + ": " + UIUtils.getPriceString(serviceCharge.amount, store.locale));
    amountText.setTextColor(textColor);
    amountText.setTextSize(textSize);
    amountText.setTypeface(tf);
    layout.addView(amountText, new  LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    layout.setGravity(Gravity.END);
    layout.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout.LayoutParams serviceFeeLayoutParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    serviceFeeLayoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.padding), 0, 0);
    amountContainer.addView(layout, serviceFeeLayoutParams);
    return layout;
  }

  /**
   * Each item is followed by a 1 dp divider with spacing above and below, so every item in the
   * list, the last one included, ends with a divider.
   */
  private void addOrderItemView(LinearLayout container, OrderItem item) {
    OrderItemView view = new OrderItemView(this);
    view.setData(item, null, locale, false, order.getOrderType());
    container.addView(view, new  LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // add separator
    View v = new View(this);
    v.setBackgroundColor(ContextCompat.getColor(this, R.color.divider_color));
    LinearLayout.LayoutParams ll =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 1));
    ll.setMargins(0, getResources().getDimensionPixelSize(R.dimen.spacing), 0, getResources().getDimensionPixelSize(R.dimen.spacing));
    container.addView(v, ll);
  }

  /**
   * Builds the in-app pay request. A primary brand of snappy, in any case, sends type MEMBERSHIP,
   * and any other method sends ONLINE. When the balance doesn't cover the total and a second card
   * is chosen, the card's id is sent instead. Example: balance 10.00, total 25.00, second card
   * chosen, so the card id goes out with type MEMBERSHIP.
   */
  private PayREST getPayRest() {
    String paymentMethodId = selectedMethod == null ? null : selectedMethod.getPaymentMethodId();
    String paymentType = "MEMBERSHIP";
    if (selectedMethod != null && "snappy".equalsIgnoreCase(selectedMethod.getBrand())) {
      if (checkoutREST.membershipBalance < getTotal() && secondSelectedMethod != null) {
        paymentMethodId = secondSelectedMethod.getPaymentMethodId();
      }
    } else {
      paymentType = "ONLINE";
    }

    return new PayREST(getTipAmount(), getSecondaryTipAmount(), paymentMethodId, null, order, order.getOrderId(), paymentType);
  }

  /**
   * Store tips exist only for delivery orders whose delivery provider is not SELF and whose
   * delivery settings enable them; then the first tip row is for the driver and the second for the
   * store.
   */
  private boolean enableTipForStore() {
    return (order.getOrderType() == DELIVERY && !TextUtils.equals(store.settings.deliverySettings.currentDeliveryProvider, "SELF")
            && store.settings.deliverySettings.enableTipForStore);
  }

  /**
   * A preset percentage wins: order amount times percent over 100, rounded to two places half up.
   * Example: 42.50 at 15% gives 6.375, which rounds to 6.38. With no preset, tipValue counts only
   * when the edit label no longer shows the edit text; onTipSaved changes that text and resetTips
   * puts it back.
   */
  private double getTipAmount() {
    return  tipAmount > 0 ?
      round(2, checkoutREST.getOrderAmount() * tipAmount/100)
      : ((TextUtils.equals(editTipLabel.getText(), getString(R.string.edit)))? 0: tipValue);
  }

  /**
   * Same rule as getTipAmount, applied to the second row, and always 0 unless enableTipForStore
   * holds.
   */
  private double getSecondaryTipAmount() {
    if (enableTipForStore()) {
      return tipStoreAmount > 0 ?
        round(2, checkoutREST.getOrderAmount() * tipStoreAmount / 100)
        : ((TextUtils.equals(editTipLabel2.getText(), getString(R.string.edit))) ? 0 : tipStoreValue);
    }
    return 0;
  }

  /**
   * Highlights the given label and whitens the other four labels in the first row; it does not
   * change the tip state.
   */
  private void resetTips(TextView label) {
    tip1Label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip2Label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip3Label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip4Label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    editTipLabel.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    label.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
  }

  /**
   * Selects a preset: highlight, store the percent, and reset the edit label to the edit text,
   * which makes getTipAmount ignore any earlier custom tip.
   */
  private void resetTips(TextView label, int tipAmount) {
    resetTips(label);
    this.tipAmount = tipAmount;
    editTipLabel.setText(getString(R.string.edit));
  }

  /**
   * Second-row version of resetTips, changing only colours.
   */
  private void resetSecondaryTips(TextView label) {
    tip1Label2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip2Label2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip3Label2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    tip4Label2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    editTipLabel2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    label.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
  }

  /**
   * Second-row preset selection; resetting the second edit label makes getSecondaryTipAmount
   * ignore tipStoreValue.
   */
  private void resetSecondaryTips(TextView label, int tipStoreAmount) {
    resetSecondaryTips(label);
    this.tipStoreAmount = tipStoreAmount;
    editTipLabel2.setText(getString(R.string.edit));
  }

  /**
   * Pickup and delivery get fixed titles. Other types show the existing-order title with the
   * display id when the store yields one, else the dine-in title. A null order type leaves the
   * title untouched.
   */
  private void updateNavigationLabel(OrderREST order) {
    if (order.getOrderType() == null) return;
    switch (order.getOrderType()) {
      case PICKUP:
        setActionTitle(R.string.pickup_order);
        break;
      case DELIVERY:
        setActionTitle(R.string.delivery_order);
        break;
      default:
        if (!TextUtils.isEmpty(order.getDisplayId(store))) {
          setActionTitle(String.format(getString(R.string.shopping_cart_title_existing_order),
              order.getDisplayId(store)));
        } else {
          setActionTitle(R.string.dine_in_order);
        }
    }
  }

  /**
   * Shows the percent and makes the label a toggle: tapping the selected preset clears it to 0 and
   * whitens it, and tapping another preset selects that one. A default preset is selected at once,
   * so each checkout response applies the default again.
   */
  private void createTipLabel(TextView label, int tipAmount, boolean defaultTipVal) {
    label.setText(tipAmount + "%");

    if (defaultTipVal) {
      resetTips(label, tipAmount);
    }

    label.setOnClickListener(v -> {
      // Deselecting leaves the edit label showing the edit text that the earlier selection set, so
      // the tip becomes 0 rather than falling back to a custom value.
      if (this.tipAmount == tipAmount) {
        label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        this.tipAmount = 0;
      } else {
        resetTips(label, tipAmount);
      }
      // Refreshes the tip lines, the totals and the secondary payment row after every change.
      updateTip();
    });
  }

  /**
   * Second-row version of createTipLabel, toggling tipStoreAmount instead of tipAmount.
   */
  private void createSecondaryTipLabel(TextView label, int tipAmount, boolean defaultTipVal) {
    label.setText(tipAmount + "%");

    if (defaultTipVal) {
      resetSecondaryTips(label, tipAmount);
    }

    label.setOnClickListener(v -> {
      if (tipStoreAmount == tipAmount) {
        label.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tipStoreAmount = 0;
      } else {
        resetSecondaryTips(label, tipAmount);
      }
      updateTip();
    });
  }

  /**
   * Rebuilds the whole screen from a checkout response. It runs after the first request and again
   * after each coupon request, so every container it fills is cleared first and every listener is
   * set again.
   */
  final void onCheckoutResponse(CheckoutREST checkoutREST) {
    View checkout = findViewById(R.id.checkout_view);
    checkout.setVisibility(View.VISIBLE);
    checkoutAmount = (TextView) findViewById(R.id.pay_checkout_amount);
    // Must be stored before updateActionLabel and the checks below, because they all read it.
    this.checkoutREST = checkoutREST;
    updateActionLabel();

    if (this.checkoutREST.getOrder() != null) {
      updateNavigationLabel(this.checkoutREST.getOrder());
    }

    if (store.settings.orderSettings.cutleryOption) {
      cutlerySection.setVisibility(View.VISIBLE);
      // The lambda reads the order field when toggled, so it writes to the order that replaces it
      // further down, not to the one present now.
      cutlerySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> order.includeCutlery = isChecked);
    } else {
      cutlerySection.setVisibility(View.GONE);
    }

    View tipSection = findViewById(R.id.pay_tip_section);
    // Without tips the percent is cleared, so the hidden section can't add to the total.
    if (!hasTips()) {
      tipSection.setVisibility(View.GONE);
      tipAmount = 0;
    } else {
      tipSection.setVisibility(View.VISIBLE);
      List<Tip> tips = getTips();
      // getTips returns null rather than an empty list; substituting an empty list lets the size
      // checks below hide the remaining cards.
      if (tips == null) {
        tips = new ArrayList<>();
        tip1Card.setVisibility(View.GONE);
      } else {
        tip1Card.setVisibility(View.VISIBLE);
        tip1Label.setVisibility(View.VISIBLE);
        createTipLabel(tip1Label, tips.get(0).getAmount(), tips.get(0).isDefault());
      }
      if (tips.size() > 1) {
        tip2Card.setVisibility(View.VISIBLE);
        tip2Label.setVisibility(View.VISIBLE);
        createTipLabel(tip2Label, tips.get(1).getAmount(), tips.get(1).isDefault());
      } else {
        tip2Card.setVisibility(View.GONE);
      }

      if (tips.size() > 2) {
        tip3Card.setVisibility(View.VISIBLE);
        tip3Label.setVisibility(View.VISIBLE);
        createTipLabel(tip3Label, tips.get(2).getAmount(), tips.get(2).isDefault());
      } else {
        tip3Card.setVisibility(View.GONE);
      }

      if (tips.size() > 3) {
        tip4Card.setVisibility(View.VISIBLE);
        tip4Label.setVisibility(View.VISIBLE);
        createTipLabel(tip4Label, tips.get(3).getAmount(), tips.get(3).isDefault());
      } else {
        tip4Card.setVisibility(View.GONE);
      }

      editTipCard.setOnClickListener(v -> {
        // true marks this sheet as the first row, which onTipSaved routes by; the sheet also gets
        // the checkout total and the current custom value.
        EditTipBottomSheetFragment fragment = new EditTipBottomSheetFragment(checkoutREST.getTotalAmount(), tipValue, true, store.locale, this);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
      });
    }

    View tipSection2 = findViewById(R.id.second_tip_section);
    // The second row shows only for store tips, and its presence relabels the first row as the
    // driver tip. It uses the same presets as the first row.
    if (hasTips() && enableTipForStore()) {
      tipSectionLabel.setText(getString(R.string.tip_for_driver));

      tipSection2.setVisibility(View.VISIBLE);
      List<Tip> tips = getTips();
      if (tips == null) {
        tips = new ArrayList<>();
        tip1Card2.setVisibility(View.GONE);
      } else {
        tip1Card2.setVisibility(View.VISIBLE);
        tip1Label2.setVisibility(View.VISIBLE);
        createSecondaryTipLabel(tip1Label2, tips.get(0).getAmount(), tips.get(0).isDefault());
      }
      if (tips.size() > 1) {
        tip2Card2.setVisibility(View.VISIBLE);
        tip2Label2.setVisibility(View.VISIBLE);
        createSecondaryTipLabel(tip2Label2, tips.get(1).getAmount(), tips.get(1).isDefault());
      } else {
        tip2Card2.setVisibility(View.GONE);
      }

      if (tips.size() > 2) {
        tip3Card2.setVisibility(View.VISIBLE);
        tip3Label2.setVisibility(View.VISIBLE);
        createSecondaryTipLabel(tip3Label2, tips.get(2).getAmount(), tips.get(2).isDefault());
      } else {
        tip3Card2.setVisibility(View.GONE);
      }

      if (tips.size() > 3) {
        tip4Card2.setVisibility(View.VISIBLE);
        tip4Label2.setVisibility(View.VISIBLE);
        createSecondaryTipLabel(tip4Label2, tips.get(3).getAmount(), tips.get(3).isDefault());
      } else {
        tip4Card2.setVisibility(View.GONE);
      }

      editTipCard2.setOnClickListener(v -> {
        EditTipBottomSheetFragment fragment = new EditTipBottomSheetFragment(checkoutREST.getTotalAmount(), tipStoreValue, false, store.locale, this);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
      });
    } else {
      tipSection2.setVisibility(View.GONE);
      tipStoreAmount = 0;
    }

    // Read once here; both checks depend on the response just stored.
    boolean inAppPaySupported = inAppPaySupported();
    boolean membershipPaySupported = isMembershipPaySupported();

    if (!inAppPaySupported && !membershipPaySupported) {
      paySelectCard.setVisibility(View.GONE);
    } else {
      paySelectCard.setVisibility(View.VISIBLE);

      // The selection is kept across reloads. Only a missing selection gets a default, and the
      // membership balance is preferred over the first saved method.
      if (selectedMethod == null) {
        if (membershipPaySupported) {
          selectedMethod = PaymentMethodPreview.createSnappyBrand(checkoutREST.membershipBalance, store.locale);
        } else if (!Utils.isEmpty(checkoutREST.getPaymentMethodList())) {
          selectedMethod = checkoutREST.getPaymentMethodList()[0];
        }
      }

      updatePaymentMethod();
    }

    // With both options available, the secondary card row may be needed when the membership
    // balance falls short.
    if (membershipPaySupported && inAppPaySupported) {
      updateSecondaryPaymentVisibility();
    }

    // Every pay tap goes through onAction, which ignores taps while a blocking load is shown.
    paySection.setOnClickListener(v -> {
      onAction();
    });

    // From here on the server's copy of the order replaces the activity's order, and the screen
    // below and later payment calls use it.
    order = checkoutREST.getOrder();
    // A response without an order skips everything after this point, the summary lines and
    // updateTip included.
    if (order == null) return;
    List<SubOrder> subOrderList = order.getSubOrderList();

    CouponView couponViewResult = findViewById(R.id.coupon_view);
    OrderCouponItem orderCouponItem = order.getCoupon();
    if (orderCouponItem == null) {
      couponViewResult.setVisibility(View.GONE);
    } else {
      couponViewResult.setVisibility(View.VISIBLE);
      couponViewResult.setData(orderCouponItem, order.getOrderType());
    }

    List<OrderRedemptionItem> redemptionItems =
        order.getActiveSubOrder() == null ? new ArrayList<>() : order.getActiveSubOrder().redemptionItems;
    LinearLayout redeemableContainer = findViewById(R.id.redeemable_items_container);
    redeemableContainer.removeAllViews();
    if (!Utils.isEmpty(redemptionItems)) {
      redeemableContainer.setVisibility(View.VISIBLE);
      for (OrderRedemptionItem item : redemptionItems) {
        RedeemItemView rv = new RedeemItemView(this);
        rv.setData(item, order.getOrderType());
        redeemableContainer.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        redeemableContainer.addView(new Space(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 10)));
      }
    } else {
      redeemableContainer.setVisibility(View.GONE);
    }

    // Item list order: for each ACCEPTED or NEW sub-order that has punch cards, each card is
    // followed by the items it applies to, then that sub-order's remaining items. Items of
    // sub-orders without punch cards are gathered and listed after all of these.
    LinearLayout containerView = (LinearLayout) findViewById(R.id.pay_order_item_container);
    containerView.removeAllViews();

    Utils.getLocaleFromString(this.store.locale);
    List<OrderItem> noPunch = new ArrayList<>();
    for (SubOrder subOrder: subOrderList) {
      List<OrderPunchCardItem> punchCardItems = subOrder.punchCards;
      // Sub-orders in any other status are left out of the list.
      if (!"ACCEPTED".equals(subOrder.getOrderStatus())
              && !"NEW".equals(subOrder.getOrderStatus())) {
        continue;
      }

      if (punchCardItems.isEmpty()) {
        noPunch.addAll(subOrder.getOrderItems());
        continue;
      }

      List<List<OrderItem>> orderItems = new ArrayList<>();
      List<OrderItem> remaining = new ArrayList<>();
      // One bucket per punch card, at the same index, so orderItems.get(i) holds the items of
      // punchCardItems.get(i).
      for (int i =0; i<punchCardItems.size(); i++) {
        orderItems.add(new ArrayList<>());
      }

      // An item goes under every punch card whose applied uuids include it, so it may be listed
      // more than once. Example: cards A and B, item X in A's list only and item Y in neither, so
      // X shows under A and Y after both cards.
      for (OrderItem orderItem : subOrder.getOrderItems()) {
        boolean found = false;
        for (int i = 0; i < punchCardItems.size(); i++) {
          OrderPunchCardItem punchCard = punchCardItems.get(i);

          if (punchCard.appliedItemUuids.contains(orderItem.uuid)) {
            found = true;
            orderItems.get(i).add(orderItem);
          }
        }
        if (!found) {
          remaining.add(orderItem);
        }
      }

      for (int i = 0; i < punchCardItems.size(); i++) {
        PunchCardView punchCardView = new PunchCardView(this);
        punchCardView.setData(punchCardItems.get(i));
        containerView.addView(punchCardView, new  LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerView.addView(new Space(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 10)));

        for (OrderItem orderItem : orderItems.get(i)) {
          addOrderItemView(containerView, orderItem);
        }
      }

      // Unmatched items of this sub-order follow its punch-card groups and come before the
      // gathered items of sub-orders without cards.
      for (OrderItem item : remaining) {
        addOrderItemView(containerView, item);
      }
    }

    // The summary container is cleared here because all its lines are added again below.
    amountContainer.removeAllViews();
    for (OrderItem oi : noPunch) {
      addOrderItemView(containerView, oi);
    }

    int normalLabelColor = ContextCompat.getColor(this, R.color.normal_label);
    int red = ContextCompat.getColor(this, R.color.red);
    double subTotalAmount = checkoutREST.subTotalAmount;
    addAmountTextView(getString(R.string.sub_total), UIUtils.getPriceString(subTotalAmount, store.locale),
        14, normalLabelColor, Typeface.DEFAULT);
    // Only a negative discount amount adds a line, which is shown in red.
    if (checkoutREST.discountAmount < 0) {
      addAmountTextView(getString(R.string.discount), UIUtils.getPriceString(checkoutREST.discountAmount, store.locale),
      14, red, Typeface.DEFAULT);
    }
    // The delivery line uses the response's order type, which matches the order field set above.
    if (checkoutREST.getOrder().getOrderType() == DELIVERY) {
      addAmountTextView(getString(R.string.delivery), UIUtils.getPriceString(checkoutREST.getDeliveryCharge(), store.locale),
          14, normalLabelColor, Typeface.DEFAULT);
    }
    // Each service charge gets its own row, placed between the delivery line and the tax line.
    if (!Utils.isEmpty(checkoutREST.serviceCharges)) {
      for (CheckoutREST.ServiceCharge serviceCharge : checkoutREST.serviceCharges) {
        addServiceFeeAndInfoDialog(serviceCharge, 14, normalLabelColor, Typeface.DEFAULT);
      }
    }
    addAmountTextView(getString(R.string.tax), UIUtils.getPriceString(checkoutREST.getTotalTax(), store.locale),
        14, normalLabelColor, Typeface.DEFAULT);

    // Tip, store tip and total start at zero; the fields keep these views so updateTip can rewrite
    // them.
    tip = addAmountTextView(getString(enableTipForStore() ? R.string.tip_for_driver : R.string.tips), UIUtils.getPriceString(0, store.locale),
        14, normalLabelColor, Typeface.DEFAULT);
    if (!hasTips()) { tip.setVisibility(View.GONE); }

    storeTip = addAmountTextView(getString(R.string.tip_for_store), UIUtils.getPriceString(0, store.locale),
            14, normalLabelColor, Typeface.DEFAULT);
    // The store-tip line needs both tips and store tips, the same pair of conditions as the second
    // tip row.
    if (!hasTips() || !enableTipForStore()) { storeTip.setVisibility(View.GONE); }
    total = addAmountTextView(getString(R.string.total), UIUtils.getPriceString(0, store.locale),
        16, normalLabelColor, Typeface.DEFAULT);

    // One rewards-earned line and one rewards-redeemed line per punch-card entry in the response.
    if (checkoutREST.punchCardPoints != null) {
      for (CheckoutREST.PunchcardEarning earning : checkoutREST.punchCardPoints) {
        addAmountTextView(getString(R.string.rewards_earned), getString(R.string.n_points, earning.points),
            16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
      }
    }
    if (checkoutREST.punchCardPointsRedeemed != null) {
      for (CheckoutREST.PunchcardEarning earning : checkoutREST.punchCardPointsRedeemed) {
        addAmountTextView(getString(R.string.rewards_redeemed), getString(R.string.n_points, earning.points),
            16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
      }
    }
    // The rewards line starts with normal reward points; updatePaymentMethod switches it to
    // membership points when the membership balance is selected.
    rewards = addAmountTextView(getString(R.string.rewards), getString(R.string.n_points, checkoutREST.rewardPoints),
        16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);

    if (checkoutREST.firstOrderPoints > 0) {
      addAmountTextView(getString(R.string.first_order_rewards), getString(R.string.n_points, checkoutREST.firstOrderPoints),
              16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
    }

    if (checkoutREST.referredPoints > 0) {
      addAmountTextView(getString(R.string.referred_rewards), getString(R.string.n_points, checkoutREST.referredPoints),
              16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
    }

    // Hidden only when both kinds of reward points are zero or less.
    if (checkoutREST.rewardPoints <= 0 && checkoutREST.membershipRewardPoints <= 0) {
      rewards.setVisibility(View.GONE);
    }

    // Must run after tip, storeTip, total and checkoutAmount exist; it fills in the real amounts
    // and checks the secondary payment row again.
    updateTip();

    // Animator for add coupon
    transitionsContainer.post(() -> {
        // Runs after layout so real widths are read; the field then starts hidden, leaving the
        // button as the visible control.
        editTextWidth = addCouponEditText.getWidth();
        addCouponEditText.setVisibility(View.GONE);

        buttonWidth = addCouponButton.getWidth();

    });

    // A coupon already on the order hides both coupon controls.
    if (order.getCoupon() != null) {
      addCouponButton.setVisibility(View.GONE);
      addCouponEditText.setVisibility(View.GONE);
    }

    // Done on the keyboard hides it, shrinks the field to 80% of its width over 100 ms, swaps in
    // the button and grows the button from there to its measured width while fading it in.
    // Example: a 300 px field ends at 240 px, and the button then goes from 240 px to buttonWidth.
    addCouponEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }

        // animate editText collapse
        int currentWidth = addCouponEditText.getWidth();
        int newWidth = (int)(currentWidth * 0.8f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        ValueAnimator animator = ValueAnimator.ofInt(currentWidth, newWidth);
        animator.setTarget(addCouponEditText);
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(100);
        final ViewGroup.LayoutParams layoutParams = addCouponEditText.getLayoutParams();
        // Width changes go through the layout params and requestLayout, so the parent lays the
        // field out again on every frame.
        animator.addUpdateListener(updatedAnimation -> {
            layoutParams.width = (int)updatedAnimation.getAnimatedValue();
            addCouponEditText.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {  // animate (show) button expand
                addCouponEditText.setVisibility(View.GONE);
                addCouponButton.setVisibility(View.VISIBLE);
                ValueAnimator buttonAnim = ValueAnimator.ofInt(newWidth, buttonWidth);
                buttonAnim.setTarget(addCouponButton);
                buttonAnim.setInterpolator(linearInterpolator);
                buttonAnim.setDuration(100);
                final ViewGroup.LayoutParams belayoutParams = addCouponButton.getLayoutParams();
                buttonAnim.addUpdateListener(upAnim -> {
                    belayoutParams.width = (int)upAnim.getAnimatedValue();
                    // Alpha follows the animation fraction, so the button fades in as it widens.
                    addCouponButton.setAlpha(upAnim.getAnimatedFraction());
                    addCouponButton.requestLayout();
                });
                buttonAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        addCouponButton.setAlpha(0f);

                        // The coupon request starts as the button animation begins; an empty field
                        // sends nothing.
                        if (TextUtils.isEmpty(addCouponEditText.getText())) return;

                        // The code is set on the order before the refetch, and a successful
                        // response rebuilds the screen, which hides both controls once the order
                        // carries a coupon.
                        order.couponCode = addCouponEditText.getText().toString();
                        showLoading();
                        order.getCheckoutView(PayOrderActivity.this, new SnappyRequestCallback<CheckoutREST>() {
                            @Override
                            public void onSuccess(CheckoutREST responseBody, Header[] headers, int statusCode) {
                                if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
                                hideLoading();
                                // The field is emptied before the rebuild, so a later Done with no
                                // new code sends no request.
                                addCouponEditText.setText(null);
                                onCheckoutResponse(responseBody);
                            }

                            @Override
                            public void onError(ErrorREST error) {
                                order.couponCode = null;
                                if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
                                hideLoading();
                                UIUtils.showToastError(PayOrderActivity.this, error, R.string.error_contacting_server);
                            }
                        });
                    }
                });
                buttonAnim.start();
            }
        });
        animator.start();

        return true;
      }
      return false;
    });

    // Tapping the button widens it by 20% while fading it out over 100 ms, then hides it, shows
    // the field and animates the field from that width to its measured width. Example: a 200 px
    // button grows to 240 px, then the field goes from 240 px to editTextWidth.
    addCouponButton.setOnClickListener(v -> {
        // Animate button widening and fading out
        int currentWidth = addCouponButton.getWidth();
        int newWidth = (int)(currentWidth*1.2f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        ValueAnimator animator = ValueAnimator.ofInt(currentWidth, newWidth);
        animator.setTarget(addCouponButton);
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(100);
        final ViewGroup.LayoutParams layoutParams = addCouponButton.getLayoutParams();
        animator.addUpdateListener(updatedAnimation -> {
            layoutParams.width = (int)updatedAnimation.getAnimatedValue();
            addCouponButton.setAlpha(1f - updatedAnimation.getAnimatedFraction());
            addCouponButton.requestLayout();
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // now set visibility of button and editText.
                addCouponButton.setAlpha(1f);
                // Alpha is set back to 1 before hiding, so the button is opaque again whenever it
                // is shown next.
                addCouponButton.setVisibility(View.GONE);
                addCouponEditText.setVisibility(View.VISIBLE);

                // animate editText
                ValueAnimator editAnim = ValueAnimator.ofInt(newWidth, editTextWidth);
                editAnim.setTarget(addCouponEditText);
                editAnim.setInterpolator(linearInterpolator);
                editAnim.setDuration(100);
                final ViewGroup.LayoutParams tvlayoutParams = addCouponEditText.getLayoutParams();
                editAnim.addUpdateListener(upAnim -> {
                    tvlayoutParams.width = (int)upAnim.getAnimatedValue();
                    addCouponEditText.requestLayout();
                });

                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                  // The keyboard is requested for the coupon field once it has focus.
                  addCouponEditText.requestFocus();
                  imm.showSoftInput(addCouponEditText, 0);
                }
                editAnim.start();
            }
        });
        animator.start();
    });
  }

  /**
   * Refreshes the primary method row. It is tappable only with in-app pay, opening the method
   * picker with the current selection, the formatted membership balance when that option applies,
   * and whether offline pay may be offered. It then sets the icon and text by brand and checks the
   * secondary row again.
   */
  private void updatePaymentMethod() {
    SwipeLayout swipeLayout = (SwipeLayout) paySelectCard.findViewById(R.id.credit_card_section);
    ImageView nextButton = (ImageView) swipeLayout.findViewById(R.id.credit_card_next);

    if (inAppPaySupported()) {
      nextButton.setVisibility(View.VISIBLE);
      swipeLayout.setRightSwipeEnabled(false);
      swipeLayout.setOnClickListener((view) -> {
        Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
        intent.putExtra("paymentMethodId", selectedMethod);
        if (isMembershipPaySupported()) {
          intent.putExtra("membershipIntent",
              UIUtils.getPriceString(checkoutREST.membershipBalance, store.locale));
        }
        intent.putExtra("showOfflinePay", store.settings.orderSettings.offlinePaySupported(order.getOrderType()));
        startActivityForResult(intent, PAYMENT_METHOD_REQUEST_FOR_OFFLINE_PAY);
      });
    } else {
      nextButton.setVisibility(View.GONE);
    }

    TextView creditCardNumber = (TextView) swipeLayout.findViewById(R.id.credit_card_number);
    if (selectedMethod != null) {
      ImageView creditCardIcon = (ImageView) swipeLayout.findViewById(R.id.credit_card_icon);

      // snappy and offline are matched case-sensitively, card brands ignore case, and an unknown
      // brand clears the icon.
      if ("snappy".equals(selectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.snappy_membership_pay_icon);
      } else if ("offline".equals(selectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.baseline_account_balance_wallet_black_18);
      } else if ("VISA".equalsIgnoreCase(selectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.visa);
      } else if ("MasterCard".equalsIgnoreCase(selectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.master_card);
      } else if ("AMEX".equalsIgnoreCase(selectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.amex);
      } else {
        creditCardIcon.setImageDrawable(null);
      }

      // The membership option shows the balance instead of a card number, and offline shows the
      // pay-in-person text.
      if ("snappy".equals(selectedMethod.getBrand())) {
        creditCardNumber
            .setText(UIUtils.getPriceString(checkoutREST.membershipBalance, store.locale));
      } else if ("offline".equals(selectedMethod.getBrand())) {
        creditCardNumber.setText(getString(R.string.pay_in_person));
      } else {
        creditCardNumber.setText(selectedMethod.getDisplayString());
      }
      updateSecondaryPaymentVisibility();
    } else {
      // No selection also hides the secondary row, which only serves the membership balance.
      creditCardNumber.setText(R.string.select_payment_method);
      secondaryPaymentSection.setVisibility(View.GONE);
    }

    // rewards is null during the first onCheckoutResponse, which calls this before the summary
    // lines exist.
    if (rewards != null) {
      if (selectedMethod != null && "snappy".equals(selectedMethod.getBrand())) {
        rewards.setText(getString(R.string.n_points, checkoutREST.membershipRewardPoints));
      } else {
        rewards.setText(getString(R.string.n_points, checkoutREST.rewardPoints));
      }
    }
  }

  /**
   * Same row layout as the primary method, but the picker gets only the current second card, with
   * no membership or offline extras, and returns under its own request code.
   */
  private void updateSecondPaymentMethod() {
    SwipeLayout swipeLayout = paySecondMethod.findViewById(R.id.credit_card_section);
    ImageView nextButton = swipeLayout.findViewById(R.id.credit_card_next);

    if (inAppPaySupported()) {
      nextButton.setVisibility(View.VISIBLE);
      swipeLayout.setRightSwipeEnabled(false);

      swipeLayout.setOnClickListener((view) -> {

        Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
        intent.putExtra("paymentMethodId", secondSelectedMethod);
        startActivityForResult(intent, SELECT_SECONDARY_PAYMENT_METHOD);
      });
    } else {
      nextButton.setVisibility(View.GONE);
    }

    TextView creditCardNumber = swipeLayout.findViewById(R.id.credit_card_number);
    if (secondSelectedMethod != null) {
      ImageView creditCardIcon = swipeLayout.findViewById(R.id.credit_card_icon);

      // Only card brands are matched here, because the picker is opened without the membership and
      // offline options.
      if ("VISA".equalsIgnoreCase(secondSelectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.visa);
      } else if ("MasterCard".equalsIgnoreCase(secondSelectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.master_card);
      } else if ("AMEX".equalsIgnoreCase(secondSelectedMethod.getBrand())) {
        creditCardIcon.setImageResource(R.drawable.amex);
      } else {
        creditCardIcon.setImageDrawable(null);
      }

      creditCardNumber.setText(secondSelectedMethod.getDisplayString());
    } else {
      creditCardNumber.setText(R.string.second_payment_method);
    }
  }

  /**
   * Shown only while the membership balance is selected and is below the total, which includes
   * tips. updateTip calls this, so raising a tip can reveal the row. Example: balance 20.00, total
   * 18.00 plus a 3.00 tip gives 21.00, so the row appears.
   */
  private void updateSecondaryPaymentVisibility() {
    if (selectedMethod != null && "snappy".equals(selectedMethod.getBrand())
            && checkoutREST.membershipBalance < getTotal()) {
      secondaryPaymentSection.setVisibility(View.VISIBLE);
      updateSecondPaymentMethod();
    } else {
      secondaryPaymentSection.setVisibility(View.GONE);
    }
  }

  /**
   * The checks run in this order: offline-only first, then any in-app option, else the store
   * offers no online payment for this order and a dialog says so.
   */
  private void onAction() {
    if (isBlockLoading()) return;
    if (offlinePayOnly()) {
      onOfflinePay();
    } else if (inAppPaySupported() || isMembershipPaySupported()) {
      onInAppPay();
    } else {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setMessage(getString(R.string.global_online_payment_not_supported)).setTitle(getString(R.string.oops));
      dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
        dialog1.dismiss();
      });

      AlertDialog dialog1 = dialog.create();
      dialog1.show();
    }
  }

  /**
   * Rewrites the tip lines and both total displays from the current tip state. With store tips the
   * first line is labelled for the driver; without them storeTip stays hidden and untouched.
   */
  private void updateTip() {
    if (enableTipForStore()) {
      tip.setText(getString(R.string.tip_for_driver) + ": " + UIUtils.getPriceString(getTipAmount(), store.locale));
      storeTip.setText(getString(R.string.tip_for_store) + ": " + UIUtils.getPriceString(getSecondaryTipAmount(), store.locale));
    } else {
      tip.setText(getString(R.string.tips) + ": " + UIUtils.getPriceString(getTipAmount(), store.locale));
    }
    String totalPrice = UIUtils.getPriceString(getTotal(), store.locale);
    total.setText(getString(R.string.total) + ": " + totalPrice);
    checkoutAmount.setText(totalPrice);
    updateSecondaryPaymentVisibility();
  }

  /**
   * Checkout total plus both tips, floored at zero. Example: 20.00 plus tips of 3.00 and 1.50
   * gives 24.50.
   */
  private double getTotal() {
    return Math.max(checkoutREST.getTotalAmount() + (getTipAmount() + getSecondaryTipAmount()), 0.0d);
  }

  /**
   * Rounds to the given number of decimal places, half up. Example: round(2, 6.375) gives 6.38.
   */
  private double round(int round, double val) {
    BigDecimal bi = new BigDecimal(val);
    bi = bi.setScale(round, RoundingMode.HALF_UP);
    return bi.doubleValue();
  }

  /**
   * Method picks update the chosen method and its row only on RESULT_OK with data. Summary and
   * lottery screens finish this one whatever they return. The 3DS page result goes to
   * handleGlobal3DSResult, and everything else goes to the superclass and then to the Stripe SDK,
   * which picks out its own payment results.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case PAYMENT_METHOD_REQUEST_FOR_OFFLINE_PAY:
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;
        selectedMethod = (PaymentMethodPreview) data.getParcelableExtra("SelectedPaymentMethodId");
        updatePaymentMethod();
        break;
      case ACTIVITY_VIEW_SUMMARY:
      // Both follow-up screens end the chain, whatever result code they return, passing on
      // their data (a chosen "storeId").
      case SINGLE_POINT_REQUEST:
        handleActivityFinish(RESULT_OK, data);
        break;
      case ACTIVITY_GLOBAL_3DS:
        handleGlobal3DSResult(data, resultCode);
        break;
      case SELECT_SECONDARY_PAYMENT_METHOD:
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;
        secondSelectedMethod = (PaymentMethodPreview) data.getParcelableExtra("SelectedPaymentMethodId");
        updateSecondPaymentMethod();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's 3DS result for handleNextActionForPayment arrives here under a request code
        // not listed above.
        if (stripe != null) {
          stripe.onPaymentResult(requestCode, data, new PayOrderActivity.PaymentResultCallback(this));
        }
    }
  }

  /**
   * Google API client callback; only a failed connection is reported, as a long toast with the
   * client's error message.
   */
  @Override public void onConnected(Bundle bundle) {
  }

  @Override public void onConnectionSuspended(int i) {

  }

  @Override public void onConnectionFailed(ConnectionResult connectionResult) {
    Toast.makeText(this, getString(R.string.error_google_api, connectionResult.getErrorMessage()),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Turns clicks on the pay section off while a payment request is in flight and back on when the
   * request returns.
   */
  final void setActionButtonEnabled(boolean enabled) {
    paySection.setClickable(enabled);
  }

  /**
   * Checks before paying: a method must be chosen, and a membership balance below the total needs
   * a second card. An offline method returned by the picker goes through the offline confirmation
   * instead.
   */
  private void onInAppPay() {
    if (selectedMethod == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setMessage(getString(R.string.require_paymeny_method))
          .setTitle(getString(R.string.oops));
      dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
        dialog1.dismiss();
      });

      AlertDialog dialog1 = dialog.create();
      dialog1.show();
    } else if (selectedMethod.isSnappyBrand()
        && checkoutREST.membershipBalance < getTotal()
        && secondSelectedMethod == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setMessage(getString(R.string.insufficient_balance_error)).setTitle(getString(R.string.oops));
      dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> dialog1.dismiss());

      AlertDialog dialog1 = dialog.create();
      dialog1.show();
    } else if (selectedMethod.isOfflinePay()) {
      onOfflinePay();
    } else {
      doInAppPay();
    }
  }

  /**
   * Confirms, then sends a pay request with no payment method, type OFFLINE and the current tips.
   * The dialog texts depend on whether the order is takeout.
   */
  private void onOfflinePay() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(order.isTakeout() ?
            R.string.confirm_complete_order_content : R.string.confirm_offline_pay)
        .setTitle(order.isTakeout() ?
            R.string.confirm_complete_order_title: R.string.confirm_pay_title);
    dialog.setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
      setActionButtonEnabled(false);
      dialog1.dismiss();

      showPaymentLoading();

      // Built directly rather than through getPayRest, so the selected methods are not sent.
      // Paid through the client, not order.payOrder, so the order keeps its type until
      // handlePaymentSuccess has read it and completes the order.
      PayREST payRest =
          new PayREST(getTipAmount(), getSecondaryTipAmount(), null, null, order, order.getOrderId(), "OFFLINE");
      SnappyRESTClient.payOrder(this, payRest, new SnappyRequestCallback<PayResponseREST>() {
        @Override
        public void onSuccess(PayResponseREST responseBody, Header[] headers, int statusCode) {
          hideLoading();
          // A null body is shown as a general error toast and goes no further.
          if (responseBody == null) {
            Toast.makeText(getApplication(), R.string.error_general, Toast.LENGTH_LONG).show();
            setActionButtonEnabled(true);
            return;
          }
          // Stored before handlePaymentSuccess, which passes them on to the next screen.
          paymentLotteryResult = responseBody.orderBonus;
          confirmationOrderId = responseBody.orderId;
          confirmationDisplayId = responseBody.displayId;
          // true is forwarded as the offline_pay extra to the feedback screen.
          handlePaymentSuccess(true);
          setActionButtonEnabled(true);
        }

        @Override
        public void onError(final ErrorREST error) {
          // Errors show the server message in a custom dialog, and the message line is hidden when
          // the message is empty.
          hideLoading();
          setActionButtonEnabled(true);
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PayOrderActivity.this);
          View errorView = getLayoutInflater().inflate(R.layout.pay_order_error_dialog, null);
          TextView errorMsg = errorView.findViewById(R.id.primary_error_message);
          if (!TextUtils.isEmpty(error.getMessage())) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(error.getMessage());
          } else {
            errorMsg.setVisibility(View.GONE);
          }
          LinearLayout dismissButton = errorView.findViewById(R.id.dismiss_button);

          alertDialogBuilder.setView(errorView);
          AlertDialog alertDialog = alertDialogBuilder.create();

          dismissButton.setOnClickListener(v -> alertDialog.dismiss());
          alertDialog.show();
        }
      });
    });

    dialog.setNegativeButton(getString(R.string.cancel),
        (dialog1, which) -> dialog1.dismiss());

    AlertDialog dialog1 = dialog.create();
    dialog1.show();
  }

  /**
   * Shows a disclaimer in the store's language before paying. The white-label group's checkout
   * disclaimer takes precedence over the store's, and the generic pay-for-bill text is used when
   * neither exists.
   */
  private void doInAppPay() {
    String disclaimer;
    String storeId = store.getStoreId();
    // Language code for this store, falling back to the language of the activity's locale.
    String tobePaid = SnappySingleton.getLanguageCodeForStore(this, storeId, true);
    if (tobePaid == null) {
      tobePaid = this.locale.getLanguage();
    }
    if (SnappySingleton.getInstance().whiteLabelGroup != null &&
        SnappySingleton.getInstance().whiteLabelGroup.settings.cpSettings.checkoutDisclaimer != null) {
      disclaimer = SnappySingleton.getInstance().whiteLabelGroup.settings.cpSettings.checkoutDisclaimer.getStringForLang(tobePaid);
    } else {
      disclaimer = store != null && store.settings.cpSettings.checkoutDisclaimer != null ?
          store.settings.cpSettings.checkoutDisclaimer.getStringForLang(tobePaid)
          : getString(R.string.pay_for_bill);
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(disclaimer)
        .setTitle(getString(R.string.ready_to_pay));
    dialog.setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
      setActionButtonEnabled(false);
      dialog1.dismiss();

      showPaymentLoading();

      // Goes through getPayRest, so the membership and second-card rules apply to this request.
      SnappyRESTClient.payOrder(this, getPayRest(), new SnappyRequestCallback<PayResponseREST>() {
        @Override
        public void onSuccess(PayResponseREST responseBody, Header[] headers, int statusCode) {
          hideLoading();
          setActionButtonEnabled(true);
          if (responseBody == null) {
            // A null body shows a snackbar; the pay button was already enabled again above.
            UIUtils.showTapToDismissSnackbar(PayOrderActivity.this, rootView, getString(R.string.error_general),
                    R.color.snack_bar_failure_color);
            return;
          }

          paymentLotteryResult = responseBody.orderBonus;
          confirmationOrderId = responseBody.orderId;
          confirmationDisplayId = responseBody.displayId;

          // An intent secret means the payment needs a 3DS step, and the secret and connected
          // account are kept so the result can be checked later. Without one the payment is
          // complete.
          if (!TextUtils.isEmpty(responseBody.intentSecret)) {
            paymentIntentSecret = responseBody.intentSecret;
            paymentIntentConnectId = responseBody.stripeAccountId;
            confirm3ds(responseBody);
          } else {
            handlePaymentSuccess(false);
          }
        }

        @Override
        public void onError(final ErrorREST error) {
          hideLoading();
          setActionButtonEnabled(true);
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PayOrderActivity.this);
          View errorView = getLayoutInflater().inflate(R.layout.pay_order_error_dialog, null);
          TextView errorMsg = errorView.findViewById(R.id.primary_error_message);
          if (!TextUtils.isEmpty(error.getMessage())) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(error.getMessage());
          } else {
            errorMsg.setVisibility(View.GONE);
          }
          LinearLayout dismissButton = errorView.findViewById(R.id.dismiss_button);

          alertDialogBuilder.setView(errorView);
          AlertDialog alertDialog = alertDialogBuilder.create();

          dismissButton.setOnClickListener(v -> alertDialog.dismiss());
          alertDialog.show();
        }
      });
    });

    dialog.setNegativeButton(getString(R.string.cancel),
        (dialog1, which) -> dialog1.dismiss());

    AlertDialog dialog1 = dialog.create();
    dialog1.show();
  }

  /**
   * Asks the user to continue with 3DS, then branches on the response's payment type.
   * GLOBAL_PAYMENTS opens ThreeDSActivity with the redirect url; otherwise the Stripe SDK handles
   * the intent's next action, and its result arrives in the default branch of onActivityResult.
   * Without an SDK instance only a snackbar is shown.
   */
  final void confirm3ds(final PayResponseREST response) {
    UIUtils.showConfirmationWithoutCancel(PayOrderActivity.this,
        getString(R.string.threeds_confirm_title),
        getString(R.string.threeds_confirm_body),
        getString(R.string.ok), false, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            if ("GLOBAL_PAYMENTS".equals(response.paymentType)) {
              handleGlobal3DS(response.redirectUrl);
            } else if (stripe != null){
              stripe.handleNextActionForPayment(PayOrderActivity.this, response.intentSecret, response.stripeAccountId);
            } else {
              UIUtils.showTapToDismissSnackbar(PayOrderActivity.this, rootView,
                "No Payment profile configured", R.color.snack_bar_failure_color);
            }
          }
        });
  }

  /**
   * Shows a failure message in the same dialog layout as the pay errors.
   */
  private void failed3ds(String errorMessage) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PayOrderActivity.this);
    View errorView = getLayoutInflater().inflate(R.layout.pay_order_error_dialog, null);
    TextView errorMsg = errorView.findViewById(R.id.primary_error_message);
    errorMsg.setText(errorMessage);
    LinearLayout dismissButton = errorView.findViewById(R.id.dismiss_button);

    alertDialogBuilder.setView(errorView);
    AlertDialog alertDialog = alertDialogBuilder.create();

    dismissButton.setOnClickListener(v -> alertDialog.dismiss());
    alertDialog.show();
  }


  /**
   * Called by the custom-tip sheet, with the flag choosing the row. The formatted text goes into
   * the edit label, which makes the tip getters use the custom value, and the preset percent is
   * cleared so it can't take precedence.
   */
  @Override
  public void onTipSaved(String amount, double tipAmount, boolean isDriverTip) {
    if(isDriverTip) {
      editTipLabel.setText(amount);
      tipValue = tipAmount;
      this.tipAmount = 0;
      resetTips(editTipLabel);
    } else {
      editTipLabel2.setText(amount);
      tipStoreValue = tipAmount;
      tipStoreAmount = 0;
      resetSecondaryTips(editTipLabel2);
    }
    updateTip();
  }

  /**
   * The result comes back under ACTIVITY_GLOBAL_3DS.
   */
  private void handleGlobal3DS(String redirectUrl) {
    startActivityForResult(ThreeDSActivity.getCreateIntent(this,
        redirectUrl), ACTIVITY_GLOBAL_3DS);
  }

  /**
   * A cancel shows a failure. Any other result code is checked against the server's payment status
   * for confirmationOrderId: a null or failed charge shows a failure, and anything else counts as
   * paid.
   */
  private void handleGlobal3DSResult(Intent data, int resultCode) {
    if (resultCode == RESULT_CANCELED) {
      hideLoading();
      failed3ds(getString(R.string.cancelled_3ds));
    } else {
      showPaymentLoading();
      SnappyRESTClient.getPaymentStatus(this, confirmationOrderId, new SnappyRequestCallback<TransactionDBRecord>() {
        @Override public void onSuccess(TransactionDBRecord responseBody, Header[] headers, int statusCode) {
          // The request may outlive the activity, so a destroyed activity is left alone.
          if (isDestroyed()) return;
          hideLoading();
          if (responseBody == null) {
            failed3ds("You have failed your authentication flow due to invalid response");
            return;
          }

          if (responseBody.isFailedCharge()) {
            failed3ds(responseBody.responseMsg);
            return;
          }

          handlePaymentSuccess(false);
        }

        @Override public void onError(ErrorREST error) {
          if (isDestroyed()) return;
          hideLoading();
          failed3ds(error.getMessage());
        }
      });
    }
  }

  /**
   * Completes the shared order, then opens the lottery screen when the pay response carried a
   * bonus, or the feedback screen otherwise; both results make onActivityResult call onFinish. The
   * orderPickup parameter is passed on as the offline_pay extra, while order_pickup comes from the
   * order type.
   */
  final void handlePaymentSuccess(boolean orderPickup) {
    boolean isPickup = order.getOrderType() == PICKUP;
    SnappySingleton.getOrder().completeOrder(this);
    if (paymentLotteryResult != null) { // lottery screen
      startActivityForResult(
          EarnedLotteryCouponActivity.getCreateIntent(
              this, paymentLotteryResult, confirmationOrderId, confirmationDisplayId, isPickup),
          SINGLE_POINT_REQUEST);
    } else {  // default - feedback screen
      Intent intent = new Intent(this, FeedbackActivity.class);
      intent.putExtra("orderId", confirmationOrderId);
      intent.putExtra("displayId", confirmationDisplayId);
      intent.putExtra("order_pickup", isPickup);
      intent.putExtra("offline_pay", orderPickup);
      startActivityForResult(intent, ACTIVITY_VIEW_SUMMARY);
    }
    // The slide transition applies to whichever screen was just started.
    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }



  /**
   * Receives the Stripe SDK's payment result. It holds the activity through a weak reference, so
   * the callback does not keep the activity reachable, and it returns early once the activity is
   * gone.
   */
  private static final class PaymentResultCallback
          implements ApiResultCallback<PaymentIntentResult> {
    @NonNull private final WeakReference<PayOrderActivity> activityRef;

    PaymentResultCallback(@NonNull PayOrderActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    /**
     * Second check of the intent when the first result isn't a success. It retrieves the intent by
     * the saved secret and connected account; Succeeded or RequiresCapture counts as paid,
     * Processing retrieves again with a still-processing message, and anything else, or any error,
     * shows msg as a failure. Without an SDK instance it only hides the loader.
     */
    private void handlePaymentError(PayOrderActivity activity, String msg) {
      if (activity.stripe == null) {
        activity.hideLoading();
        return;
      }

      try {
        activity.stripe.retrievePaymentIntent(activity.paymentIntentSecret,
            activity.paymentIntentConnectId, new ApiResultCallback<PaymentIntent>() {
          @Override public void onSuccess(final PaymentIntent paymentIntent) {
            activity.hideLoading();
            if (paymentIntent.getStatus() == StripeIntent.Status.Succeeded
                || paymentIntent.getStatus() == StripeIntent.Status.RequiresCapture) {
              activity.handlePaymentSuccess(false);
            } else if (paymentIntent.getStatus() == StripeIntent.Status.Processing){
              handlePaymentError(activity,
                  "Your payment is still being processed. Please contact the store to confirm if the order was successful or not");
            } else {
              activity.failed3ds(msg);
            }
          }

          @Override public void onError(@NonNull final Exception error) {
            activity.hideLoading();
            activity.failed3ds(msg);
          }
        });

      } catch (Exception e) {
        // An exception thrown while starting the retrieval ends the same way as a failed
        // retrieval.
        activity.hideLoading();
        activity.failed3ds(msg);
      }
    }

    /**
     * Succeeded or RequiresCapture count as paid; other statuses go through handlePaymentError,
     * which checks the intent again before showing a failure.
     */
    @Override public void onSuccess(@NonNull PaymentIntentResult result) {
      final PayOrderActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.hideLoading();
      final PaymentIntent paymentIntent = result.getIntent();
      final StripeIntent.Status status = paymentIntent.getStatus();
      if (status == StripeIntent.Status.Succeeded
          || status == StripeIntent.Status.RequiresCapture) {
        activity.handlePaymentSuccess(false);
      } else if (status == StripeIntent.Status.Processing){
        handlePaymentError(activity,
            "Your payment is still being processed. Please contact the store to confirm if the order was successful or not");
      } else {
        // do backup processing
        handlePaymentError(activity, result.getFailureMessage());
      }
    }

    /**
     * A thrown error also goes through the intent check, using the exception's text as the failure
     * message.
     */
    @Override public void onError(@NonNull Exception e) {
      // do backup processing
      final PayOrderActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      handlePaymentError(activity, e.toString());
    }
  }
}
