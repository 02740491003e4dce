/*
 * Books, edits and cancels a table at store s1 through ReservationActivity, and checks that an
 * oversized party is told to call. choose opens the wheels, turns the party-size and date wheels
 * with synthetic taps from turnWheel, closes them and waits for the free slots to reload. pickSlot
 * clicks the time button whose tag equals the hour, and reservationCard reads the first card on
 * the home screen. Each booking screen is followed from home with request 23 for a new booking or
 * 24 when opened from a card, and its result is handed back with returnResult, after which home
 * shows a toast and refreshes.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.reservation.ReservationDoneActivity;
import io.dalvimex.snappy.util.wheelview.WheelView;

import org.junit.Test;

public class ReservationActivityTest extends StoreTabTestCase {

    /** Turns a wheel by the given rows with a tap on the row, as a finger would. */
    private static void turnWheel(WheelView wheel, int rows) {
        // getHeight is the laid-out height, which the measure call below leaves unchanged.
        int height = wheel.getHeight();
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Taps below the centre, one row being a fifth of the measured height: with both heights
        // 500 and rows 2, y is 250 + 2 * 100 = 450.
        float y = height / 2f + rows * (wheel.getMeasuredHeight() / 5f);
        // Both events share one down time, and the up comes 50 ms later at the same point, so the
        // wheel sees a short tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // settle lets the wheel finish scrolling to the tapped row before the next step.
        settle();
    }

    /** Opens the wheels, turns them, and closes them, which asks for the free slots again. */
    private static void choose(ReservationActivity booking, int partyRows, int dateRows) {
        booking.findViewById(R.id.reservation_date_container).performClick();
        settle();
        turnWheel(booking.partySizeWheel, partyRows);
        turnWheel(booking.dateWheel, dateRows);
        booking.findViewById(R.id.reservation_done_button).performClick();
        // Closing the wheels asks for the free slots again; waiting until loading ends keeps
        // pickSlot from reading stale buttons.
        waitFor(() -> !loading(booking));
    }

    private static void pickSlot(ReservationActivity booking, double hour) {
        ViewGroup slots = booking.findViewById(R.id.button_selector_container);
        for (int i = 0; i < slots.getChildCount(); i++) {
            // Slot tags hold Double hours, so 19.0 stands for 19:00; a tag of any other type or
            // null never matches.
            if (Double.valueOf(hour).equals(slots.getChildAt(i).getTag(R.id.tag_button_data))) {
                slots.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no slot at " + hour);
    }

    private static String reservationCard(StoreHomeActivity home) {
        ViewGroup list = home.findViewById(R.id.reservation_listview);
        // Returns an empty string when there are no cards, so callers can use isEmpty and
        // startsWith without a null check.
        if (list.getChildCount() == 0) {
            return "";
        }
        // The party size comes first, so startsWith("4") checks the party size.
        return ((TextView) list.getChildAt(0).findViewById(R.id.reservation_card_party_size)).getText()
                + " " + ((TextView) list.getChildAt(0).findViewById(R.id.reservation_card_date)).getText();
    }

    @Test
    public void bookATableForTomorrowThenEditAndCancelIt() {
        logIn("4165550120");
        StoreHomeActivity home = openStore("s1");
        home.findViewById(R.id.store_home_reservation_button).performClick();
        ReservationActivity booking = follow(home, ReservationActivity.class, 23);
        // A new booking has nothing to delete, so the delete action is hidden.
        assertEquals(View.GONE, booking.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_delete).getVisibility());

        // Two rows on the party wheel take the party from its starting 2 to 4 guests; one row on
        // the date wheel moves to tomorrow.
        choose(booking, 2, 1);
        assertTrue(booking.summary.getText().toString().startsWith("4 people"));
        pickSlot(booking, 19.0);
        booking.name.setText("Ann Lee");

        // A short mobile number is marked and nothing is sent.
        booking.mobile.setText("416555");
        booking.reservationButtonBar.performClick();
        // The short number gets a field error and the screen stays open, so nothing was sent.
        assertNotNull(booking.mobile.getError());
        assertFalse(booking.isFinishing());

        booking.mobile.setText("4165550120");
        booking.reservationButtonBar.performClick();
        press(OK);
        waitFor(booking::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());
        assertEquals(ReservationDoneActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());

        returnResult(home, booking);
        assertEquals(home.getString(R.string.create_reservation_success), lastToast());
        // The card may show the time in either clock format, so both forms are accepted.
        waitFor(() -> reservationCard(home).contains("19:00") || reservationCard(home).contains("7:00"));
        assertTrue(reservationCard(home).startsWith("4"));

        // Edit: one more guest, same day and time.
        home.findViewById(R.id.reservation_card_container).performClick();
        ReservationActivity edit = follow(home, ReservationActivity.class, 24);
        // The edit screen preselects the booked 19.0 slot once its slots have loaded.
        waitFor(() -> Double.valueOf(19.0).equals(edit.availableTimeScroll.getSelectedData()));
        assertEquals("Ann Lee", edit.name.getText().toString());
        // One more row on the party wheel makes 5 guests; 0 rows leaves the date unchanged.
        choose(edit, 1, 0);
        // After the reload the 19.0 slot is still selected, so no slot is picked again before
        // saving.
        waitFor(() -> Double.valueOf(19.0).equals(edit.availableTimeScroll.getSelectedData()));
        edit.reservationButtonBar.performClick();
        press(OK);
        waitFor(edit::isFinishing);
        returnResult(home, edit);
        assertEquals(home.getString(R.string.update_reservation_success), lastToast());
        waitFor(() -> reservationCard(home).startsWith("5"));

        // Cancel it from the action bar.
        home.findViewById(R.id.reservation_card_container).performClick();
        ReservationActivity cancel = follow(home, ReservationActivity.class, 24);
        cancel.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_delete).performClick();
        press(OK);
        waitFor(cancel::isFinishing);
        // The cancelling screen shows the success toast itself, and home shows it again after the
        // result arrives.
        assertEquals(home.getString(R.string.cancel_reservation_success), lastToast());
        returnResult(home, cancel);
        assertEquals(home.getString(R.string.cancel_reservation_success), lastToast());
        // The list must be empty and home finished loading, so an in-flight refresh cannot refill
        // it.
        waitFor(() -> reservationCard(home).isEmpty() && !loading(home));
    }

    @Test
    public void aPartyTooLargeToBookOnlineIsAskedToCallTheStore() {
        logIn("4165550121");
        StoreHomeActivity home = openStore("s1");
        home.findViewById(R.id.store_home_reservation_button).performClick();
        ReservationActivity booking = follow(home, ReservationActivity.class, 23);

        // 2 + 8 = 10 guests, more than the store books online.
        choose(booking, 8, 1);
        assertEquals(View.VISIBLE, booking.messages.getVisibility());
        assertTrue(booking.messages.getText().toString().contains("call the store"));

        booking.messages.performClick();
        press(OK);
        // Clicking the message and confirming requests the call permission.
        assertEquals("android.permission.CALL_PHONE", shadowOf(booking).getLastRequestedPermission().requestedPermissions[0]);
    }
}
