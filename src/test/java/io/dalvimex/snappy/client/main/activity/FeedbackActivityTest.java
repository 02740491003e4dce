/*
 * Reaches the feedback screen by paying a pickup order at s6 at the counter, going through the
 * cart, details and pay screens. The first case checks the pickup estimate, rates the order and
 * picks a nearby store, which finishes the screen with that store's id. The second case checks the
 * bill email prompt. Each case reads s6's average rating back from the backend to show whether a
 * rating was sent.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** s6 takes pickup orders at any hour, so these run the same at any time of day. */
public class FeedbackActivityTest extends OrderingTestCase {

    /**
     * A pickup order at s6 paid at the counter, from the cart through the details and pay screens;
     * returns the intent of the feedback screen that the pay screen opens.
     */
    private Intent payPickupAtTheCounter(String mobile) {
        // The order type is set on the order directly, so the cart keeps pickup and the details
        // screen needs only a name.
        logIn(mobile);
        enterStore("s6");
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.PICKUP);
        addItem("benedict");
        addItem("juice");
        ShoppingCartActivity cart = ShoppingCartActivityTest.openCart(false);
        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class, started(cart, DeliveryActivity.class, 27)).setup().get();
        ((EditText) delivery.findViewById(R.id.delivery_name)).setText("Ada");
        delivery.findViewById(R.id.delivery_continue_section).performClick();
        PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, started(delivery, PayOrderActivity.class, 28)).setup().get();
        // The amount loads asynchronously, and the payment choice is made only after it shows.
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);

        choosePaymentMethod(pay, 0, 1); // pay in person
        pay.findViewById(R.id.pay_checkout_section).performClick();
        // OK confirms the payment dialog. The wait comes before started because the three-argument
        // started asserts at once rather than waiting.
        press(OK);
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        return started(pay, FeedbackActivity.class, 29);
    }

    /**
     * Fetches s6 from the backend again, so the value reflects any rating sent since the last
     * fetch.
     */
    private float ratingOfS6() {
        AtomicReference<StoreREST> s6 = new AtomicReference<>();
        SnappyRESTClient.getStore(app, true, "s6", s6::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> s6.get() != null);
        return s6.get().getUserRating();
    }

    @Test
    public void pickupPaidAtTheCounterShowsTheEstimateIsRatedAndOpensARecommendedStore() {
        Intent intent = payPickupAtTheCounter("4165550810");
        assertTrue(intent.getBooleanExtra(FeedbackActivity.INTENT_IS_PICKUP, false));
        assertTrue(intent.getBooleanExtra(FeedbackActivity.INTENT_IS_OFFLINE_PAY, false));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertTrue(text(feedback, R.id.feedback_order_id).contains(intent.getStringExtra("displayId")));
        // The estimate shown for s6 is 15 minutes.
        assertEquals(feedback.getString(R.string.approx_pickup_time, 15), text(feedback, R.id.feedback_approx_pickup_time));
        // The bill email section is hidden when payment was made at the counter.
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_send_bill_container).getVisibility());

        LinearLayout stores = feedback.findViewById(R.id.feedback_store_nearby_container);
        // The nearby stores load asynchronously; s6 has three of them.
        waitFor(() -> stores.getChildCount() == 3);
        ((RatingBar) feedback.findViewById(R.id.feedback_rating_bar)).setRating(5);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Quick and warm");
        View nearest = stores.getChildAt(0).findViewById(R.id.store_nearby_container);
        String name = ((TextView) nearest.findViewById(R.id.store_nearby_name)).getText().toString();
        // Tapping a nearby store sends the rating and then finishes the screen with that store's
        // id as its result.
        nearest.performClick();
        waitFor(feedback::isFinishing);

        String chosen = shadowOf(feedback).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID);
        AtomicReference<StoreREST> store = new AtomicReference<>();
        SnappyRESTClient.getStore(app, true, chosen, store::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> store.get() != null);
        assertEquals(name, store.get().getName());
        // Worked value: 10 seeded ratings averaging 4.0 plus one 5 give (40 + 5) / 11 ≈ 4.09.
        assertEquals((4.0 * 10 + 5) / 11, ratingOfS6(), 0.01); // seeded 4.0 over 10 ratings
    }

    @Test
    public void billToABadAddressAsksBeforeGoingOnAndDoneSendsTheRating() {
        // Marking the payment as made in the app shows the bill email section.
        Intent intent = payPickupAtTheCounter("4165550811")
                .putExtra(FeedbackActivity.INTENT_IS_OFFLINE_PAY, false); // as after paying in the app
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_send_bill_container).getVisibility());
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("ada.example.com");
        ((RatingBar) feedback.findViewById(R.id.feedback_rating_bar)).setRating(1);

        // The previous dialog is kept so that the wait below can see when a new one appears.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.feedback_done).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please give a valid email address", message.getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE); // cancel: stay and fix it
        assertFalse(feedback.isFinishing());
        // The average is still the seeded 4.0, so cancelling sent no rating.
        assertEquals(4.0, ratingOfS6(), 0.01);

        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("ada@example.com");
        feedback.findViewById(R.id.feedback_done).performClick();
        waitFor(feedback::isFinishing);
        // Finishing with Done returns no store id, unlike tapping a nearby store.
        assertNull(shadowOf(feedback).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID));
        // Worked value: (40 + 1) / 11 ≈ 3.73, so exactly one rating of 1 was added.
        assertEquals((4.0 * 10 + 1) / 11, ratingOfS6(), 0.01);
    }
}
