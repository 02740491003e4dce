/*
 * Collects a card's number, expiry, security code, cardholder name and postal code, then registers
 * the card through one of two routes chosen by the current store's payment provider. For
 * non-"GLOBAL" stores, the Add handler fetches a setup-intent secret from the backend and calls
 * stripe.confirmSetupIntent. That confirmation finishes later in onActivityResult through
 * stripe.onSetupResult. For "GLOBAL" stores, the card is posted to the backend with
 * addPaymentMethod. A scan link opens card.io, whose result pre-fills the form. The Add button is
 * disabled while a request runs and re-enabled on every outcome, and success returns RESULT_OK and
 * closes the screen.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Address;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

public class AddPaymentActivity extends SnappyActivity {
    /**
     * Marks the card.io scan result in onActivityResult; every other request code is passed to
     * Stripe as a setup result.
     */
    private static final int MY_SCAN_REQUEST_CODE = 1111;
    public static final String TAG = "AddPaymentActivity";

    private CreditCardForm creditCardForm;
    private EditText cardHolderName;
    private EditText cardPostalCode;
    /**
     * Kept as a field so the asynchronous callbacks and onActivityResult can re-enable it once a
     * request ends.
     */
    private TextView right;
    private UserREST user;
    /**
     * Also used in onActivityResult, so it must be created in onCreate before any result can
     * arrive.
     */
    private Stripe stripe;

    public AddPaymentActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_general);
            UIUtils.setActionBarStyles(this, actionBar);
        }

        stripe = new Stripe(getApplicationContext(), "YOUR_STRIPE_PUBLISHABLE_KEY");
        // Captured once at creation and used only by the backend ("GLOBAL") route.
        user = SnappySingleton.getUser();

        TextView left = (TextView) findViewById(R.id.action_bar_left);
        left.setVisibility(View.VISIBLE);
        left.setText(R.string.cancel);
        left.setOnClickListener(v -> finish());

        right = (TextView) findViewById(R.id.action_bar_right);
        right.setVisibility(View.VISIBLE);
        right.setText(R.string.add);
        // Checks run in the order card, holder name, postal code; the first failure shows a dialog
        // and returns before any loading state is shown.
        right.setOnClickListener(v -> {
            if (!creditCardForm.isCreditCardValid()) {
                alterErrorDialog(getString(R.string.enter_valid_card));
                return;
            }
            if (TextUtils.isEmpty(cardHolderName.getText())) {
                alterErrorDialog(getString(R.string.enter_card_holder_name));
                return;
            }
            if (TextUtils.isEmpty(cardPostalCode.getText())) {
                alterErrorDialog(getString(R.string.enter_postal_code));
                return;
            }
            showLoading();
            // Stops a second tap from starting a parallel request; each failure branch below turns
            // it back on.
            right.setEnabled(false);
            // Built before the network call, so the callback uses the form values as they were
            // when Add was tapped.
            PaymentMethod method = getPaymentMethodRest();
            StoreREST store = SnappySingleton.getStore();
            // A null store takes the Stripe route; only a provider exactly equal to "GLOBAL"
            // (case-sensitive) uses the backend route.
            if (store == null || !"GLOBAL".equals(store.settings.paymentProvider)) {
                SnappyRESTClient.getStripeSetupIntent(this, response -> {
                    // A null response or an empty secret cannot confirm a setup intent, so it is
                    // handled like a request failure.
                    if (response == null || TextUtils.isEmpty(response.getSecret())) {
                        hideLoading();
                        right.setEnabled(true);
                        Log.e(TAG, "Add payment fail.");
                        alterErrorDialog(getString(R.string.error_add_payment_empty_stripe_secret));
                        return;
                    }
                    // Expiry strings come from getPaymentMethodRest, which builds them from ints,
                    // so parseInt receives plain digits.
                    PaymentMethodCreateParams.Card cardParams = new PaymentMethodCreateParams.Card.Builder()
                            .setNumber(method.getNo())
                            .setExpiryMonth(Integer.parseInt(method.getExpiredMonth()))
                            .setExpiryYear(Integer.parseInt(method.getExpiredYear()))
                            .setCvc(method.getCsv())
                            .build();
                    com.stripe.android.model.PaymentMethod.BillingDetails billingDetails = new com.stripe.android.model.PaymentMethod.BillingDetails.Builder()
                            .setName(method.getName())
                            .setAddress(new Address.Builder()
                                    .setPostalCode(method.getPostalCode())
                                    .build())
                            .build();
                    ConfirmSetupIntentParams confirmParams = ConfirmSetupIntentParams.create(
                            PaymentMethodCreateParams.create(cardParams, billingDetails),
                            response.getSecret()
                    );
                    // The outcome is not returned here; it reaches onActivityResult, and the
                    // loading indicator stays up until then.
                    stripe.confirmSetupIntent(this, confirmParams);
                }, error -> {
                    hideLoading();
                    right.setEnabled(true);
                    Log.e(TAG, "Add payment fail.");
                    // A null error passes an empty string as the message argument of the format
                    // resource.
                    alterErrorDialog(getString(R.string.error_add_payment, (error == null ? "" : error.getMessage())));
                });
            } else {
                // Success closes with RESULT_OK, which PaymentListActivity uses to reload its
                // list.
                SnappyRESTClient.addPaymentMethod(this, user, method, response -> {
                    hideLoading();
                    right.setEnabled(true);
                    setResult(RESULT_OK);
                    finish();
                }, error -> {
                    hideLoading();
                    right.setEnabled(true);
                    Log.e(TAG, "Add payment fail.");
                    alterErrorDialog(getString(R.string.error_add_payment, (error == null ? "" : error.getMessage())));
                });
            }
        });

        //------------------- Use scanner--------------------
        creditCardForm = (CreditCardForm) findViewById(R.id.add_pay_credit_card_form);
        TextView scan = (TextView) findViewById(R.id.add_pay_scan_card);
        cardHolderName = (EditText) findViewById(R.id.card_holder_name);
        cardPostalCode = (EditText) findViewById(R.id.card_postal_code);
        UIUtils.setBounceClick(scan, v -> {
            onScanCard();
        });

    }

    /**
     * Modal with the title "Oops" and an OK button that only dismisses it; the user stays on the
     * form.
     */
    private void alterErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle("Oops");
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == MY_SCAN_REQUEST_CODE) {
            if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = intent.getParcelableExtra("io.card.payment.scanResult");

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                if (scanResult == null) return;
                // The card number is applied first; the holder name, expiry and postal code below
                // are filled only when the scan supplied them.
                creditCardForm.setCardNumber(scanResult.cardNumber, true);
                if (!TextUtils.isEmpty(scanResult.cardholderName))
                    cardHolderName.setText(scanResult.cardholderName);
                if (scanResult.isExpiryValid()) {
                    // Month is zero-padded and the year is cut to two digits, e.g. month 3, year
                    // 2027 gives "03/27".
                    String formattedExp = String.format("%02d/%02d", scanResult.expiryMonth, scanResult.expiryYear % 100);
                    creditCardForm.setExpDate(formattedExp, true);
                }
                // The scan request sets requireCVV to false, so this runs only if card.io returns
                // a CVV anyway.
                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    creditCardForm.setSecurityCode(scanResult.cvv, false);
                }
                if (!TextUtils.isEmpty(scanResult.postalCode)) {
                    cardPostalCode.setText(scanResult.postalCode);
                }
            }
        } else {
            // Any request code other than the scan code is handed to Stripe's setup-result
            // handling.
            stripe.onSetupResult(requestCode, intent, new ApiResultCallback<SetupIntentResult>() {
                @Override
                public void onSuccess(SetupIntentResult result) {
                    hideLoading();
                    right.setEnabled(true);
                    StripeIntent.Status status = result.getIntent().getStatus();
                    // Only Succeeded closes the screen; any other final status shows a failure
                    // dialog and keeps the form open for another try.
                    if (status == StripeIntent.Status.Succeeded) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Log.e(TAG, "Add payment fail.");
                        alterErrorDialog(getString(R.string.error_add_payment_stripe_failed));
                    }
                }

                @Override
                public void onError(Exception e) {
                    hideLoading();
                    right.setEnabled(true);
                    Log.e(TAG, "Add payment fail.");
                    alterErrorDialog(getString(R.string.error_add_payment, (e.getMessage())));
                }
            });
        }
    }

    private PaymentMethod getPaymentMethodRest() {
        String postCode = Utils.removeNonAlphanumericChars(cardPostalCode.getText().toString());
        return new PaymentMethod(
                cardHolderName.getText().toString(),
                creditCardForm.getCreditCard().getCardNumber(),
                creditCardForm.getCreditCard().getExpMonth() + "",
                creditCardForm.getCreditCard().getExpYear() + "",
                creditCardForm.getCreditCard().getSecurityCode(),
                postCode);
    }

    /**
     * Requires an expiry date from the scanner, does not ask for a CVV or postal code, and hides
     * the card.io logo.
     */
    public void onScanCard() {
        Intent scanIntent = new Intent(AddPaymentActivity.this, CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // The scan result comes back to onActivityResult under MY_SCAN_REQUEST_CODE.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

}
