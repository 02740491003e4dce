/*
 * Opens store feedback from s1's home screen with request 50 and waits for its four questions to
 * load. A submit with nothing answered shows the nothing-to-submit toast and the screen stays
 * open. The test then clicks the ninth button of the first question, a long rating with code
 * recommend, rates the second question 4 and submits. When the screen finishes, its result is
 * handed back to home, which thanks the user.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.RatingBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.ui.rating.LongRatingView;

import org.junit.Test;

public class StoreFeedbackActivityTest extends StoreTabTestCase {

    @Test
    public void answerTheStoresQuestionsAndSendThem() {
        StoreHomeActivity home = openStore("s1");
        home.findViewById(R.id.store_home_feedback).performClick();
        StoreFeedbackActivity feedback = follow(home, StoreFeedbackActivity.class, 50);
        ViewGroup questions = feedback.findViewById(R.id.store_feedback_questions);
        waitFor(() -> questions.getChildCount() == 4);

        // Nothing answered: nothing is sent.
        feedback.findViewById(R.id.store_feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.nothing_to_submit), lastToast());
        assertFalse(feedback.isFinishing());

        // The first question is expected to be a LongRatingView with the code recommend.
        LongRatingView recommend = (LongRatingView) questions.getChildAt(0);
        assertEquals("recommend", recommend.getItem().code);
        ((ViewGroup) recommend.findViewById(R.id.long_rating_rating_bar)).getChildAt(8).performClick();
        ((RatingBar) questions.getChildAt(1).findViewById(R.id.short_rating_bar)).setRating(4);
        feedback.findViewById(R.id.store_feedback_submit).performClick();
        // waitFor polls until the feedback screen finishes after the answered submit.
        waitFor(feedback::isFinishing);

        returnResult(home, feedback);
        assertEquals(home.getString(R.string.feedback_thankyou), lastToast());
    }
}
