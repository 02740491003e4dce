/*
 * Sells a gift card sent to a recipient's phone number. The screen loads preset amounts and
 * receiver bonuses from the server, lets the user pick a preset or type an amount, collects
 * recipient and billing details and a saved payment method, and submits the purchase. The
 * customization request chains into a coupon request, and only then does loadCustomization build
 * the amount buttons and the bonus table. A purchase runs from validate to the confirm dialog,
 * then doGiftCard, an optional store pick, and purchaseGiftCard, which either opens the success
 * screen or hands a payment intent to Stripe, whose result comes back through onActivityResult to
 * PaymentResultCallback. The shared amountString, written by the amount controls and read at
 * purchase time, and the protected hooks let subclasses change requests, checks and texts.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.StripeIntent;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectPaymentMethodActivity;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.BonusCoupon;
import io.dalvimex.snappy.client.model.menu.DepositBonus;
import io.dalvimex.snappy.client.model.reward.GiftcardPaymentResponse;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareCustomization;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareRequest;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.CurrencyTextWatcher;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Relies on SnappyActivity for showLoading, hideLoading and rootView, which the network callbacks
 * and PaymentResultCallback use to toggle the spinner and anchor snackbars.
 */
public class SelfcareGiftCardActivity extends SnappyActivity {
    /**
     * One locale serves the preset button labels, the currency formatter on the custom field and
     * the parse in purchaseGiftCard, so text written in this currency format can be parsed back
     * into a number.
     */
    private Locale locale = Locale.CANADA;
    private Stripe stripe;
    private ScrollView scrollView;
    private LinearLayout leftAmountBtnGroup;
    private LinearLayout rightAmountBtnGroup;
    private TextInputEditText customAmountField;
    private TextInputLayout customAmountLayout;
    /**
     * The highlighted preset amount button, or null when no preset is chosen; changeCheckedButton
     * is the only place that swaps it, so at most one button is highlighted.
     */
    private MaterialButton checkedButton;

    private TextInputLayout giftCardPhoneLayout;
    private TextInputLayout giftCardNameLayout;
    private TextInputEditText giftCardPhone;
    private TextInputEditText giftCardName;
    private TextInputEditText giftCardMessage;

    private LinearLayout bonusContainer;
    private LinearLayout bonusTable;
    private TextView bonusCash;
    private TextView bonusPoints;
    private TextView bonusCoupons;

    private TextInputLayout billingPhoneLayout;
    private TextInputLayout billingEmailLayout;
    private TextInputEditText billingPhone;
    private TextInputEditText billingEmail;
    private LinearLayout paySelectCard;
    private TextView cardError;

    /**
     * Payment method used for the purchase; null blocks validation, and it is kept in saved state
     * so a recreated screen does not fall back to the default method.
     */
    private PaymentMethodPreview selectedMethod;

    /**
     * Display text of the chosen amount: the checked button's label, or else the custom field's
     * text. An empty value means no amount, which validate rejects before anything is sent.
     */
    protected String amountString = "";

    /**
     * Intent extra keys read by getGiftCardCustomization, doGiftCard and purchaseGiftCard; the two
     * saved-state keys below pair with onSaveInstanceState and onCreate.
     */
    public static final String INTENT_STORE_ID = "storeId";
    public static final String INTENT_FROM_SYSTEM_TAB = "fromSystemTab";
    public static final String SAVE_STATE_SELECTED_PAYMENT_METHOD = "selectedMethod";
    public static final String SAVE_STATE_AMOUNT_STRING = "amountString";

    /**
     * Builds the launch intent. fromSystemTab controls whether the customization request sends an
     * empty store id and whether doGiftCard may ask the user to pick a store first.
     */
    public static Intent getCreateIntent(Activity context, String storeId, boolean fromSystemTab) {
        Intent intent = new Intent(context, SelfcareGiftCardActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_FROM_SYSTEM_TAB, fromSystemTab);
        return intent;
    }

