// Stand-in for com.stripe.android.StripeIntentResult, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
// The result of confirming an intent: the intent as it ended and, when it did not succeed, why.
package com.stripe.android;

import com.stripe.android.model.StripeIntent;

public abstract class StripeIntentResult<T extends StripeIntent> {

    private final T intent;
    private final String failureMessage;

    StripeIntentResult(T intent, String failureMessage) {
        this.intent = intent;
        this.failureMessage = failureMessage;
    }

    public T getIntent() {
        return intent;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
