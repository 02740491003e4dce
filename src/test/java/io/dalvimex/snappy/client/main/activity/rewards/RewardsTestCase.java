/*
 * Helpers for the rewards tests: they sign a customer in, save a card, buy a membership deposit or
 * pay for an order through SnappyRESTClient against BackendServer, and check which activity a
 * screen started. Each asynchronous request writes its outcome into an AtomicReference, and
 * waitFor polls it until it is non-null. The payment helpers switch BackendServer payments on only
 * around their own request and switch them off again afterwards. signIn must run before saveCard,
 * which sends the signed-in user.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.OrderingTestCase;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.reward.MembershipDepositSelfcareRequest;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicReference;

/** Rewards tests: a signed-in customer who earns points and punches the way the app does. */
abstract class RewardsTestCase extends OrderingTestCase {

    /**
     * Null until signIn runs; saveCard passes it to addPaymentMethod.
     */
    protected UserREST user;

    protected void signIn() {
        user = logIn("4165550123");
    }

    /** Saves a card on the customer's account, as the add-card screen does. */
    protected void saveCard() {
        // Stays null while the request is in flight; it then holds TRUE on success or the error
        // object on failure, and that change is what waitFor polls for.
        AtomicReference<Object> done = new AtomicReference<>();
        SnappyRESTClient.addPaymentMethod(app, user, new PaymentMethod("Ann Lee", "4242424242424242", "12", "40", "123", "M5V1A1"),
                o -> done.set(true), e -> done.set(e));
        waitFor(() -> done.get() != null);
        // On failure, done holds the error object rather than TRUE, so this assert fails and shows
        // it.
        assertEquals(Boolean.TRUE, done.get());
    }

    /** A paid $100 membership deposit at s1, which earns 50 bonus points. */
    protected void depositForPoints() {
        BackendServer.setPaymentsSucceed(true);
        MembershipDepositSelfcareRequest request = new MembershipDepositSelfcareRequest();
        request.storeId = "s1";
        request.amount = 100;
        request.paymentToken = "tok_visa";
        AtomicReference<Object> done = new AtomicReference<>();
        SnappyRESTClient.purchaseMembershipDeposit(app, "s1", request, callback(done));
        waitFor(() -> done.get() != null);
        BackendServer.setPaymentsSucceed(false);
    }

    /** Orders the items at s1 (dine in) and pays for them by card. */
    protected void orderAndPay(String... codes) {
        enterStore("s1");
        for (String code : codes) {
            addItem(code);
        }
        // The order built by enterStore and addItem lives in SnappySingleton, and its dining type
        // is set before it is sent for payment.
        OrderREST order = SnappySingleton.getOrder();
        order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
        BackendServer.setPaymentsSucceed(true);
        AtomicReference<Object> done = new AtomicReference<>();
        SnappyRESTClient.payOrder(app, new PayREST(0, 0, null, "tok_visa", order, null, "ONLINE"),
                RewardsTestCase.<PayResponseREST>callback(done));
        waitFor(() -> done.get() != null);
        BackendServer.setPaymentsSucceed(false);
        // A declined or failed payment leaves an ErrorREST in done and fails the test with the
        // server's message; a success leaves the PayResponseREST, or TRUE when the body is null.
        if (done.get() instanceof ErrorREST) {
            throw new AssertionError(((ErrorREST) done.get()).getMessage());
        }
    }

    /**
     * Maps a request onto the done reference: a success with a null result stores Boolean.TRUE so
     * that done still becomes non-null and waitFor stops, and an error stores the ErrorREST, so
     * callers can tell the two apart with instanceof. Headers and status code are ignored.
     */
    static <T> SnappyRequestCallback<T> callback(AtomicReference<Object> done) {
        return new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T result, Header[] headers, int statusCode) {
                done.set(result == null ? Boolean.TRUE : result);
            }

            @Override
            public void onError(ErrorREST error) {
                done.set(error);
            }
        };
    }

    /** The activity the screen started last, which must be of the given class. */
    protected static Intent started(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start, and a second call for the same start fails the null check.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the screen to start an activity for a result, passing over plain starts. */
    static Intent awaitStarted(Activity from, Class<?> expected, int requestCode) {
        // Entries with request code -1 are plain starts recorded in the for-result queue; they are
        // dropped until an entry with a real request code is at the head, or the queue is empty
        // and polling goes on.
        waitFor(() -> {
            while (shadowOf(from).peekNextStartedActivityForResult() != null
                    && shadowOf(from).peekNextStartedActivityForResult().requestCode == -1) {
                shadowOf(from).getNextStartedActivityForResult();
            }
            return shadowOf(from).peekNextStartedActivityForResult() != null;
        });
        return started(from, expected, requestCode);
    }
}
