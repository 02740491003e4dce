// Stand-in for com.stripe.android.Stripe, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
// Like the SDK, a confirmation (confirmSetupIntent, handleNextActionForPayment) opens an activity
// (view.PaymentAuthWebViewActivity) whose result the caller hands to onSetupResult / onPaymentResult. Here
// that activity returns at once, and the intent comes back not succeeded: status RequiresPaymentMethod with
// the failure message NO_BILLING_SERVICE. retrievePaymentIntent answers the same.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.PaymentAuthWebViewActivity;

public class Stripe {

    public static final String NO_BILLING_SERVICE = "No billing service is available: nothing was charged.";

    static final int PAYMENT_REQUEST_CODE = 50000;
    static final int SETUP_REQUEST_CODE = 50001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The key and connected account would address the service; there is none to address.
    public Stripe(Context context, String publishableKey) {
    }

    public Stripe(Context context, String publishableKey, String stripeAccountId) {
    }

    public void confirmSetupIntent(Activity activity, ConfirmSetupIntentParams confirmSetupIntentParams) {
        activity.startActivityForResult(PaymentAuthWebViewActivity.createIntent(activity), SETUP_REQUEST_CODE);
    }

    public void handleNextActionForPayment(Activity activity, String clientSecret, String stripeAccountId) {
        activity.startActivityForResult(PaymentAuthWebViewActivity.createIntent(activity), PAYMENT_REQUEST_CODE);
    }

    public boolean onSetupResult(int requestCode, Intent data, ApiResultCallback<? super SetupIntentResult> callback) {
        if (requestCode != SETUP_REQUEST_CODE || data == null) {
            return false;
        }
        SetupIntent intent = new SetupIntent(StripeIntent.Status.RequiresPaymentMethod);
        mainHandler.post(() -> callback.onSuccess(new SetupIntentResult(intent, NO_BILLING_SERVICE)));
        return true;
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<? super PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        PaymentIntent intent = new PaymentIntent(StripeIntent.Status.RequiresPaymentMethod);
        mainHandler.post(() -> callback.onSuccess(new PaymentIntentResult(intent, NO_BILLING_SERVICE)));
        return true;
    }

    public void retrievePaymentIntent(String clientSecret, String stripeAccountId, ApiResultCallback<? super PaymentIntent> callback) {
        PaymentIntent intent = new PaymentIntent(StripeIntent.Status.RequiresPaymentMethod);
        mainHandler.post(() -> callback.onSuccess(intent));
    }
}
