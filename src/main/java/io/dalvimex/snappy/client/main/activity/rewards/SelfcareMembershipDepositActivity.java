package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.DepositCustomizationResponse;
import io.dalvimex.snappy.client.model.reward.GiftcardPaymentResponse;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareCustomization;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareRequest;
import io.dalvimex.snappy.client.model.reward.MembershipDepositSelfcareRequest;
import io.dalvimex.snappy.client.model.reward.RWSelfcarePaymentTransactionResponse;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;

import java.util.UUID;

/**
 * Tops up the customer's membership balance at a store. This is the gift card flow (preset or
 * custom amount, bonus tiers, billing details, saved card, Stripe next action, success screen on
 * request 60) without a recipient, as the deposit goes to the member's own account. Only the REST
 * calls, the texts, the success type and when a store must be picked differ.
 */
public class SelfcareMembershipDepositActivity extends SelfcareGiftCardActivity {

    /**
     * An empty storeId makes the user pick the store whose membership receives the deposit.
     */
    public static Intent getCreateIntent(Activity context, String storeId, boolean fromSystemTab) {
        return SelfcareGiftCardActivity.getCreateIntent(context, storeId, fromSystemTab)
                .setClass(context, SelfcareMembershipDepositActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.membership_deposit);
        findViewById(R.id.gift_card_recipient_section).setVisibility(View.GONE);
    }

    @Override
    protected void requestCustomization(String storeId, SnappyRequestCallback<GiftcardSelfcareCustomization> callback) {
        SnappyRESTClient.getMembershipDepositCustomization(this, storeId, new SnappyRequestCallback<DepositCustomizationResponse>() {
            @Override
            public void onSuccess(DepositCustomizationResponse deposit, Header[] headers, int statusCode) {
                // The deposit's options take the gift card's shape, its bonuses those of the receiver.
                GiftcardSelfcareCustomization customization = null;
                if (deposit != null) {
                    customization = new GiftcardSelfcareCustomization();
                    customization.amounts = deposit.amounts;
                    customization.allowCustomizedAmount = deposit.allowCustomizedAmount;
                    customization.bonusesForReceiver = deposit;
                }
                callback.onSuccess(customization, headers, statusCode);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                callback.onError(errorREST);
            }
        });
    }

    @Override
    protected boolean hasRecipient() {
        return false;
    }

    @Override
    protected String getConfirmMessage() {
        return getString(R.string.confirm_deposit_purchase_body, amountString);
    }

    /**
     * A membership belongs to one store, so without a store id the user picks one first (request
     * 56) and the purchase continues in onActivityResult.
     */
    @Override
    protected void doGiftCard() {
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            return;
        }
        String storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        if (TextUtils.isEmpty(storeId)) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            startActivityForResult(SelectStoreActivity.getCreateIntent(this, null, null, null), AppConstants.INTENT_REQUEST_CODE_SELECT_STORE);
        } else {
            purchaseGiftCard(user, storeId);
        }
    }

    /**
     * The amount, card and billing details are read from the form as for a gift card.
     */
    @Override
    protected void purchase(UserREST user, String storeId, GiftcardSelfcareRequest giftCard, SnappyRequestCallback<GiftcardPaymentResponse> callback) {
        MembershipDepositSelfcareRequest request = new MembershipDepositSelfcareRequest();
        request.transactionId = UUID.randomUUID().toString();
        request.storeId = storeId;
        // The deposit goes to the member's own account, identified by the user's phone.
        request.telephone = user.getTelephone();
        request.amount = giftCard.amount;
        request.paymentMethodId = giftCard.paymentMethodId;
        request.billingTelephone = giftCard.billingTelephone;
        request.billingEmail = giftCard.billingEmail;
        request.billingName = user.getNameString();
        SnappyRESTClient.purchaseMembershipDeposit(this, storeId, request, new SnappyRequestCallback<RWSelfcarePaymentTransactionResponse>() {
            @Override
            public void onSuccess(RWSelfcarePaymentTransactionResponse response, Header[] headers, int statusCode) {
                callback.onSuccess(response, headers, statusCode);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                callback.onError(errorREST);
            }
        });
    }

    @Override
    protected int getPurchaseErrorText() {
        return R.string.membership_deposit_error;
    }

    @Override
    protected Intent getSuccessIntent() {
        return SelfcarePurchaseSuccessActivity.getCreateIntent(this,
                SelfcarePurchaseSuccessActivity.SelfcareType.MEMBERSHIP_DEPOSIT, amountString, null);
    }
}
