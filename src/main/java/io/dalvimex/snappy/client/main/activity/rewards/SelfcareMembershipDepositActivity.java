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
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectPaymentMethodActivity;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.BonusCoupon;
import io.dalvimex.snappy.client.model.menu.DepositBonus;
import io.dalvimex.snappy.client.model.reward.DepositCustomizationResponse;
import io.dalvimex.snappy.client.model.reward.MembershipDepositSelfcareRequest;
import io.dalvimex.snappy.client.model.reward.RWSelfcarePaymentTransactionResponse;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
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
import java.util.UUID;

/**
 * Tops up the customer's membership balance at a store: a preset or custom amount, the bonus
 * tiers the deposit earns, billing details and a saved card. The flow follows
 * SelfcareGiftCardActivity: the purchase goes to the backend, a Stripe next action runs when the
 * backend asks for one, and SelfcarePurchaseSuccessActivity (request 60) closes both screens.
 */
public class SelfcareMembershipDepositActivity extends SnappyActivity {
    private Locale locale = Locale.CANADA;
    private Stripe stripe;
    private ScrollView scrollView;
    private LinearLayout leftAmountBtnGroup;
    private LinearLayout rightAmountBtnGroup;
    private TextInputEditText customAmountField;
    private TextInputLayout customAmountLayout;
    private MaterialButton checkedButton;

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

    private PaymentMethodPreview selectedMethod;

    private String amountString = "";

    public static final String INTENT_STORE_ID = "storeId";
    public static final String INTENT_FROM_SYSTEM_TAB = "fromSystemTab";
    public static final String SAVE_STATE_SELECTED_PAYMENT_METHOD = "selectedMethod";
    public static final String SAVE_STATE_AMOUNT_STRING = "amountString";

    private static final int SELECT_PAYMENT_METHOD_REQUEST = 10;
    private static final int SELECT_STORE_REQUEST = 56;
    private static final int PURCHASE_SUCCESS_REQUEST = 60;

