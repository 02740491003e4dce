// Stand-in for com.stripe.android.view.PaymentAuthWebViewActivity, part of the billing service stand-in (the
// registry serves stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer
// material than aapt links). There is no billing service here: nothing is charged and no confirmation ever
// succeeds. The SDK shows the card issuer's authentication page here; with no billing service there is
// nothing to authenticate, so it returns at once, and Stripe.onSetupResult / onPaymentResult then report
// the intent as not succeeded.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PaymentAuthWebViewActivity extends Activity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PaymentAuthWebViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
