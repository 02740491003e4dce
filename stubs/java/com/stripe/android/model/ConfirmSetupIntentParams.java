// Stand-in for com.stripe.android.model.ConfirmSetupIntentParams, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
// The card to attach and the setup intent's client secret.
package com.stripe.android.model;

public class ConfirmSetupIntentParams {

    private final PaymentMethodCreateParams paymentMethodCreateParams;
    private final String clientSecret;

    private ConfirmSetupIntentParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        this.paymentMethodCreateParams = paymentMethodCreateParams;
        this.clientSecret = clientSecret;
    }

    public static ConfirmSetupIntentParams create(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        return new ConfirmSetupIntentParams(paymentMethodCreateParams, clientSecret);
    }
}
