/*
 * Drives the gift-card and membership-deposit purchase screens opened from RewardsActivity. open
 * signs in, saves a card, enters store s1, opens rewards, clicks the chosen button and builds the
 * screen from the started intent, then waits until its preset amounts and the saved card have
 * loaded. buy confirms a purchase twice: first while payments fail, expecting the decline toast,
 * then with payments on, following the success screen's result back until the purchase screen
 * finishes. The rewards controller is kept so the deposit test can check the points earned
 * afterwards.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.activity.SelectPaymentMethodActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Gift cards and membership deposits: bought from the store's rewards with a saved card. */
public class SelfcarePurchaseTest extends RewardsTestCase {

    /**
     * Set by open and kept so the deposit test can pause and resume this same rewards screen after
     * buying and then read its balance.
     */
    private ActivityController<RewardsActivity> rewards;

    private <T extends Activity> ActivityController<T> open(Class<T> screen, int button) {
        signIn();
        saveCard();
        enterStore("s1");
        rewards = Robolectric.buildActivity(RewardsActivity.class).setup();
        // The options container turns visible only after the asynchronous load, so the button is
        // clicked only once it is shown.
        waitFor(() -> rewards.get().findViewById(R.id.rewards_redeemable_options_container).getVisibility() == android.view.View.VISIBLE);
        rewards.get().findViewById(button).performClick();
        // The screen is built from the intent rewards actually started, so it receives the extras
        // the app passes.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started(rewards.get(), screen)).setup();
        ViewGroup presets = controller.get().findViewById(R.id.left_column_buttons);
        TextView card = controller.get().findViewById(R.id.credit_card_number);
        // Two presets in the left column and a card number ending in 4242, the last digits of the
        // card saveCard stored, show that both the amounts and the payment method have loaded.
        waitFor(() -> presets.getChildCount() == 2 && card.getText().toString().endsWith("4242"));
        return controller;
    }

    /** Confirms the purchase; declined by default, then paid: the success screen closes both. */
    private void buy(Activity screen, int purchaseButton) {
        // Payments are still off at this point, because open never turns them on, so this attempt,
        // confirmed through the dialog by press(OK), must end in the decline toast.
        screen.findViewById(purchaseButton).performClick();
        press(OK);
        waitFor(() -> "Your card was declined".equals(ShadowToast.getTextOfLatestToast()));

        BackendServer.setPaymentsSucceed(true);
        screen.findViewById(purchaseButton).performClick();
        press(OK);
        // The success screen must be started for request 60; plain starts made along the way are
        // skipped.
        Intent success = awaitStarted(screen, SelfcarePurchaseSuccessActivity.class, 60);
        SelfcarePurchaseSuccessActivity done = Robolectric.buildActivity(SelfcarePurchaseSuccessActivity.class, success).setup().get();
        done.findViewById(R.id.purchase_success_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // Robolectric does not pass results between activities on its own, so the success result
        // is handed to the purchase screen by hand, and receiving RESULT_OK makes it finish.
        shadowOf(screen).receiveResult(success, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void giftCardRefusesAnEmptiedCustomAmountThenIsDeclinedThenPaid() {
        ActivityController<SelfcareGiftCardActivity> controller = open(SelfcareGiftCardActivity.class, R.id.rewards_gift_card_button);
        SelfcareGiftCardActivity giftCard = controller.get();
        assertEquals(1, ((ViewGroup) giftCard.findViewById(R.id.bonus_table)).getChildCount()); // $5 over $50

        ((EditText) giftCard.findViewById(R.id.gift_card_recipient_phone)).setText("4165550999");
        ((EditText) giftCard.findViewById(R.id.gift_card_name)).setText("Ann");
        ((EditText) giftCard.findViewById(R.id.billing_email)).setText("ann@example.com");
        EditText custom = giftCard.findViewById(R.id.custom_amount_field);
        // Typing an amount and then clearing it leaves the field emptied rather than untouched;
        // the purchase must then be refused with the empty-amount toast and no confirm dialog.
        custom.setText("30");
        custom.setText("");
        giftCard.findViewById(R.id.gift_card_purchase_button).performClick();
        assertEquals(giftCard.getString(R.string.empty_amount_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Recreated (e.g. rotated): the restored card can still be changed.
        Bundle state = new Bundle();
        // Saves the state and tears the screen down; the next line rebuilds it from the same
        // intent with that Bundle, as the system does on recreation.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(SelfcareGiftCardActivity.class, giftCard.getIntent()).setup(state);
        giftCard = controller.get();
        ViewGroup presets = giftCard.findViewById(R.id.right_column_buttons);
        // After the restore, the right column holds a single preset; the test waits for it before
        // clicking.
        waitFor(() -> presets.getChildCount() == 1);
        giftCard.findViewById(R.id.credit_card_section).performClick();
        // The restored card section must still open SelectPaymentMethodActivity for request 10.
        awaitStarted(giftCard, SelectPaymentMethodActivity.class, 10);

        ((EditText) giftCard.findViewById(R.id.gift_card_recipient_phone)).setText("4165550999");
        ((EditText) giftCard.findViewById(R.id.gift_card_name)).setText("Ann");
        ((EditText) giftCard.findViewById(R.id.billing_email)).setText("ann@example.com");
        presets.getChildAt(0).performClick(); // $50
        buy(giftCard, R.id.gift_card_purchase_button);
    }

    @Test
    public void membershipDepositIsDeclinedThenPaidAndEarnsItsBonusPoints() {
        SelfcareMembershipDepositActivity deposit = open(SelfcareMembershipDepositActivity.class, R.id.rewards_membership_deposit_button).get();
        ((EditText) deposit.findViewById(R.id.billing_email)).setText("ann@example.com");
        ((ViewGroup) deposit.findViewById(R.id.left_column_buttons)).getChildAt(1).performClick(); // $100
        // The deposit screen uses the same purchase button id as the gift-card screen.
        buy(deposit, R.id.gift_card_purchase_button);

        // Pausing and resuming the rewards screen it returns to lets the test read the new
        // balance: the $100 preset is expected to earn 50 points.
        rewards.pause().resume();
        waitFor(() -> text(rewards.get().getWindow().getDecorView(), R.id.rewards_points_balance).equals("50"));
    }
}
