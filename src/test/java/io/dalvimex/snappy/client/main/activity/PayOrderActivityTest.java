/*
 * Drives the pay screen against the test backend. Each test enters a store and fills the cart
 * through OrderingTestCase's helpers, then opens PayOrderActivity, either through the cart's
 * checkout button or from its create intent. The tests cover the custom tip sheet, including
 * across recreation, the rule that a payment method is required, a card declined and then
 * accepted, a delivery charge's info sheet and the lottery after an in-app payment, a card whose
 * issuer must confirm it, and coupon codes. Screens that the pay screen starts are built here with
 * Robolectric, and their results are handed back by hand through receiveResult.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.view.EditTipBottomSheetFragment;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import com.stripe.android.Stripe;
import com.stripe.android.view.PaymentAuthWebViewActivity;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.InfoBottomSheetFragment;
import io.dalvimex.snappy.client.model.order.OrderREST;
import org.robolectric.shadows.ShadowActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayOrderActivityTest extends OrderingTestCase {

    /**
     * Set only by checkOut, so that a test can recreate that same activity. Tests that build the
     * pay screen from getCreateIntent leave it null.
     */
    private ActivityController<PayOrderActivity> payScreen;

    /** A submitted dine-in order at table 2 of s1, checked out from the cart. */
    private PayOrderActivity checkOut() {
        // Setting the table by hand gives this dine-in order a table before it reaches the cart.
        logIn("4165550300");
        enterStore("s1");
        addItem("soup");
        addItem("caesar");
        SnappySingleton.getOrder().setTableNumberManually("2");
        ShoppingCartActivity cart = ShoppingCartActivityTest.openCart(false);
        // The first tap submits the order once the dialog is confirmed. The button's label then
        // turns to check out, and only a second tap starts the pay screen.
        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        press(OK);
        waitFor(() -> text(cart, R.id.shopping_cart_checkout).equals(cart.getString(R.string.check_out)));
        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        // The intent the cart sent toward PayOrderActivity is replayed into a real activity, kept
        // in payScreen.
        Intent intent = started(cart, PayOrderActivity.class, 28);
        payScreen = Robolectric.buildActivity(PayOrderActivity.class, intent).setup();
        PayOrderActivity pay = payScreen.get();
        // A non-empty amount is taken as the sign that the screen has loaded its order.
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);
        return pay;
    }

    /**
     * Opens the tip sheet by tapping the tip card, then returns the sheet's amount field.
     */
    private static EditText tipSheetInput(PayOrderActivity pay) {
        pay.findViewById(R.id.edit_tip_card).performClick();
        return shownTipSheetInput(pay);
    }

    /**
     * Idling the main looper lets the sheet that was just shown attach before the fragment manager
     * is searched. If no EditTipBottomSheetFragment is present, sheet stays null and the getView
     * call throws, so this also checks that the sheet is up.
     */
    private static EditText shownTipSheetInput(PayOrderActivity pay) {
        shadowOf(Looper.getMainLooper()).idle();
        EditTipBottomSheetFragment sheet = null;
        for (Fragment f : pay.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditTipBottomSheetFragment) sheet = (EditTipBottomSheetFragment) f;
        }
        return sheet.getView().findViewById(R.id.edit_tip_amount);
    }

    @Test
    public void customTipReopensWithItsOwnValue() {
        PayOrderActivity pay = checkOut();
        EditText input = tipSheetInput(pay);
        input.setText("500");
        assertEquals("$5.00", input.getText().toString());
        ((View) input.getParent()).getRootView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$5.00", text(pay, R.id.edit_tip));

        // Opening the sheet again must start from the saved tip, not from a default.
        assertEquals("$5.00", tipSheetInput(pay).getText().toString());
    }

    @Test
    public void aTipSheetShowingWhenTheScreenIsRecreatedStillSavesToIt() {
        tipSheetInput(checkOut());
        // recreate() rebuilds the activity, so pay is a new instance, and its amount has to load
        // again.
        PayOrderActivity pay = payScreen.recreate().get();
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);
        // The sheet is not opened again here; the lookup finds the one restored with the new
        // activity.
        EditText input = shownTipSheetInput(pay);
        input.setText("700");
        ((View) input.getParent()).getRootView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$7.00", text(pay, R.id.edit_tip));
    }

    @Test
    public void paysInTheAppOnlyWithAMethodAndOnlyWhenTheCardGoesThrough() {
        PayOrderActivity pay = checkOut();

        // No payment method is on file yet, so checkout shows the dialog that requires one.
        pay.findViewById(R.id.pay_checkout_section).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(pay.getString(R.string.require_paymeny_method), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The picker lists the methods when it is built, so cards saved after the pay screen
        // opened still appear in it.
        addCard("4242424242424242");
        addCard("5555555555554444");
        pay.findViewById(R.id.pay_select_credit_card).findViewById(R.id.credit_card_section).performClick();
        Intent choose = started(pay, SelectPaymentMethodActivity.class, 10);
        SelectPaymentMethodActivity picker = Robolectric.buildActivity(SelectPaymentMethodActivity.class, choose).setup().get();
        ListView list = picker.findViewById(R.id.select_payment_method_list);
        waitFor(() -> list.getAdapter().getCount() == 3); // pay in person + two cards
        // Row 2 is the second card saved, as the 4444 suffix checked below shows.
        list.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not route results between activities built separately, so the picker's
        // result is handed to the pay screen here.
        shadowOf(pay).receiveResult(choose, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(text(pay, R.id.credit_card_number).contains("4444"));

        // Before setPaymentsSucceed(true) the backend refuses the charge, so the error dialog
        // carries the decline message.
        pay.findViewById(R.id.pay_checkout_section).performClick();
        press(OK);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.primary_error_message) != null);
        assertEquals("Your card was declined", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.primary_error_message)).getText());
        ShadowDialog.getLatestDialog().dismiss();

        // From here on the backend accepts charges, and a second checkout of the same order goes
        // through.
        BackendServer.setPaymentsSucceed(true);
        pay.findViewById(R.id.pay_checkout_section).performClick();
        press(OK);
        // A successful payment is seen as an activity started for a result, here the feedback
        // screen with the order id.
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        Intent feedback = started(pay, FeedbackActivity.class, 29);
        assertTrue(feedback.getStringExtra("orderId") != null);

        // The store id chosen on the feedback screen is returned unchanged when the pay screen
        // finishes.
        shadowOf(pay).receiveResult(feedback, Activity.RESULT_OK, new Intent().putExtra(FeedbackActivity.INTENT_STORE_ID, "s2"));
        assertTrue(pay.isFinishing());
        assertEquals("s2", shadowOf(pay).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID));
    }

    @Test
    public void deliveryBillExplainsItsServiceChargeAndAnInAppPaymentDrawsTheLottery() {
        logIn("4165550302");
        enterStore("s6"); // a delivery service charge and a lottery for payments in the app
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
        addItem("benedict");
        addItem("juice");
        addCard("4242424242424242");
        // As the delivery screen opens it once the details are filled in.
        PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, PayOrderActivity.getCreateIntent(app)).setup().get();
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);

        // The loop keeps the last LinearLayout child of the amount container as the charge row.
        // That row's first child is the info icon and its second the label.
        ViewGroup amounts = pay.findViewById(R.id.amount_container);
        ViewGroup charge = null;
        for (int i = 0; i < amounts.getChildCount(); i++) {
            if (amounts.getChildAt(i) instanceof LinearLayout) charge = (ViewGroup) amounts.getChildAt(i);
        }
        assertEquals("Packaging: $1.50", ((TextView) charge.getChildAt(1)).getText().toString());
        charge.getChildAt(0).performClick(); // the info icon
        // Idling lets the info sheet attach before the fragments are searched for it.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = null;
        for (Fragment f : pay.getSupportFragmentManager().getFragments()) {
            if (f instanceof InfoBottomSheetFragment) sheet = f.getView();
        }
        assertEquals("Insulated bags keep your order warm", ((TextView) sheet.findViewById(R.id.info_sheet_info)).getText().toString());

        choosePaymentMethod(pay, 1, 2); // the card, after pay in person
        BackendServer.setPaymentsSucceed(true);
        pay.findViewById(R.id.pay_checkout_section).performClick();
        press(OK);
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);

        // With the lottery, the pay screen starts EarnedLotteryCouponActivity in place of
        // feedback. The order id it carries must reach feedback unchanged, as checked just below.
        Intent won = started(pay, EarnedLotteryCouponActivity.class, 62);
        EarnedLotteryCouponActivity lottery = Robolectric.buildActivity(EarnedLotteryCouponActivity.class, won).setup().get();
        assertEquals(lottery.getString(R.string.lottery_won), text(lottery, R.id.lottery_message));
        assertEquals(View.VISIBLE, lottery.findViewById(R.id.lottery_coupon_view).getVisibility());
        lottery.findViewById(R.id.lottery_continue).performClick();
        Intent feedback = started(lottery, FeedbackActivity.class, 29);
        assertEquals(won.getStringExtra("orderId"), feedback.getStringExtra("orderId"));
        // The result is handed on twice by hand: from feedback to the lottery screen, then from
        // the lottery screen to the pay screen.
        shadowOf(lottery).receiveResult(feedback, Activity.RESULT_OK, new Intent().putExtra(FeedbackActivity.INTENT_STORE_ID, "s1"));
        shadowOf(pay).receiveResult(won, shadowOf(lottery).getResultCode(), shadowOf(lottery).getResultIntent());
        assertTrue(pay.isFinishing());
        // s1 is the store id the feedback screen returned here, not the order's store s6, so the
        // value is passed through as given.
        assertEquals("s1", shadowOf(pay).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID));
    }

    @Test
    public void aCardItsIssuerMustConfirmGoesThroughStripesCheckAndFailsWithoutBilling() {
        logIn("4165550303");
        enterStore("s3");
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.PICKUP);
        addItem("ramen");
        addItem("iced-tea");
        addCard("4000002760003184"); // its issuer asks for 3-D Secure
        PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, PayOrderActivity.getCreateIntent(app)).setup().get();
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);
        assertTrue(text(pay, R.id.credit_card_number).contains("3184")); // the only card is preselected
        BackendServer.setPaymentsSucceed(true);
        pay.findViewById(R.id.pay_checkout_section).performClick();
        // The disclaimer is kept so the wait can tell when a second dialog has replaced it.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        press(OK);
        waitFor(() -> ShadowDialog.getLatestDialog() != disclaimer);
        press(OK); // go on to the issuer's check

        // getNextStartedActivityForResult takes the launch off the queue, unlike the peek calls
        // used in the other tests.
        ShadowActivity.IntentForResult check = shadowOf(pay).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(PaymentAuthWebViewActivity.class, check.intent).setup().get();
        shadowOf(pay).receiveResult(check.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.primary_error_message) != null);
        assertEquals(Stripe.NO_BILLING_SERVICE,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.primary_error_message)).getText().toString());
    }

    /**
     * Taps the add-coupon button, types the code and submits it through the keyboard's done
     * action. settle runs after the tap so the field is shown before it is looked up, and again
     * after the submit.
     */
    private static void enterCoupon(PayOrderActivity pay, String code) {
        pay.findViewById(R.id.add_coupon_button).performClick();
        settle();
        EditText field = pay.findViewById(R.id.add_coupon_edittext);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    @Test
    public void aCouponCodeTheStoreDoesNotKnowIsRefusedAndItsOwnCodeShowsOnTheOrder() {
        logIn("4165550304");
        enterStore("s6");
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.PICKUP);
        addItem("benedict");
        PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, PayOrderActivity.getCreateIntent(app)).setup().get();
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);
        // The total before any coupon, compared with the total after each code.
        String full = text(pay, R.id.pay_checkout_amount);

        enterCoupon(pay, "SAVE50");
        waitFor(() -> "The coupon SAVE50 cannot be used here".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(full, text(pay, R.id.pay_checkout_amount));
        assertEquals(View.GONE, pay.findViewById(R.id.coupon_view).getVisibility());

        enterCoupon(pay, "ZENITH3");
        waitFor(() -> pay.findViewById(R.id.coupon_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pay.findViewById(R.id.add_coupon_button).getVisibility());
        assertTrue(!full.equals(text(pay, R.id.pay_checkout_amount)));
    }

    @Test
    public void aRefusedCouponCodeIsNotSentWithThePayment() {
        logIn("4165550305");
        enterStore("s6");
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.PICKUP);
        addItem("benedict");
        addCard("4242424242424242");
        PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, PayOrderActivity.getCreateIntent(app)).setup().get();
        waitFor(() -> text(pay, R.id.pay_checkout_amount).length() > 0);
        enterCoupon(pay, "SAVE50");
        waitFor(() -> "The coupon SAVE50 cannot be used here".equals(ShadowToast.getTextOfLatestToast()));

        choosePaymentMethod(pay, 1, 2);
        BackendServer.setPaymentsSucceed(true);
        pay.findViewById(R.id.pay_checkout_section).performClick();
        press(OK);
        waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        started(pay, EarnedLotteryCouponActivity.class, 62); // paid: s6 draws its lottery
    }
}
