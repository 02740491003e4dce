/*
 * Drives the payment-method screens under Robolectric against the backend. One test walks from the
 * user profile to the card list, adds a card (first rejected, then taken from a scan result) and
 * deletes it through the row's swipe drawer. The other checks a failed card submission and a
 * delete that fails because the card is already gone on the server. Activities are built as
 * separate controllers, so each hand-off reads the started intent from one shadow, builds the next
 * screen from it and passes results back by hand. Login and the current store live in shared
 * singleton state that is set before each screen is built.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.swipe.SwipeLayout;

import io.card.payment.CreditCard;
import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class PaymentListActivityTest extends BackendTestCase {

    /**
     * One year past the current one, so every expiry the tests type or scan lies in the future;
     * fill keeps only its last two digits, so a year ending in 05 becomes 12/05 through %02d.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /**
     * Advances the paused main looper by the given time, running work posted with delays up to it,
     * so animations and delayed tasks can finish before the next assertion.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the message of the most recent dialog; it throws if no dialog was shown or the latest
     * one is not an androidx AlertDialog, so callers must trigger the dialog first.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills a complete card form. The number, expiry and security code fields are taken by their
     * position in the credit card form, so reordering that layout breaks this helper; the holder
     * name and postal code are found by id.
     */
    private static void fill(AddPaymentActivity add, String number) {
        LinearLayout form = add.findViewById(R.id.add_pay_credit_card_form);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) form.getChildAt(1)).setText(String.format("12/%02d", NEXT_YEAR % 100));
        ((EditText) form.getChildAt(2)).setText("123");
        ((EditText) add.findViewById(R.id.card_holder_name)).setText("Pat Lee");
        ((EditText) add.findViewById(R.id.card_postal_code)).setText("M5V 2T6");
    }

    /**
     * Makes the given store current and waits for setStore's callback; the wait ends on any
     * non-null value the callback passes, whatever that value is.
     */
    private static void useStore(StoreREST store) {
        AtomicReference<Boolean> ready = new AtomicReference<>();
        SnappySingleton.getInstance().setStore(org.robolectric.RuntimeEnvironment.getApplication(), store, ready::set);
        waitFor(() -> ready.get() != null);
    }

    /**
     * Fetches a store by id through the singleton and returns it once the callback delivers it; a
     * callback that never fires, or passes null, leaves the wait unsatisfied.
     */
    private static StoreREST loadStore(String id) {
        AtomicReference<StoreREST> store = new AtomicReference<>();
        SnappySingleton.getInstance().getStoreFromStoreId(org.robolectric.RuntimeEnvironment.getApplication(), true, id, store::set);
        waitFor(() -> store.get() != null);
        return store.get();
    }

    @Test
    public void addsACardThroughTheBackendForAGlobalStoreAndDeletesIt() {
        logIn("4165550190");
        useStore(loadStore("s7")); // Zest Grill, whose payment provider is GLOBAL

        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        account.findViewById(R.id.payment_container).performClick();
        // The profile's click only records the next intent in its shadow, so the list is built
        // from that intent to carry the same extras a real start would.
        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.payment_list);
        // Waiting for the adapter first avoids a null pointer on getCount; a newly logged-in user
        // starts with no saved cards.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(0, rows.getAdapter().getCount());

        list.findViewById(R.id.payment_add_more).performClick();
        idle(1000);
        // Taking the start from the queue also keeps its intent, which is reused below to hand the
        // add screen's result back to the list.
        ShadowActivity.IntentForResult addStarted = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(6, addStarted.requestCode);
        AddPaymentActivity add = Robolectric.buildActivity(AddPaymentActivity.class, addStarted.intent).setup().get();

        // A mistyped number: the "Oops" dialog, nothing sent.
        fill(add, "4242424242424241");
        add.findViewById(R.id.action_bar_right).performClick();
        // No wait precedes this check, since the rejection dialog is expected straight from the
        // click.
        assertEquals(app.getString(R.string.enter_valid_card), dialogMessage());

        // card.io's scan result fills the number in.
        add.findViewById(R.id.add_pay_scan_card).performClick();
        idle(1000);
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        // The scan button must launch the card.io scanner; its intent is then answered with
        // RESULT_OK and a CreditCard under card.io's result key, with only the number and expiry
        // set.
        assertEquals("io.card.payment.CardIOActivity", scan.intent.getComponent().getClassName());
        CreditCard scanned = new CreditCard("4242424242424242", 12, NEXT_YEAR, null, null, null);
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("io.card.payment.scanResult", scanned));

        add.findViewById(R.id.action_bar_right).performClick();
        // A successful save ends with the add screen finishing. Its result code is then copied to
        // the list by hand, because separately built controllers are not linked and the list would
        // otherwise never receive it.
        waitFor(add::isFinishing);
        shadowOf(list).receiveResult(addStarted.intent, shadowOf(add).getResultCode(), null);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        PaymentMethodPreview card = (PaymentMethodPreview) rows.getAdapter().getItem(0);
        assertEquals("4242", card.getLast4());

        // A tap opens the row's drawer; its delete icon removes the card.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // A ListView creates row views only during layout, so measuring and laying it out at an
        // exact 1080 by 1920 is what makes getChildAt(0) return the row instead of null.
        rows.layout(0, 0, 1080, 1920);
        SwipeLayout row = (SwipeLayout) rows.getChildAt(0);
        assertEquals("**** **** **** 4242", ((TextView) row.findViewById(R.id.credit_card_number)).getText().toString());
        row.performClick();
        // Half a second of looper time lets the drawer's open animation settle before its status
        // is read.
        idle(500);
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
        row.findViewById(R.id.credit_card_delete).performClick();
        idle(500);
        // The delete goes through the backend, so the count is polled until it drops to zero
        // rather than asserted at once.
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void aCardThatFailsToDeleteStaysInTheList() {
        // This test logs in with its own phone number, separate from the first test's user.
        logIn("4165550191");
        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.payment_list);
        AddPaymentActivity add = Robolectric.buildActivity(AddPaymentActivity.class).setup().get();
        fill(add, "5555555555554444");
        // No GLOBAL store: the card goes to Stripe, which is not reachable and never confirms it.
        add.findViewById(R.id.action_bar_right).performClick();
        // peek leaves the start queued so the following get can consume it; answering it with
        // RESULT_OK and an empty intent leads to the failure dialog checked next.
        waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult stripe = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(stripe.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_add_payment_stripe_failed), dialogMessage());
        assertTrue(!add.isFinishing());

        // A card saved on another device, then deleted there while this list still shows it.
        AtomicReference<Object> done = new AtomicReference<>();
        // Saves a card directly through the REST client. Success stores true and an error stores
        // the error object, so the wait ends either way; a failed save only shows up when the row
        // count never reaches one.
        SnappyRESTClient.addPaymentMethod(app, SnappySingleton.getUser(), new io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod(
                "Pat Lee", "5555555555554444", "12", String.valueOf(NEXT_YEAR), "123", "M5V2T6"), v -> done.set(true), done::set);
        waitFor(() -> done.get() != null);
        list.refreshList();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        AtomicReference<String> deleted = new AtomicReference<>();
        // Deletes the card on the server behind the list's back, so the row still on screen points
        // at a payment method id that no longer exists. The callback records ok or the error text,
        // so the wait ends in both cases.
        SnappyRESTClient.deletePaymentMethod(app, SnappySingleton.getUser(),
                ((PaymentMethodPreview) rows.getAdapter().getItem(0)).getPaymentMethodId(), new io.dalvimex.snappy.util.SnappyRequestCallback<String>() {
                    public void onSuccess(String r, cz.msebera.android.httpclient.Header[] h, int c) {
                        deleted.set("ok");
                    }

                    public void onError(io.dalvimex.snappy.client.model.ErrorREST e) {
                        deleted.set(e.getMessage());
                    }
                });
        waitFor(() -> deleted.get() != null);
        View row = rows.getChildAt(0);
        // Here the delete icon is clicked without opening the drawer first, and the server's
        // refusal produces the error toast.
        row.findViewById(R.id.credit_card_delete).performClick();
        idle(500);
        waitFor(() -> "Error: can not delete credit card".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // F5: the row is shown again instead of staying slid out.
        idle(500);
        View shown = rows.getChildAt(0);
        // Full opacity and no horizontal offset show that the row's slide-out was undone after the
        // failed delete.
        assertEquals(1f, shown.getAlpha(), 0f);
        assertEquals(0f, shown.getTranslationX(), 0f);
    }
}