    /**
     * Sets up the action bar, binds every view, restores saved state, starts the payment method
     * and customization requests, and prefills billing and sender fields from the signed-in user
     * or the stored telephone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfcare_giftcard);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);
            View mCustomView = actionBar.getCustomView();
            // Back goes through onFinish so the screen leaves with the reverse slide animation;
            // the exit button is hidden.
            mCustomView.findViewById(R.id.action_bar_back).setOnClickListener((View view) -> {
                onFinish();
            });
            mCustomView.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.gift_card));

        // Restored before refreshPaymentMethodList runs, because that method only picks a default
        // when selectedMethod is still null.
        if (savedInstanceState != null) {
            this.amountString = savedInstanceState.getString(SAVE_STATE_AMOUNT_STRING);
            this.selectedMethod = savedInstanceState.getParcelable(SAVE_STATE_SELECTED_PAYMENT_METHOD);
        }

        // Used later by purchaseGiftCard to run the next action a payment intent requires, and by
        // onActivityResult to deliver that action's outcome.
        stripe = new Stripe(getApplicationContext(), "YOUR_STRIPE_PUBLISHABLE_KEY");
        scrollView = findViewById(R.id.gift_card_scrollview);
        leftAmountBtnGroup = findViewById(R.id.left_column_buttons);
        rightAmountBtnGroup = findViewById(R.id.right_column_buttons);

        customAmountLayout = findViewById(R.id.custom_amount_layout);
        customAmountField = findViewById(R.id.custom_amount_field);
        // This watcher is added before the one in loadCustomization, so for each edit it runs
        // first; TextWatchers are called in the order they were added.
        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(customAmountField, false);
        currencyTextWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(locale));
        customAmountField.addTextChangedListener(currencyTextWatcher);

        giftCardPhoneLayout = findViewById(R.id.gift_card_recipient_phone_layout);
        giftCardNameLayout = findViewById(R.id.gift_card_name_layout);
        giftCardPhone = findViewById(R.id.gift_card_recipient_phone);
        giftCardName = findViewById(R.id.gift_card_name);
        giftCardMessage = findViewById(R.id.gift_card_personalized_message);

        bonusContainer = findViewById(R.id.bonus_container);
        bonusTable = findViewById(R.id.bonus_table);
        bonusCash = findViewById(R.id.bonus_cash);
        bonusPoints = findViewById(R.id.bonus_points);
        bonusCoupons = findViewById(R.id.bonus_coupons);

        billingPhoneLayout = findViewById(R.id.billing_phone_layout);
        billingEmailLayout = findViewById(R.id.billing_email_layout);
        billingPhone = findViewById(R.id.billing_phone);
        billingEmail = findViewById(R.id.billing_email);
        paySelectCard = findViewById(R.id.pay_select_credit_card);
        cardError = findViewById(R.id.credit_card_error);

        // The button only validates; nothing is charged until the user accepts the confirm dialog
        // that validate opens.
        Button purchaseButton = findViewById(R.id.gift_card_purchase_button);
        purchaseButton.setOnClickListener((View view) -> {
            validate();
        });

        // Asynchronous; until it returns, the card row shows whatever updatePaymentMethod drew
        // last, and tapping it is only wired up once updatePaymentMethod runs.
        refreshPaymentMethodList();

        giftCardPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        billingPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // A signed-in user's telephone, or else the stored telephone, is filled in and locked;
        // only with neither can the billing phone be typed. Name and email are prefilled only from
        // a signed-in user and only when not empty.
        UserREST user = SnappySingleton.getUser();
        String telephone = PreferenceUtils.getTelephone(this);
        if (user != null) {
            billingPhone.setText(user.getTelephone());
            billingPhone.setEnabled(false);

            if (!Utils.isEmpty(user.getNameString())) {
                giftCardName.setText(user.getNameString());
            }

            if (!Utils.isEmpty(user.getEmail())) {
                billingEmail.setText(user.getEmail());
            }
        } else if (!TextUtils.isEmpty(telephone)) {
            billingPhone.setText(telephone);
            billingPhone.setEnabled(false);
        } else {
            billingPhone.setEnabled(true);
        }

        // Shows the loading state, which stays up until the coupon request that follows finishes.
        getGiftCardCustomization();
    }

    /**
     * Every exit path on this screen uses this so the slide-out animation matches the way the
     * screen came in.
     */
    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * The three request codes started by this screen are handled here and return early. Any other
     * result goes to super and then to Stripe, which reports the outcome of
     * handleNextActionForPayment to PaymentResultCallback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppConstants.INTENT_REQUEST_SELECT_PAYMENT) {
            if (resultCode == RESULT_OK && data != null) {
                // Despite the key's name, the extra holds the whole parcelable method, which
                // updatePaymentMethod redraws right away.
                selectedMethod = data.getParcelableExtra("SelectedPaymentMethodId");
                updatePaymentMethod();
            }
            return;
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_SELFCARE_PURCHASE_SUCCESS) {
            if (resultCode == RESULT_OK) {
                onFinish();
            }
            return;
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_SELECT_STORE) {
            if (resultCode == RESULT_OK && data != null) {
                String storeId = data.getStringExtra("selectedStoreId");
                if (storeId != null) {
                    showLoading();
                    Utils.loadStoreAndMenusAndChangeContext(this, storeId, (Boolean success) -> {
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        UserREST user = SnappySingleton.getUser();
                        if (success == Boolean.TRUE && user != null) {
                            purchaseGiftCard(user, storeId);
                        }
                    });
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Handle the result of the Stripe payment authentication
        stripe.onPaymentResult(requestCode, data, new SelfcareGiftCardActivity.PaymentResultCallback(this));
    }

    /**
     * Only the amount text and the payment method are kept; buttons and bonus rows come from the
     * server and are rebuilt when onCreate requests the customization again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_STATE_AMOUNT_STRING, amountString);
        outState.putParcelable(SAVE_STATE_SELECTED_PAYMENT_METHOD, selectedMethod);
        super.onSaveInstanceState(outState);
    }

    /**
     * A missing fromSystemTab extra counts as true. In that case an empty store id is sent for the
     * customization, while coupons are always loaded for the intent's store id. On failure the
     * loading state is hidden, the error is shown, and no amount buttons or bonus rows are built.
     */
    private void getGiftCardCustomization() {
        showLoading();
        boolean fromSystemTab = getIntent().getBooleanExtra(INTENT_FROM_SYSTEM_TAB, true);
        String storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        String customizationStoreId = fromSystemTab ? "" : storeId;
        requestCustomization(customizationStoreId, new SnappyRequestCallback<GiftcardSelfcareCustomization>() {
            @Override
            public void onSuccess(GiftcardSelfcareCustomization giftcardSelfcareCustomization, Header[] headers, int statusCode) {
                loadCoupons(storeId, giftcardSelfcareCustomization);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                hideLoading();
                Toast.makeText(SelfcareGiftCardActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hook that subclasses can override to fetch the customization elsewhere; the result must
     * still arrive through the given callback so the coupon chain continues.
     */
    protected void requestCustomization(String storeId, SnappyRequestCallback<GiftcardSelfcareCustomization> callback) {
        SnappyRESTClient.getGiftCardCustomization(this, storeId, callback);
    }

    /**
     * Coupons are needed only to turn bonus coupon codes into names. On failure loadCustomization
     * still runs with null, so the bonus rows fall back to the raw codes instead of disappearing.
     */
    private void loadCoupons(String storeId, GiftcardSelfcareCustomization giftcardSelfcareCustomization) {
        SnappyRESTClient.getCouponsForUser(this, storeId, new SnappyRequestCallback<StoreCouponREST[]>() {
            @Override
            public void onSuccess(StoreCouponREST[] storeCouponRES, Header[] headers, int statusCode) {
                hideLoading();
                loadCustomization(storeCouponRES, giftcardSelfcareCustomization);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                hideLoading();
                loadCustomization(null, giftcardSelfcareCustomization);
            }
        });
    }

    /**
     * Does nothing for a null customization. Preset amounts alternate between two columns: even
     * indices go left, odd go right, so amounts 10, 25, 50 give 10 and 50 on the left and 25 on
     * the right. Each button's click goes to changeCheckedButton.
     */
    private void loadCustomization(StoreCouponREST[] coupons, GiftcardSelfcareCustomization giftcardSelfcareCustomization) {
        if (giftcardSelfcareCustomization != null) {
            if (!Utils.isEmpty(giftcardSelfcareCustomization.amounts)) {
                for (int i = 0; i < giftcardSelfcareCustomization.amounts.size(); i += 2) {
                    MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, leftAmountBtnGroup, false);
                    button.setText(UIUtils.getCurrencyStringWithoutCents(giftcardSelfcareCustomization.amounts.get(i).doubleValue(), locale));
                    button.setOnClickListener((View v) -> {
                        changeCheckedButton((MaterialButton) v);
                    });
                    leftAmountBtnGroup.addView(button);
                }

                for (int i = 1; i < giftcardSelfcareCustomization.amounts.size(); i += 2) {
                    MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, rightAmountBtnGroup, false);
                    button.setText(UIUtils.getCurrencyStringWithoutCents(giftcardSelfcareCustomization.amounts.get(i).doubleValue(), locale));
                    button.setOnClickListener((View v) -> {
                        changeCheckedButton((MaterialButton) v);
                    });
                    rightAmountBtnGroup.addView(button);
                }
            }

            // The custom field is hidden only when custom amounts are off and presets exist. With
            // no presets it stays visible even if custom amounts are off, so there is always a way
            // to enter an amount.
            if (!giftcardSelfcareCustomization.allowCustomizedAmount && !Utils.isEmpty(giftcardSelfcareCustomization.amounts)) {
                customAmountLayout.setVisibility(View.GONE);
            } else {
                customAmountLayout.setVisibility(View.VISIBLE);
                // Added after the currency watcher from onCreate, so it sees the text after that
                // watcher has handled the edit.
                customAmountField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing a custom amount clears any preset selection. Emptying the field
                        // does not, because changeCheckedButton empties the field itself when a
                        // preset is picked, and clearing here would then undo that pick; with no
                        // preset picked, the amount becomes empty again.
                        if (!TextUtils.isEmpty(s)) {
                            changeCheckedButton(null);
                        } else {
                            updateAmountString();
                        }
                    }
                });
                if (Utils.isEmpty(giftcardSelfcareCustomization.amounts)) {
                    customAmountLayout.setHint(getString(R.string.amount_hint));
                } else {
                    customAmountLayout.setHint(getString(R.string.custom_amount_hint));
                }
            }

            // A column is shown only when at least one bonus has a value of that kind, and the
            // whole section is hidden when none does. For example, bonuses that all have zero cash
            // but some points hide the cash header and every cash cell.
            if (giftcardSelfcareCustomization.bonusesForReceiver != null && !Utils.isEmpty(giftcardSelfcareCustomization.bonusesForReceiver.bonuses)) {
                List<DepositBonus> bonuses = giftcardSelfcareCustomization.bonusesForReceiver.bonuses;
                boolean showCash = false;
                boolean showPoints = false;
                boolean showCoupons = false;
                for (DepositBonus bonus : bonuses) {
                    if (bonus.bonusCash > 0) {
                        showCash = true;
                    }
                    if (bonus.bonusPoints > 0) {
                        showPoints = true;
                    }
                    if (!Utils.isEmpty(bonus.bonusCoupons)) {
                        showCoupons = true;
                    }
                }

                if (!showCash && !showPoints && !showCoupons) {
                    bonusContainer.setVisibility(View.GONE);
                } else {
                    bonusContainer.setVisibility(View.VISIBLE);
                    if (!showCash) {
                        bonusCash.setVisibility(View.GONE);
                    }
                    if (!showPoints) {
                        bonusPoints.setVisibility(View.GONE);
                    }
                    if (!showCoupons) {
                        bonusCoupons.setVisibility(View.GONE);
                    }

                    // One row per bonus. The content root is passed only so the inflated row gets
                    // layout params; it is not attached there, and it is added to bonusTable at
                    // full width.
                    for (DepositBonus bonus : bonuses) {
                        View bonusRow = getLayoutInflater().inflate(R.layout.membership_deposit_bonus_row, (ViewGroup) findViewById(android.R.id.content), false);

                        TextView depositAmount = bonusRow.findViewById(R.id.deposit_amount);
                        TextView bonusCashItem = bonusRow.findViewById(R.id.bonus_cash);
                        TextView bonusPointsItem = bonusRow.findViewById(R.id.bonus_points);
                        TextView bonusCouponsItem = bonusRow.findViewById(R.id.bonus_coupons);

                        if (!showCash) {
                            bonusCashItem.setVisibility(View.GONE);
                        } else {
                            bonusCashItem.setText(UIUtils.getCurrencyStringWithoutCents(bonus.bonusCash, locale));
                        }

                        if (!showPoints) {
                            bonusPointsItem.setVisibility(View.GONE);
                        } else {
                            bonusPointsItem.setText(bonus.bonusPoints + "");
                        }

                        if (!showCoupons) {
                            bonusCouponsItem.setVisibility(View.GONE);
                        } else {
                            StringBuilder couponDescription = new StringBuilder();
                            // The null check covers a bonus without coupons when another bonus has
                            // some; its cell is then left empty while the column stays visible.
                            for (int i = 0; bonus.bonusCoupons != null && i < bonus.bonusCoupons.size(); ++i) {
                                if (i != 0) {
                                    couponDescription.append("\n");
                                }

                                BonusCoupon bonusCoupon = bonus.bonusCoupons.get(i);
                                // The raw code is shown unless a user coupon has the same code,
                                // and the first match wins. A bonus of qty 2 whose code matches a
                                // coupon named "Free Coffee" reads "2 x Free Coffee".
                                String couponName = bonusCoupon.code;
                                if (coupons != null) {
                                    for (StoreCouponREST userCoupon : coupons) {
                                        if (TextUtils.equals(userCoupon.code, bonusCoupon.code)) {
                                            couponName = userCoupon.name;
                                            break;
                                        }
                                    }
                                }
                                couponDescription.append(bonusCoupon.qty).append(" x ").append(couponName);
                            }

                            bonusCouponsItem.setText(couponDescription.toString());
                        }

                        // Equal min and max show a single amount; a max of -1 shows the "over"
                        // text with the minimum; anything else shows a range, so min 50 and max
                        // 100 fill the range string with both amounts.
                        if (bonus.amountDepositMin == bonus.amountDepositMax) {
                            depositAmount.setText(UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale));
                        } else if (bonus.amountDepositMax == -1) {
                            depositAmount.setText(getString(R.string.deposit_bonus_over, UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale)));
                        } else {
                            depositAmount.setText(getString(R.string.deposit_bonus_range, UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale),
                                    UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMax, locale)));
                        }

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        bonusTable.addView(bonusRow, params);
                    }
                }
            } else {
                bonusContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the previously checked button to unselected colors, then highlights the new one. Null
     * only deselects. The current button is assigned before the custom field is cleared, so the
     * empty-text watcher callback that fires meanwhile already sees the new button and records its
     * label rather than an empty amount.
     */
    private void changeCheckedButton(MaterialButton button) {
        if (checkedButton != null) {
            checkedButton.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeSuperLightGray));
            checkedButton.setTextColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
        }

        checkedButton = button;

        if (checkedButton != null) {
            checkedButton.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
            checkedButton.setTextColor(getResources().getColor(android.R.color.white));
            customAmountField.setText("");
        }

        updateAmountString();
    }

    /**
     * A checked button always wins over the field, so choosing a preset gives its label even if
     * the field still held text a moment before. With no button, the field text is used, or an
     * empty string when the field has no text.
     */
    private void updateAmountString() {
        if (checkedButton == null) {
            if (customAmountField.getText() == null) {
                amountString = "";
            } else {
                amountString = customAmountField.getText().toString();
            }
        } else {
            amountString = checkedButton.getText().toString();
        }
    }

    /**
     * Without a signed-in user it shows a general error and makes no request.
     */
    private void refreshPaymentMethodList() {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            UIUtils.showErrorMessage(this, getString(R.string.general_error));
            return;
        }

        SnappyRESTClient.getPaymentMethod(this, user, previews -> {
            // A method chosen earlier, whether restored from saved state or picked on the
            // selection screen, is kept. Otherwise the first returned method becomes the default.
            // The card row is drawn either way, even when the list is empty.
            if (selectedMethod == null) {
                if (!Utils.isEmpty(previews)) {
                    selectedMethod = previews[0];
                }
            }
            updatePaymentMethod();
        }, rest -> {
            updatePaymentMethod();
            if (rest != null) {
                UIUtils.showErrorMessage(this, rest.getMessage());
            } else {
                UIUtils.showErrorMessage(this, getString(R.string.general_error));
            }
        });
    }

    /**
     * Safe to call repeatedly: it resets the swipe, the click listener and the text on each call.
     * Right swipe is turned off so the row only acts as a button.
     */
    private void updatePaymentMethod() {
        SwipeLayout swipeLayout = paySelectCard.findViewById(R.id.credit_card_section);
        ((ImageView) swipeLayout.findViewById(R.id.credit_card_next)).setVisibility(View.VISIBLE);

        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
            // The current method, which may be null, is sent so the selection screen can start
            // from it; the choice returns under INTENT_REQUEST_SELECT_PAYMENT.
            intent.putExtra("paymentMethodId", selectedMethod);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_SELECT_PAYMENT);
        });

        TextView paymentNumber = swipeLayout.findViewById(R.id.credit_card_number);

        // Brands are matched without regard to case, and other brands clear the icon so a previous
        // card's logo does not linger.
        if (selectedMethod != null) {
            ImageView logo = swipeLayout.findViewById(R.id.credit_card_icon);
            if ("VISA".equalsIgnoreCase(selectedMethod.getBrand())) {
                logo.setImageResource(R.drawable.visa);
            } else if ("MasterCard".equalsIgnoreCase(selectedMethod.getBrand())) {
                logo.setImageResource(R.drawable.master_card);
            } else if ("AMEX".equalsIgnoreCase(selectedMethod.getBrand())) {
                logo.setImageResource(R.drawable.amex);
            } else {
                logo.setImageDrawable(null);
            }

            paymentNumber.setText(selectedMethod.getDisplayString());
        } else {
            paymentNumber.setText(R.string.select_payment_method);
        }
    }

    /**
     * Checks every field on each press so all errors show at once. focusSet makes the first
     * failing field in page order the one scrolled to and focused.
     */
    private void validate() {
        boolean hasError = false;
        boolean focusSet = false;
        // An empty amount shows only a toast: it has no error layout and does not take focus, so
        // the scroll goes to the next failing field.
        if (TextUtils.isEmpty(amountString)) {
            Toast.makeText(this, getString(R.string.empty_amount_error), Toast.LENGTH_LONG).show();
            hasError = true;
        }

        // Checked only when hasRecipient allows. The unformatted number must be at least 10
        // characters; a shorter entry such as a 9-character number fails.
        if (hasRecipient() && (TextUtils.isEmpty(giftCardPhone.getText()) || Utils.getUnformattedPhoneNumber(giftCardPhone.getText().toString()).length() < 10)) {
            giftCardPhoneLayout.setError(getString(R.string.missing_form_error, getString(R.string.recipient_phone)));
            focusOnView(giftCardPhoneLayout);
            giftCardPhone.requestFocus();
            hasError = true;
            focusSet = true;
        } else {
            giftCardPhoneLayout.setError(null);
        }

        if (hasRecipient() && TextUtils.isEmpty(giftCardName.getText())) {
            giftCardNameLayout.setError(getString(R.string.missing_form_error, getString(R.string.your_name)));
            if (!focusSet) {
                focusOnView(giftCardNameLayout);
                giftCardName.requestFocus();
                focusSet = true;
            }
            hasError = true;
        } else {
            giftCardNameLayout.setError(null);
        }

        // The billing phone is checked even when it was prefilled and locked in onCreate.
        if (TextUtils.isEmpty(billingPhone.getText()) || Utils.getUnformattedPhoneNumber(billingPhone.getText().toString()).length() < 10) {
            billingPhoneLayout.setError(getString(R.string.missing_form_error, getString(R.string.mobile)));
            if (!focusSet) {
                focusOnView(billingPhoneLayout);
                billingPhone.requestFocus();
                focusSet = true;
            }
            hasError = true;
        } else {
            billingPhoneLayout.setError(null);
        }

        if (TextUtils.isEmpty(billingEmail.getText()) || !Utils.isValidEmailAddress(billingEmail.getText().toString())) {
            billingEmailLayout.setError(getString(R.string.missing_form_error, getString(R.string.email)));
            if (!focusSet) {
                focusOnView(billingEmailLayout);
                billingEmail.requestFocus();
                focusSet = true;
            }
            hasError = true;
        } else {
            billingEmailLayout.setError(null);
        }

        // The card error is not an input, so it is scrolled to but not focused.
        if (selectedMethod == null) {
            cardError.setVisibility(View.VISIBLE);
            if (!focusSet) {
                focusOnView(cardError);
            }
            hasError = true;
        } else {
            cardError.setVisibility(View.GONE);
        }

        // Any failure stops here, before the dialog, so doGiftCard only runs with every field
        // passing.
        if (hasError) {
            return;
        }

        // The message is built from getConfirmMessage and read as HTML. Only the confirm button
        // goes on to doGiftCard; cancel, a tap outside or back leave the form as it is.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle((getString(R.string.confirm_purchase)))
                .setMessage(Html.fromHtml(getConfirmMessage()))
                .setPositiveButton(getString(R.string.confirm), (DialogInterface di, int which) -> {
                    di.dismiss();
                    doGiftCard();
                })
                .setNegativeButton(getString(R.string.cancel), (DialogInterface di, int which) -> {
                    di.dismiss();
                })
                .create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Hook; a subclass returning false skips the recipient phone and name checks.
     */
    protected boolean hasRecipient() {
        return true;
    }

    /**
     * Fills the confirmation text with the recipient phone without its leading one and the amount
     * text as shown on screen.
     */
    protected String getConfirmMessage() {
        return getString(R.string.confirm_gift_card_purchase_body, Utils.getPhoneNumberWithoutLeadingOne(giftCardPhone.getText().toString()), amountString);
    }

    /**
     * Posted so the scroll runs after pending layout, such as the height change from a new error
     * message, and goes to the view's top offset within its parent.
     */
    private void focusOnView(View view) {
        scrollView.post(() -> scrollView.scrollTo(0, view.getTop()));
    }


    /**
     * Does nothing unless a user is signed in and, when opened from the system tab, a white-label
     * group exists. When the group does not share gift cards across stores, the user picks a store
     * first and onActivityResult continues the purchase. Otherwise it buys for the intent's store
     * id.
     */
    protected void doGiftCard() {
        UserREST user = SnappySingleton.getUser();
        StoreGroup storeGroup = SnappySingleton.getInstance().whiteLabelGroup;
        boolean fromSystemTab = getIntent().getBooleanExtra(INTENT_FROM_SYSTEM_TAB, true);
        if (user != null && (storeGroup != null || !fromSystemTab)) {
            if (fromSystemTab && !storeGroup.giftCardShared) {
                Intent intent = SelectStoreActivity.getCreateIntent(this, null, null, null);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SELECT_STORE);
            } else {
                purchaseGiftCard(user, getIntent().getStringExtra(INTENT_STORE_ID));
            }
        }
    }

    /**
     * Shows loading, builds the request and sends it through purchase. Any exception while
     * building, such as an amount text that will not parse or a missing payment method, hides the
     * loading state and shows getPurchaseErrorText instead.
     */
    protected void purchaseGiftCard(UserREST user, String storeId) {
        showLoading();
        try {
            GiftcardSelfcareRequest request = new GiftcardSelfcareRequest();
            request.customMessage = giftCardMessage.getText().toString();
            request.senderName = giftCardName.getText().toString();
            request.receiverMobile = Utils.getUnformattedPhoneNumber(giftCardPhone.getText().toString());
            // The displayed amount is turned back into a number with the same locale's currency
            // format, so "$25.00" gives 25.0.
            request.amount = NumberFormat.getCurrencyInstance(locale).parse(amountString).doubleValue();
            request.paymentMethodId = selectedMethod.getPaymentMethodId();
            // The billing telephone comes from the user profile, not from the billing phone field.
            request.billingTelephone = user.getTelephone();
            request.billingEmail = billingEmail.getText().toString();
            request.storeId = storeId;
            purchase(user, storeId, request, new SnappyRequestCallback<GiftcardPaymentResponse>() {
                @Override
                public void onSuccess(GiftcardPaymentResponse giftcardPaymentResponse, Header[] headers, int statusCode) {
                    hideLoading();
                    // A missing response body counts as a failure and is reported in a snackbar.
                    if (giftcardPaymentResponse == null) {
                        UIUtils.showTapToDismissSnackbar(SelfcareGiftCardActivity.this, rootView, SelfcareGiftCardActivity.this.getString(R.string.error_general), R.color.snack_bar_failure_color);
                        return;
                    }

                    // A returned intent secret means the payment needs another step, such as card
                    // authentication. Stripe runs it and the result comes back through
                    // onActivityResult to PaymentResultCallback, not to this callback.
                    if (!TextUtils.isEmpty(giftcardPaymentResponse.intentSecret)) {
                        stripe.handleNextActionForPayment(SelfcareGiftCardActivity.this, giftcardPaymentResponse.intentSecret, giftcardPaymentResponse.stripeAccountId);
                    } else {
                        // With no secret, the payment needs nothing more and the success screen
                        // opens; its RESULT_OK later closes this form.
                        Intent successIntent = getSuccessIntent();
                        startActivityForResult(successIntent, AppConstants.INTENT_REQUEST_CODE_SELFCARE_PURCHASE_SUCCESS);
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    hideLoading();
                    Toast.makeText(SelfcareGiftCardActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, getPurchaseErrorText(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hook that subclasses can override to send the request elsewhere; the user argument is unused
     * here.
     */
    protected void purchase(UserREST user, String storeId, GiftcardSelfcareRequest request, SnappyRequestCallback<GiftcardPaymentResponse> callback) {
        SnappyRESTClient.purchaseGiftCard(this, storeId, request, callback);
    }

    /**
     * A string resource id, not text, shown when the request could not be built or sent.
     */
    protected int getPurchaseErrorText() {
        return R.string.gift_card_error;
    }

    /**
     * A null field text gives an empty phone; the leading one is removed before the phone is
     * passed to the success screen.
     */
    protected Intent getSuccessIntent() {
        String recipientPhone = "";
        if (giftCardPhone.getText() != null) {
            recipientPhone = giftCardPhone.getText().toString();
        }
        return SelfcarePurchaseSuccessActivity.getCreateIntent(this,
                SelfcarePurchaseSuccessActivity.SelfcareType.GIFT_CARD,
                null,
                Utils.getPhoneNumberWithoutLeadingOne(recipientPhone));
    }

    /**
     * Holds the activity through a WeakReference so a pending Stripe callback does not keep a
     * destroyed screen alive; each method returns quietly when the activity is gone.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<SelfcareGiftCardActivity> activityRef;

        PaymentResultCallback(@NonNull SelfcareGiftCardActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final SelfcareGiftCardActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.hideLoading();
            StripeIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            // RequiresCapture means the payment is authorized and waiting to be captured, so it
            // counts as paid, the same as Succeeded.
            if (status == StripeIntent.Status.Succeeded || status == StripeIntent.Status.RequiresCapture) {
                Intent successIntent = activity.getSuccessIntent();
                activity.startActivityForResult(successIntent, AppConstants.INTENT_REQUEST_CODE_SELFCARE_PURCHASE_SUCCESS);
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else if (status == StripeIntent.Status.Processing) {
                // Payment is still being processed and may eventually succeed.
                UIUtils.showTapToDismissSnackbar(activity, activity.rootView, "Your payment is still being processed. Please contact the store to confirm if the order was successful or not", R.color.snack_bar_failure_color);
            } else {
                // Any other status, such as a failed authentication, shows Stripe's failure
                // message.
                String message = result.getFailureMessage();
                UIUtils.showTapToDismissSnackbar(activity, activity.rootView, message, R.color.snack_bar_failure_color);
            }
        }

        /**
         * Shows the exception's own text in a snackbar; unlike onSuccess, it does not call
         * hideLoading.
         */
        @Override
        public void onError(@NonNull Exception e) {
            final SelfcareGiftCardActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            UIUtils.showTapToDismissSnackbar(activity, activity.rootView, e.toString(), R.color.snack_bar_failure_color);
        }
    }
}
