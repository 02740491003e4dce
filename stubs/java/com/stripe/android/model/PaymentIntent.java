// Stand-in for com.stripe.android.model.PaymentIntent, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
package com.stripe.android.model;

public class PaymentIntent implements StripeIntent {

    private final Status status;

    public PaymentIntent(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
