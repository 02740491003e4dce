/*
 * Callers build the launch intent with getCreateIntent. onCreate reads only the bonus, to choose
 * between the won coupon and the loss text; the order id, display id and pickup flag are just
 * forwarded to FeedbackActivity when the user continues. Done, the continue button and back all
 * take that same path, so the screen cannot be left without the summary. It finishes only when the
 * summary returns, copying that screen's result code and data as its own.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.model.reward.OrderBonus;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

/**
 * Shown after a payment whose response carried an order bonus (the lottery): the coupon won, or
 * the store's loss message. Continue opens the order summary (FeedbackActivity), which the
 * payment screen skipped; its result is passed on to the caller.
 */
public class EarnedLotteryCouponActivity extends SnappyActivity {

    public static final String INTENT_ORDER_BONUS = "orderBonus";
    public static final String INTENT_ORDER_ID = "orderId";
    public static final String INTENT_DISPLAY_ID = "displayId";
    public static final String INTENT_IS_PICKUP = "order_pickup";

    /**
     * Request code that marks the summary's result in onActivityResult; results for any other code
     * go to the base class.
     */
    private static final int REQUEST_FEEDBACK = 29;

    /**
     * The bonus travels as a Parcelable extra. The pickup flag is always put here, but it is read
     * back in onContinue with false as the default.
     */
    public static Intent getCreateIntent(Context context, OrderBonus bonus, String orderId,
                                         String displayId, boolean isPickup) {
        Intent intent = new Intent(context, EarnedLotteryCouponActivity.class);
        intent.putExtra(INTENT_ORDER_BONUS, bonus);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.putExtra(INTENT_DISPLAY_ID, displayId);
        intent.putExtra(INTENT_IS_PICKUP, isPickup);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earned_lottery_coupon);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.lottery_title);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setDoneClickListener(v -> onContinue());

        OrderBonus bonus = getIntent().getParcelableExtra(INTENT_ORDER_BONUS);
        TextView message = findViewById(R.id.lottery_message);
        CouponView couponView = findViewById(R.id.lottery_coupon_view);

        // A missing bonus and a bonus without a coupon both count as a loss.
        if (bonus != null && bonus.coupon != null) {
            message.setText(R.string.lottery_won);
            couponView.setLotteryCouponData(bonus.coupon);
            couponView.setVisibility(View.VISIBLE);
        } else {
            // Lost: the store's own message in its language, or a general one.
            couponView.setVisibility(View.GONE);
            StoreREST store = SnappySingleton.getStore();
            String lossMessage = null;
            // The loss message is looked up in the language chosen for this store. When the store
            // has no message, or the lookup yields null, the generic lottery_lost string is shown
            // instead.
            if (store != null && store.settings.orderSettings.orderBonus.lossMessage != null) {
                lossMessage = store.settings.orderSettings.orderBonus.lossMessage.getStringForLang(
                        SnappySingleton.getLanguageCodeForStore(this, store.getStoreId(), true));
            }
            if (lossMessage != null) {
                message.setText(lossMessage);
            } else {
                message.setText(R.string.lottery_lost);
            }
        }

        findViewById(R.id.lottery_continue).setOnClickListener(v -> onContinue());
    }

    private void onContinue() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra(FeedbackActivity.INTENT_ORDER_ID, getIntent().getStringExtra(INTENT_ORDER_ID));
        intent.putExtra(FeedbackActivity.INTENT_DISPLAY_ID, getIntent().getStringExtra(INTENT_DISPLAY_ID));
        intent.putExtra(FeedbackActivity.INTENT_IS_PICKUP, getIntent().getBooleanExtra(INTENT_IS_PICKUP, false));
        // Started for a result so this screen stays beneath the summary and can hand the summary's
        // outcome back to whoever opened it.
        startActivityForResult(intent, REQUEST_FEEDBACK);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FEEDBACK) {
            // The result code and data are copied unchanged, so this screen's caller sees exactly
            // what the summary returned.
            setResult(resultCode, data);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it opens the summary the same way continue does.
        onContinue();
    }
}