    /**
     * An empty storeId makes the user pick the store whose membership receives the deposit.
     */
    public static Intent getCreateIntent(Activity context, String storeId, boolean fromSystemTab) {
        Intent intent = new Intent(context, SelfcareMembershipDepositActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_FROM_SYSTEM_TAB, fromSystemTab);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfcare_membership_deposit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);
            View customView = actionBar.getCustomView();
            customView.findViewById(R.id.action_bar_back).setOnClickListener((View view) -> onFinish());
            customView.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
            ((TextView) customView.findViewById(R.id.action_bar_title)).setText(R.string.membership_deposit);
        }

        if (savedInstanceState != null) {
            this.amountString = savedInstanceState.getString(SAVE_STATE_AMOUNT_STRING, "");
            this.selectedMethod = savedInstanceState.getParcelable(SAVE_STATE_SELECTED_PAYMENT_METHOD);
        }

        stripe = new Stripe(getApplicationContext(), "YOUR_STRIPE_PUBLISHABLE_KEY");
        scrollView = findViewById(R.id.deposit_scrollview);
        leftAmountBtnGroup = findViewById(R.id.left_column_buttons);
        rightAmountBtnGroup = findViewById(R.id.right_column_buttons);

        customAmountLayout = findViewById(R.id.custom_amount_layout);
        customAmountField = findViewById(R.id.custom_amount_field);
        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(customAmountField, false);
        currencyTextWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(locale));
        customAmountField.addTextChangedListener(currencyTextWatcher);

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

        Button purchaseButton = findViewById(R.id.deposit_purchase_button);
        purchaseButton.setOnClickListener((View view) -> validate());

        // The card row is bound at once, so it can be tapped even before the saved cards arrive.
        updatePaymentMethod();
        refreshPaymentMethodList();

        billingPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        UserREST user = SnappySingleton.getUser();
        String telephone = PreferenceUtils.getTelephone(this);
        if (user != null) {
            billingPhone.setText(user.getTelephone());
            billingPhone.setEnabled(false);
            if (!Utils.isEmpty(user.getEmail())) {
                billingEmail.setText(user.getEmail());
            }
        } else if (!TextUtils.isEmpty(telephone)) {
            billingPhone.setText(telephone);
            billingPhone.setEnabled(false);
        } else {
            billingPhone.setEnabled(true);
        }

        getDepositCustomization();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PAYMENT_METHOD_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                selectedMethod = data.getParcelableExtra("SelectedPaymentMethodId");
                updatePaymentMethod();
            }
            return;
        } else if (requestCode == PURCHASE_SUCCESS_REQUEST) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                onFinish();
            }
            return;
        } else if (requestCode == SELECT_STORE_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                String storeId = data.getStringExtra("selectedStoreId");
                if (storeId != null) {
                    showLoading();
                    // The deposit goes to the picked store once its context has loaded.
                    Utils.loadStoreAndMenusAndChangeContext(this, storeId, (Boolean success) -> {
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        UserREST user = SnappySingleton.getUser();
                        if (success == Boolean.TRUE && user != null) {
                            purchaseDeposit(user, storeId);
                        }
                    });
                }
            }
            return;
        }

        // Anything else is the Stripe next-action result.
        super.onActivityResult(requestCode, resultCode, data);
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVE_STATE_AMOUNT_STRING, amountString);
        outState.putParcelable(SAVE_STATE_SELECTED_PAYMENT_METHOD, selectedMethod);
        super.onSaveInstanceState(outState);
    }

    private void getDepositCustomization() {
        showLoading();
        // As for gift cards, the system tab asks for the group's customization (empty store id);
        // coupons are loaded for the intent's store either way.
        boolean fromSystemTab = getIntent().getBooleanExtra(INTENT_FROM_SYSTEM_TAB, true);
        String storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        String customizationStoreId = fromSystemTab ? "" : storeId;
        SnappyRESTClient.getMembershipDepositCustomization(this, customizationStoreId, new SnappyRequestCallback<DepositCustomizationResponse>() {
            @Override
            public void onSuccess(DepositCustomizationResponse customization, Header[] headers, int statusCode) {
                if (isDestroyed()) {
                    return;
                }
                loadCoupons(storeId, customization);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                Toast.makeText(SelfcareMembershipDepositActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Coupons only turn bonus coupon codes into names; without them the codes are shown.
     */
    private void loadCoupons(String storeId, DepositCustomizationResponse customization) {
        SnappyRESTClient.getCouponsForUser(this, storeId, new SnappyRequestCallback<StoreCouponREST[]>() {
            @Override
            public void onSuccess(StoreCouponREST[] coupons, Header[] headers, int statusCode) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                loadCustomization(coupons, customization);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                loadCustomization(null, customization);
            }
        });
    }

    private void loadCustomization(StoreCouponREST[] coupons, DepositCustomizationResponse customization) {
        if (customization == null) {
            bonusContainer.setVisibility(View.GONE);
            return;
        }
        leftAmountBtnGroup.removeAllViews();
        rightAmountBtnGroup.removeAllViews();
        if (!Utils.isEmpty(customization.amounts)) {
            // Preset amounts alternate between the two columns: even indices left, odd right.
            for (int i = 0; i < customization.amounts.size(); i++) {
                LinearLayout column = i % 2 == 0 ? leftAmountBtnGroup : rightAmountBtnGroup;
                MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, column, false);
                button.setText(UIUtils.getCurrencyStringWithoutCents(customization.amounts.get(i).doubleValue(), locale));
                button.setOnClickListener((View v) -> changeCheckedButton((MaterialButton) v));
                column.addView(button);
            }
        }

        // With no presets the custom field always shows, or no amount could be entered.
        if (!customization.allowCustomizedAmount && !Utils.isEmpty(customization.amounts)) {
            customAmountLayout.setVisibility(View.GONE);
        } else {
            customAmountLayout.setVisibility(View.VISIBLE);
            customAmountField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing an amount deselects the presets. Emptying the field keeps a picked
                    // preset, but with no preset the amount becomes empty again.
                    if (!TextUtils.isEmpty(s)) {
                        changeCheckedButton(null);
                    } else {
                        updateAmountString();
                    }
                }
            });
            if (Utils.isEmpty(customization.amounts)) {
                customAmountLayout.setHint(getString(R.string.amount_hint));
            } else {
                customAmountLayout.setHint(getString(R.string.custom_amount_hint));
            }
        }

        showBonuses(coupons, customization.bonuses);
    }

    /**
     * A column (cash, points, coupons) shows only when some tier has a value for it, and every row
     * hides the same columns so the table stays aligned.
     */
    private void showBonuses(StoreCouponREST[] coupons, List<DepositBonus> bonuses) {
        bonusTable.removeAllViews();
        if (Utils.isEmpty(bonuses)) {
            bonusContainer.setVisibility(View.GONE);
            return;
        }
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
            return;
        }
        bonusContainer.setVisibility(View.VISIBLE);
        bonusCash.setVisibility(showCash ? View.VISIBLE : View.GONE);
        bonusPoints.setVisibility(showPoints ? View.VISIBLE : View.GONE);
        bonusCoupons.setVisibility(showCoupons ? View.VISIBLE : View.GONE);

        for (DepositBonus bonus : bonuses) {
            View bonusRow = getLayoutInflater().inflate(R.layout.membership_deposit_bonus_row, bonusTable, false);
            TextView depositAmount = bonusRow.findViewById(R.id.deposit_amount);
            TextView bonusCashItem = bonusRow.findViewById(R.id.bonus_cash);
            TextView bonusPointsItem = bonusRow.findViewById(R.id.bonus_points);
            TextView bonusCouponsItem = bonusRow.findViewById(R.id.bonus_coupons);

            if (showCash) {
                bonusCashItem.setText(UIUtils.getCurrencyStringWithoutCents(bonus.bonusCash, locale));
            } else {
                bonusCashItem.setVisibility(View.GONE);
            }

            if (showPoints) {
                bonusPointsItem.setText(String.valueOf(bonus.bonusPoints));
            } else {
                bonusPointsItem.setVisibility(View.GONE);
            }

            if (showCoupons) {
                StringBuilder couponDescription = new StringBuilder();
                if (bonus.bonusCoupons != null) {
                    for (int i = 0; i < bonus.bonusCoupons.size(); ++i) {
                        if (i != 0) {
                            couponDescription.append("\n");
                        }
                        BonusCoupon bonusCoupon = bonus.bonusCoupons.get(i);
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
                }
                bonusCouponsItem.setText(couponDescription.toString());
            } else {
                bonusCouponsItem.setVisibility(View.GONE);
            }

            // Same tier labels as the gift card: one amount, "over" for an open end (-1), or a
            // range.
            if (bonus.amountDepositMin == bonus.amountDepositMax) {
                depositAmount.setText(UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale));
            } else if (bonus.amountDepositMax == -1) {
                depositAmount.setText(getString(R.string.deposit_bonus_over, UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale)));
            } else {
                depositAmount.setText(getString(R.string.deposit_bonus_range, UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMin, locale),
                        UIUtils.getCurrencyStringWithoutCents(bonus.amountDepositMax, locale)));
            }

            bonusTable.addView(bonusRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Null deselects every preset, so the amount then comes from the custom field.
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

    private void updateAmountString() {
        if (checkedButton != null) {
            amountString = checkedButton.getText().toString();
        } else if (customAmountField.getText() == null) {
            amountString = "";
        } else {
            amountString = customAmountField.getText().toString();
        }
    }

    private void refreshPaymentMethodList() {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            UIUtils.showErrorMessage(this, getString(R.string.general_error));
            return;
        }

        SnappyRESTClient.getPaymentMethod(this, user, previews -> {
            // A card picked earlier (or restored) is kept; otherwise the first saved card is the
            // default.
            if (selectedMethod == null && !Utils.isEmpty(previews)) {
                selectedMethod = previews[0];
            }
            updatePaymentMethod();
        }, rest -> {
            if (rest != null) {
                UIUtils.showErrorMessage(this, rest.getMessage());
            } else {
                UIUtils.showErrorMessage(this, getString(R.string.general_error));
            }
        });
    }

    private void updatePaymentMethod() {
        SwipeLayout swipeLayout = paySelectCard.findViewById(R.id.credit_card_section);
        swipeLayout.findViewById(R.id.credit_card_next).setVisibility(View.VISIBLE);

        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
            intent.putExtra("paymentMethodId", selectedMethod);
            startActivityForResult(intent, SELECT_PAYMENT_METHOD_REQUEST);
        });

        TextView paymentNumber = swipeLayout.findViewById(R.id.credit_card_number);
        ImageView logo = swipeLayout.findViewById(R.id.credit_card_icon);
        if (selectedMethod != null) {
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
            logo.setImageDrawable(null);
            paymentNumber.setText(R.string.select_payment_method);
        }
    }

    private void validate() {
        boolean hasError = false;
        boolean focusSet = false;
        if (TextUtils.isEmpty(amountString)) {
            Toast.makeText(this, getString(R.string.empty_amount_error), Toast.LENGTH_LONG).show();
            hasError = true;
        }

        if (TextUtils.isEmpty(billingPhone.getText()) || Utils.getUnformattedPhoneNumber(billingPhone.getText().toString()).length() < 10) {
            billingPhoneLayout.setError(getString(R.string.missing_form_error, getString(R.string.mobile)));
            focusOnView(billingPhoneLayout);
            billingPhone.requestFocus();
            focusSet = true;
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

        if (selectedMethod == null) {
            cardError.setVisibility(View.VISIBLE);
            if (!focusSet) {
                focusOnView(cardError);
            }
            hasError = true;
        } else {
            cardError.setVisibility(View.GONE);
        }

        if (hasError) {
            return;
        }

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_purchase))
                .setMessage(Html.fromHtml(getString(R.string.confirm_deposit_purchase_body, amountString)))
                .setPositiveButton(getString(R.string.confirm), (DialogInterface di, int which) -> {
                    di.dismiss();
                    doDeposit();
                })
                .setNegativeButton(getString(R.string.cancel), (DialogInterface di, int which) -> di.dismiss())
                .create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void focusOnView(View view) {
        scrollView.post(() -> scrollView.scrollTo(0, view.getTop()));
    }

    /**
     * A membership belongs to one store, so without a store id the user picks one first (request
     * 56) and the purchase continues in onActivityResult.
     */
    private void doDeposit() {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            return;
        }
        String storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        if (TextUtils.isEmpty(storeId)) {
            Intent intent = SelectStoreActivity.getCreateIntent(this, null, null, null);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            startActivityForResult(intent, SELECT_STORE_REQUEST);
        } else {
            purchaseDeposit(user, storeId);
        }
    }

    private void purchaseDeposit(UserREST user, String storeId) {
        showLoading();
        try {
            MembershipDepositSelfcareRequest request = new MembershipDepositSelfcareRequest();
            request.transactionId = UUID.randomUUID().toString();
            request.storeId = storeId;
            // The deposit goes to the member's own account, identified by the user's phone.
            request.telephone = user.getTelephone();
            // Parsed back with the same Canadian currency format it is shown in ("$25" → 25.0).
            request.amount = NumberFormat.getCurrencyInstance(locale).parse(amountString).doubleValue();
            request.paymentMethodId = selectedMethod.getPaymentMethodId();
            request.billingTelephone = user.getTelephone();
            request.billingEmail = billingEmail.getText().toString();
            request.billingName = user.getNameString();
            final String paidAmount = amountString;
            SnappyRESTClient.purchaseMembershipDeposit(this, storeId, request, new SnappyRequestCallback<RWSelfcarePaymentTransactionResponse>() {
                @Override
                public void onSuccess(RWSelfcarePaymentTransactionResponse response, Header[] headers, int statusCode) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    if (response == null) {
                        UIUtils.showTapToDismissSnackbar(SelfcareMembershipDepositActivity.this, rootView, getString(R.string.error_general), R.color.snack_bar_failure_color);
                        return;
                    }
                    if (!TextUtils.isEmpty(response.intentSecret)) {
                        // The payment needs an extra step (card authentication); it ends in
                        // onActivityResult and PaymentResultCallback.
                        stripe.handleNextActionForPayment(SelfcareMembershipDepositActivity.this, response.intentSecret, response.stripeAccountId);
                    } else {
                        showSuccess(paidAmount);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(SelfcareMembershipDepositActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            hideLoading();
            Toast.makeText(this, R.string.membership_deposit_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showSuccess(String paidAmount) {
        Intent successIntent = SelfcarePurchaseSuccessActivity.getCreateIntent(this,
                SelfcarePurchaseSuccessActivity.SelfcareType.MEMBERSHIP_DEPOSIT,
                paidAmount,
                null);
        startActivityForResult(successIntent, PURCHASE_SUCCESS_REQUEST);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Holds the activity weakly, so a late Stripe result does not keep a finished screen alive.
     */
    private static final class PaymentResultCallback implements ApiResultCallback<PaymentIntentResult> {
        @NonNull
        private final WeakReference<SelfcareMembershipDepositActivity> activityRef;

        PaymentResultCallback(@NonNull SelfcareMembershipDepositActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final SelfcareMembershipDepositActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.hideLoading();
            StripeIntent.Status status = result.getIntent().getStatus();
            // An authorised charge (RequiresCapture) counts as paid, like Succeeded.
            if (status == StripeIntent.Status.Succeeded || status == StripeIntent.Status.RequiresCapture) {
                activity.showSuccess(activity.amountString);
            } else if (status == StripeIntent.Status.Processing) {
                UIUtils.showTapToDismissSnackbar(activity, activity.rootView, activity.getString(R.string.payment_still_processing), R.color.snack_bar_failure_color);
            } else {
                UIUtils.showTapToDismissSnackbar(activity, activity.rootView, result.getFailureMessage(), R.color.snack_bar_failure_color);
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final SelfcareMembershipDepositActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.hideLoading();
            UIUtils.showTapToDismissSnackbar(activity, activity.rootView, e.toString(), R.color.snack_bar_failure_color);
        }
    }
}
