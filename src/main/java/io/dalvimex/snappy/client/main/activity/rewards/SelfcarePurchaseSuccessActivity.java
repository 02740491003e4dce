/*
 * Shows the outcome of a paid purchase from three extras that getCreateIntent packs and onCreate
 * reads back. A MEMBERSHIP_DEPOSIT type picks the deposit title and shows the amount in the
 * message. Any other type, including a missing one, picks the gift card title and shows the phone.
 * Both Done and back lead to onDone.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.SnappyActivity;

/**
 * Confirms a paid self-care purchase. Leaving it, by Done or back, returns RESULT_OK, which closes
 * the purchase screen that started it (request 60).
 */
public class SelfcarePurchaseSuccessActivity extends SnappyActivity {

    public enum SelfcareType {
        GIFT_CARD,
        MEMBERSHIP_DEPOSIT
    }

    /**
     * These keys must match between getCreateIntent and onCreate, or the extras read back as null.
     */
    private static final String INTENT_TYPE = "type";
    private static final String INTENT_AMOUNT = "amount";
    private static final String INTENT_PHONE = "phone";

    /**
     * amount is the paid amount as shown to the user (may be null); phone is the gift card's
     * recipient (may be null).
     */
    public static Intent getCreateIntent(Activity activity, SelfcareType type, String amount, String phone) {
        Intent intent = new Intent(activity, SelfcarePurchaseSuccessActivity.class);
        // The enum is Serializable, so it travels as a serializable extra and comes back through
        // getSerializableExtra.
        intent.putExtra(INTENT_TYPE, type);
        intent.putExtra(INTENT_AMOUNT, amount);
        intent.putExtra(INTENT_PHONE, phone);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfcare_purchase_success);

        // The bar is hidden because the layout's Done button is the way out.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        SelfcareType type = (SelfcareType) getIntent().getSerializableExtra(INTENT_TYPE);
        String amount = getIntent().getStringExtra(INTENT_AMOUNT);
        String phone = getIntent().getStringExtra(INTENT_PHONE);

        TextView title = findViewById(R.id.purchase_success_title);
        TextView message = findViewById(R.id.purchase_success_message);

        // A null type (extra missing) falls to the gift card branch.
        if (type == SelfcareType.MEMBERSHIP_DEPOSIT) {
            title.setText(R.string.membership_deposit_success_title);
            // isEmpty treats both null and "" as missing. For example, an amount of "25.00" fills
            // the placeholder in membership_deposit_success_amount, while null gives the plain
            // message.
            if (TextUtils.isEmpty(amount)) {
                message.setText(R.string.membership_deposit_success);
            } else {
                message.setText(getString(R.string.membership_deposit_success_amount, amount));
            }
        } else {
            title.setText(R.string.gift_card_success_title);
            // The gift card message names the recipient only when a phone was passed.
            if (TextUtils.isEmpty(phone)) {
                message.setText(R.string.gift_card_success);
            } else {
                message.setText(getString(R.string.gift_card_success_phone, phone));
            }
        }

        findViewById(R.id.purchase_success_done).setOnClickListener(v -> onDone());
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK too, so the caller cannot tell it apart from Done.
        onDone();
    }

    private void onDone() {
        setResult(RESULT_OK);
        finish();
        // Called after finish so the slide-back animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
