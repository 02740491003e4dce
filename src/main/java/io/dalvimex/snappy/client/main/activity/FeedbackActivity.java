/*
 * Shows the post-order thank-you screen. It reads the order from the launching intent and shows
 * the order id plus either an approximate pickup time or an order-placed message. For a signed-in
 * user it also fetches post-payment info and lists recommended nearby stores. Tapping Done or a
 * store runs one chain through onDone: email the bill if chosen, send the rating and feedback,
 * then finish with RESULT_OK and the chosen store id, or null for Done. The doneInProgress flag
 * and the Done section's clickability keep that chain from starting twice, and Back skips it.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.ScheduleREST;
import io.dalvimex.snappy.client.model.order.ScheduleRange;
import io.dalvimex.snappy.client.model.order.TimeSlot;
import io.dalvimex.snappy.client.model.reward.PostPaymentInfo;
import io.dalvimex.snappy.client.model.reward.RecommendedStore;
import io.dalvimex.snappy.client.model.shoppingcart.RatingREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.LocationUtil;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends SnappyActivity {

    private LinearLayout couponContainer;
    private LinearLayout storeNearbyContainer;
    private TextView storeNearbyLabel;

    private EditText email;
    private RatingBar rating;
    private EditText feedback;
    private LinearLayout doneSection;
    private TextView sendBtn;
    private TextView notSendBtn;

    /**
     * Set by the Yes/No buttons; onCreate sets it to true first, so emailing is the default unless
     * the user picks No or the order is paid offline.
     */
    private boolean sendEmail = false;
    /**
     * Blocks re-entry into onDone. It is set when a chain starts and cleared only when the bill
     * email fails, so taps while requests run are ignored.
     */
    private boolean doneInProgress = false;
    private String orderId;

    private Location myLocation;

    public final static String INTENT_ORDER_ID = "orderId";
    public final static String INTENT_STORE_ID = "storeId";
    public final static String INTENT_DISPLAY_ID = "displayId";
    public final static String INTENT_PROCESSING_PAYMENT = "processingPayment";
    public final static String INTENT_IS_OFFLINE_PAY = "offline_pay";
    public final static String INTENT_IS_PICKUP = "order_pickup";
    /**
     * When true, the send-bill section is hidden and onDone goes straight to the rating, whatever
     * sendEmail holds.
     */
    boolean isOfflinePay = false;

    public FeedbackActivity() {
        super(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Intent intent = getIntent();
        this.orderId = intent.getStringExtra(INTENT_ORDER_ID);
        String displayOrderId = intent.getStringExtra(INTENT_DISPLAY_ID);
        isOfflinePay = intent.getBooleanExtra(INTENT_IS_OFFLINE_PAY, false);
        final UserREST user = SnappySingleton.getUser();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_general);
            UIUtils.setActionBarStyles(this, actionBar, false);
            TextView titleTxtView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
            titleTxtView.setText(getString(R.string.thank_you));
        }

        couponContainer = (LinearLayout) findViewById(R.id.feedback_coupon_container);
        storeNearbyLabel = (TextView) findViewById(R.id.feedback_store_nearby_label);
        storeNearbyContainer = (LinearLayout) findViewById(R.id.feedback_store_nearby_container);

        sendBtn = (TextView) findViewById(R.id.feedback_email_yes);
        sendBtn.setOnClickListener(v -> toggleSendEmail(true));

        notSendBtn = (TextView) findViewById(R.id.feedback_email_no);
        notSendBtn.setOnClickListener(v -> toggleSendEmail(false));

        // Applies the default choice and its colours; it must run after both buttons are found,
        // since toggleSendEmail styles both.
        toggleSendEmail(true);

        email = (EditText) findViewById(R.id.feedback_email);
        TextView orderIdTxt = (TextView) findViewById(R.id.feedback_order_id);
        // Uses the display id when the extra is present and non-empty, otherwise the raw order id.
        orderIdTxt.setText(getString(R.string.your_order_id, TextUtils.isEmpty(displayOrderId) ? orderId : displayOrderId));

        LinearLayout phoneContainer = findViewById(R.id.feedback_approx_pickup_time_container);
        TextView approxPickupTime = findViewById(R.id.feedback_approx_pickup_time);

        StoreREST store = SnappySingleton.getStore();

        // Returns 0 for a null store, otherwise the current slot's value or the store estimate; a
        // result of 0 or less leads to the order-placed message below.
        int timeInMintues = getPickupTime(store);

        // The time is shown only for pickup orders with a known store and a positive estimate: a
        // pickup order whose current slot gives 15 shows the time with 15, while a non-pickup
        // order shows the order-placed text.
        if (intent.getBooleanExtra(INTENT_IS_PICKUP, false) && store != null
                && timeInMintues > 0) {

            phoneContainer.setVisibility(View.VISIBLE);

            approxPickupTime.setText(getString(R.string.approx_pickup_time, getPickupTime(store)));

        } else {
            phoneContainer.setVisibility(View.VISIBLE);
            approxPickupTime.setText(getString(R.string.order_placed));
        }

        rating = (RatingBar) findViewById(R.id.feedback_rating_bar);

        // A user-made change below one star is raised to 1, so only a value set without user input
        // can stay at 0; sendRating treats 0 with empty feedback as nothing to send.
        rating.setOnRatingBarChangeListener((ratingBar, v, b) -> {
            if (b && v < 1) {
                ratingBar.setRating(1);
            }
        });

        feedback = (EditText) findViewById(R.id.feedback_content);

        View sendBillContainer = findViewById(R.id.feedback_send_bill_container);
        sendBillContainer.setVisibility(isOfflinePay ? View.GONE : View.VISIBLE);

        if (user != null) {
            email.setText(user.getEmail());
        }

        doneSection = (LinearLayout) findViewById(R.id.feedback_done);
        // The Done callback ignores whether the rating succeeded and always finishes without a
        // store id.
        doneSection.setOnClickListener(v -> onDone(aBoolean -> backToMain(null)));

        if (user != null) {
            // The location is read once here and reused for every store row; if it is null, the
            // distance views are hidden.
            myLocation = LocationUtil.getLocation(getApplicationContext());
            showLoading();
            // Loading stays shown until this response or its error arrives; a null result hides
            // the coupon and nearby-store sections.
            SnappyRESTClient.getPostPaymentInfo(this, orderId, user.getId(), postPaymentInfo -> {
                hideLoading();
                if (postPaymentInfo == null) {
                    couponContainer.setVisibility(View.GONE);
                    storeNearbyContainer.setVisibility(View.GONE);
                    storeNearbyLabel.setVisibility(View.GONE);
                } else {
                    PostPaymentInfo info = postPaymentInfo;
                    if (!Utils.isEmpty(info.getStoreList())) {
                        storeNearbyContainer.setVisibility(View.VISIBLE);
                        storeNearbyLabel.setVisibility(View.VISIBLE);

                        for (RecommendedStore recommendedStore : info.getStoreList()) {
                            View storeNearbyView = (getLayoutInflater()).inflate(R.layout.store_nearby,
                                    storeNearbyContainer, false);
                            View storeNearbyContainerView = storeNearbyView.findViewById(R.id.store_nearby_container);
                            // The store id is kept in the row's tag so the click listener added
                            // below can pass it to backToMain.
                            storeNearbyContainerView.setTag(recommendedStore.getStoreId());

                            ImageView storeImg = (ImageView) storeNearbyView.findViewById(R.id.store_nearby_image);
                            TextView storeName = (TextView) storeNearbyView.findViewById(R.id.store_nearby_name);
                            TextView distance = (TextView) storeNearbyView.findViewById(R.id.store_nearby_distance);
                            TextView address = (TextView) storeNearbyView.findViewById(R.id.store_nearby_address);
                            RatingBar ratingBar = (RatingBar) storeNearbyView.findViewById(R.id.store_nearby_ratingBar);

                            if (recommendedStore.getStoreImgUrl() != null) {
                                ImageLoader.loadImage(this, storeImg, recommendedStore.getStoreImgUrl(),
                                        R.drawable.restaurant_40);
                            }

                            storeName.setText(recommendedStore.getStoreName());

                            if (myLocation != null && recommendedStore.getGpsCoordinate() != null) {
                                Location restLoc = new Location("");
                                restLoc.setLatitude(recommendedStore.getGpsCoordinate().getLatitude());
                                restLoc.setLongitude(recommendedStore.getGpsCoordinate().getLongitude());

                                // Location.distanceTo gives metres, which are turned into
                                // kilometres and rounded up to one decimal: 1234 m gives 1.234,
                                // shown as 1.3 followed by the km string.
                                DecimalFormat df = new DecimalFormat("#.#");
                                df.setRoundingMode(RoundingMode.CEILING);

                                float distanceVal = myLocation.distanceTo(restLoc);
                                String distanceStr = df.format(distanceVal / 1000) + getString(R.string.km);
                                distance.setText(distanceStr);
                            } else {
                                distance.setVisibility(View.GONE);
                            }

                            address.setText(recommendedStore.getAddress());
                            ratingBar.setRating((float) recommendedStore.getUserRating());
                            storeNearbyContainer.addView(storeNearbyView);

                            // Tapping a store runs the same done chain as the Done button, then
                            // returns that store's id in the result.
                            storeNearbyContainerView.setOnClickListener(v -> onDone(aBoolean -> backToMain((String) v.getTag())));
                        }
                    } else {
                        storeNearbyContainer.setVisibility(View.GONE);
                        storeNearbyLabel.setVisibility(View.GONE);
                    }
                }
            }, error -> hideLoading());
        } else {
            couponContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the choice and swaps the highlight: the chosen button takes the action-bar colours,
     * the other white with black text.
     */
    private void toggleSendEmail(boolean sendEmail) {
        if (sendEmail) {
            this.sendEmail = true;
            sendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
            sendBtn.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
            notSendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            notSendBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            this.sendEmail = false;
            notSendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
            notSendBtn.setTextColor(ContextCompat.getColor(this, R.color.action_bar_foreground));
            sendBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            sendBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * Runs at most one chain at a time; disabling the Done section blocks further taps on it until
     * a failed bill email turns it back on.
     */
    private void onDone(final AsyncTaskCallback<Boolean> callback) {
        if (doneInProgress) {
            return;
        }
        doneInProgress = true;
        doneSection.setClickable(false);

        // On success the bill email hands on to sendRating, so the rating is sent in both paths.
        if (!isOfflinePay && sendEmail) {
            sendEmailBill(callback);
        } else {
            sendRating(callback);
        }
    }

    /**
     * Sends the typed address as the emailAddress parameter; the loading view shown here is hidden
     * by sendRating or by the error branch.
     */
    private void sendEmailBill(final AsyncTaskCallback<Boolean> callback) {
        String emailText = email.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("emailAddress", emailText);

        showLoading();

        SnappyRESTClient.sendEmailBill(this, orderId, params,
                v2 -> sendRating(callback),
                error -> {
                    hideLoading();
                    // Uses the server's message only when the error has an error code; a null
                    // error, or one without a code, shows the generic send-bill text.
                    String msg = (error != null && error.errorCode != null) ? error.getMessage()
                            : getString(R.string.error_send_bill_body);
                    AlertDialog tempDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error_send_bill_title)
                        .setMessage(msg)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.continue_string, (dialog, which) -> {
                            dialog.dismiss();
                            // Continue locks the chain again, because the lines after show() have
                            // already unlocked it, then sends the rating without the bill.
                            doneInProgress = true;
                            doneSection.setClickable(false);
                            sendRating(callback);
                        }).create();
                    tempDialog.setCanceledOnTouchOutside(true);
                    tempDialog.show();
                    // Unlocks right after the dialog is shown, so after Cancel or a tap outside
                    // the user can press Done again.
                    doneInProgress = false;
                    doneSection.setClickable(true);
                });
    }

    /**
     * Rating and feedback are read at call time, so edits made while the bill email was in flight
     * are included.
     */
    private void sendRating(final AsyncTaskCallback<Boolean> callback) {
        double ratingValue = rating.getRating();
        String feedbackValue = feedback.getText().toString();

        // No rating and no feedback - don't send rating request
        if (ratingValue <= 0 && TextUtils.isEmpty(feedbackValue)) {
            hideLoading();
            // Nothing to send still counts as success, so the callback gets true and the screen
            // can close.
            callback.onCallback(true);
            return;
        }
        RatingREST ratingREST = new RatingREST(ratingValue, feedbackValue);
        SnappyRESTClient.sendRating(this, this.orderId, ratingREST,
            v -> {
                hideLoading();
                callback.onCallback(true);
            }, rest -> {
                // Still want to continue if rating fails
                hideLoading();
                callback.onCallback(false);
            });
    }

    /**
     * The store id extra is null when Done was tapped; the slide-out-to-top animation plays after
     * finish.
     */
    private void backToMain(String storeId) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_STORE_ID, storeId);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    /**
     * Leaves without emailing the bill or sending the rating, and the result carries no intent
     * data.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    /**
     * Finds the preparation time for the current moment in the store's weekly schedule, falling
     * back to estimatedPickupTimeInMinutes when there is no schedule or no slot matches.
     */
    private int getPickupTime(StoreREST store) {
        if (store == null) return 0;
        if (store.settings.orderSettings.averagePreparationTimes == null || Utils.isEmpty(store.settings.orderSettings.averagePreparationTimes.items)) {
            return store.settings.orderSettings.estimatedPickupTimeInMinutes;
        }
        ScheduleREST scheduleREST = store.settings.orderSettings.averagePreparationTimes;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // The current time as a fractional hour, e.g. 14:30 becomes 14 + 30/60 = 14.5, for
        // comparison with slot bounds.
        double time = calendar.get(Calendar.HOUR_OF_DAY) + (((double) calendar.get(Calendar.MINUTE)) / 60d);
        for (ScheduleRange sr : scheduleREST.items) {
            // Calendar numbers days from 1 for Sunday up to 7, so day - 1 is a zero-based index
            // into the enum's declared order.
            if (sr.days.contains(ScheduleRange.DAYS_OF_WEEK.values()[day - 1])) {
                for (TimeSlot tr : sr.timeRange) {
                    // Both bounds are inclusive and the first matching slot wins; a matched slot
                    // with a null value gives 0, which hides the pickup time.
                    if (tr.start <= time && tr.end >= time) {
                        return tr.value != null ? tr.value : 0;
                    }
                }
            }
        }
        return store.settings.orderSettings.estimatedPickupTimeInMinutes;
    }
}
