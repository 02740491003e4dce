/*
 * Loads the store's rating questions for the "storeId" extra, builds one view per question, and
 * posts the answered ones back to the server. onCreate fetches the questions. showQuestions
 * rebuilds the container and fills longRatingViews and shortRatingViews, which onSubmit later
 * reads to build a map from question code to rating. The submit button stays disabled until at
 * least one question is shown and while a send is in flight, so onSubmit cannot run against empty
 * lists or twice at once. Both Back and the toolbar arrow end with RESULT_CANCELED.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.rating.StoreRating;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.ui.rating.LongRatingView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Store feedback: the store's rating questions, long ones answered on a 1 to 10 scale with
 * LongRatingView and short ones with stars. Only answered questions are sent; a successful send
 * returns RESULT_OK.
 */
public class StoreFeedbackActivity extends SnappyActivity {

    /**
     * Intent extra that must carry the store id; onCreate throws if it is missing.
     */
    private static final String INTENT_STORE_ID_KEY = "storeId";

    private String storeId;
    private LinearLayout questionContainer;
    private TextView noQuestions;
    private Button submitButton;

    /**
     * Filled by showQuestions in server order and read back by onSubmit; each view holds its own
     * question item and current rating.
     */
    private final List<LongRatingView> longRatingViews = new ArrayList<>();
    /**
     * Star bars keyed by their question item, so onSubmit can get the code for each one; the
     * linked map keeps display order.
     */
    private final Map<StoreRating.StoreRatingItem, RatingBar> shortRatingViews = new LinkedHashMap<>();

    public StoreFeedbackActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_feedback);

        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);
        // A missing id means the launch itself was wrong, so the activity fails at once rather
        // than loading ratings for no store.
        if (storeId == null) {
            throw new RuntimeException("Store feedback needs storeId to be set");
        }

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.store_feedback_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        questionContainer = findViewById(R.id.store_feedback_questions);
        noQuestions = findViewById(R.id.store_feedback_no_questions);
        submitButton = findViewById(R.id.store_feedback_submit);
        submitButton.setOnClickListener(v -> onSubmit());
        // Stays disabled until showQuestions finds questions to show.
        submitButton.setEnabled(false);

        showLoading();
        SnappyRESTClient.getStoreRatings(this, storeId, new SnappyRequestCallback<StoreRating>() {
            @Override
            public void onSuccess(StoreRating storeRating, Header[] headers, int statusCode) {
                hideLoading();
                showQuestions(storeRating);
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                // A failed load still ends in the no-questions state with submit disabled, plus
                // the error toast.
                showQuestions(null);
                UIUtils.showToastError(StoreFeedbackActivity.this, error, R.string.error_get_store_ratings);
            }
        });
    }

    private void showQuestions(StoreRating storeRating) {
        // Views and both collections are cleared first, so showQuestions can run again without
        // stale or duplicated questions.
        questionContainer.removeAllViews();
        longRatingViews.clear();
        shortRatingViews.clear();

        // A null rating comes from the error path in onCreate.
        if (storeRating == null || storeRating.isEmpty()) {
            noQuestions.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
            return;
        }
        noQuestions.setVisibility(View.GONE);
        submitButton.setEnabled(true);

        // One margin object is passed for every long question, giving each the standard padding
        // above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        params.setMargins(0, padding, 0, padding);

        for (StoreRating.StoreRatingItem item : storeRating.getLongQuestions()) {
            LongRatingView ratingView = new LongRatingView(this);
            ratingView.setRatingDefinition(item);
            questionContainer.addView(ratingView, params);
            longRatingViews.add(ratingView);
        }

        for (StoreRating.StoreRatingItem item : storeRating.getShortQuestions()) {
            View row = LayoutInflater.from(this).inflate(R.layout.view_short_rating, questionContainer, false);
            ((TextView) row.findViewById(R.id.short_rating_question)).setText(item.getName(Locale.getDefault().getLanguage()));
            RatingBar ratingBar = row.findViewById(R.id.short_rating_bar);
            // The row was inflated with attachToRoot false, so addView gives it the layout
            // parameters from its own XML.
            questionContainer.addView(row);
            shortRatingViews.put(item, ratingBar);
        }
    }

    /**
     * Collects the answered questions by code; unanswered ones (rating 0) are left out.
     */
    private void onSubmit() {
        // The linked map puts long questions first, then short ones, in screen order; if two items
        // share a code, the later one overwrites the earlier.
        Map<String, Integer> ratings = new LinkedHashMap<>();
        for (LongRatingView ratingView : longRatingViews) {
            if (ratingView.getRating() > 0) {
                ratings.put(ratingView.getItem().code, ratingView.getRating());
            }
        }
        for (Map.Entry<StoreRating.StoreRatingItem, RatingBar> entry : shortRatingViews.entrySet()) {
            // Star ratings are floats; rounding turns 3.5 into 4 and 0.4 into 0, so a barely
            // touched bar counts as unanswered.
            int rating = Math.round(entry.getValue().getRating());
            if (rating > 0) {
                ratings.put(entry.getKey().code, rating);
            }
        }

        // When nothing is answered, the user is told and no request is made.
        if (ratings.isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_submit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the request so repeated taps cannot send twice; only the error path
        // turns it back on.
        submitButton.setEnabled(false);
        showLoading();
        SnappyRESTClient.sendStoreRating(this, storeId, ratings, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void result, Header[] headers, int statusCode) {
                hideLoading();
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                // Turned back on so the user can retry with the same answers still on screen.
                submitButton.setEnabled(true);
                UIUtils.showToastError(StoreFeedbackActivity.this, error, R.string.error_send_store_rating);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives a cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
