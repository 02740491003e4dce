/*
 * Drives the checkout details screen from a two-item cart at s6, through to the point where the
 * pay screen is started. It covers a pickup time chosen on two wheels, a delivery address found
 * through the Places picker and checked against s6's area, and a fixed address chosen from the
 * store's own list. Each case checks the screen's behaviour and then the order as Gson serializes
 * it from SnappySingleton.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.shoppingcart.SelectAddressActivity;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.wheelview.WheelView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

/** s6 takes pickup and delivery at any hour, so these run the same at any time of day. */
public class DeliveryActivityTest extends OrderingTestCase {

    /** A cart of two items at s6, switched to the given type and checked out to the details screen. */
    private DeliveryActivity openDelivery(int typeButton, String mobile) {
        // The order type buttons sit in the cart's action bar view. Switching the type triggers
        // loading, so checkout waits until it ends. The details screen is started with request
        // code 27.
        logIn(mobile);
        enterStore("s6");
        addItem("benedict");
        addItem("juice");
        ShoppingCartActivity cart = ShoppingCartActivityTest.openCart(false);
        cart.getSupportActionBar().getCustomView().findViewById(typeButton).performClick();
        waitFor(() -> !cart.isBlockLoading());
        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        Intent intent = started(cart, DeliveryActivity.class, 27);
        return Robolectric.buildActivity(DeliveryActivity.class, intent).setup().get();
    }

    /** Taps a wheel the given number of rows below its middle, which turns it that far. */
    private static void turn(WheelView wheel, int rows) {
        // The wheel is five rows tall, so one fifth of its height is one row: with a 500px wheel
        // and rows 2, y is 250 + 200 = 450, and onSingleTapUp rounds that to 2 rows.
        float y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50ms apart count as a single tap for GestureDetector;
        // idling one second lets the 250ms turn and the settle that follows it finish.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Robolectric does not lay out the views on its own, so without this the wheels have zero
     * height and turn would tap the wrong rows.
     */
    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The order as the app sends it to the backend. */
    private static JsonObject sent() {
        return new Gson().toJsonTree(SnappySingleton.getOrder()).getAsJsonObject();
    }

    private static void pressContinue(DeliveryActivity delivery) {
        delivery.findViewById(R.id.delivery_continue_section).performClick();
    }

    @Test
    public void pickupTimeFromTheWheelsAndContactAreWrittenToTheOrder() {
        DeliveryActivity delivery = openDelivery(R.id.pickup_button, "4165550800");
        // Pickup needs no address, so the address section is hidden.
        assertEquals(View.GONE, delivery.findViewById(R.id.delivery_address_section).getVisibility());
        ((EditText) delivery.findViewById(R.id.delivery_name)).setText("Ada");

        delivery.findViewById(R.id.dt_text).performClick();
        // Tapping the date and time text opens the wheels.
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.wheel_container).getVisibility());
        layOut(delivery);
        turn(delivery.findViewById(R.id.date_wheel), 1); // the next day
        turn(delivery.findViewById(R.id.time_wheel), 2); // its third slot
        delivery.findViewById(R.id.dt_done).performClick();
        assertEquals(View.GONE, delivery.findViewById(R.id.wheel_container).getVisibility());
        // After the wheels are used the text no longer reads as soon as possible; the message of
        // the assertion is the text itself.
        assertTrue(text(delivery, R.id.dt_text), !text(delivery, R.id.dt_text).contains(delivery.getString(R.string.asap)));

        pressContinue(delivery);
        // The pay screen is started with request code 28; reaching it means the details were
        // accepted.
        started(delivery, PayOrderActivity.class, 28);
        OrderREST order = SnappySingleton.getOrder();
        JsonObject sent = sent();
        // The wheels show the store's days; the time is sent as that wall time on the device.
        LocalDate firstDay = LocalDate.now(DateTimeZone.forID("America/Toronto"));
        // When the store's first slot day lies after today, the date wheel begins with tomorrow.
        if (order.validTimeSlots.day_slots.get(0).dateOffset > 0) firstDay = firstDay.plusDays(1);
        // The date is moved one day for the date wheel turn; the third slot counted from 0:00 is
        // 0:30. The comparison is of local time only, so the time zone offset in the sent string
        // does not matter.
        assertEquals(firstDay.plusDays(1).toLocalDateTime(new LocalTime(0, 30)), // slots from 0:00 every 15 minutes
                new DateTime(sent.get("scheduledTime").getAsString()).toLocalDateTime());
        assertEquals("Ada", sent.get("customerName").getAsString());
        // Non-digits are removed because the phone number may be sent formatted.
        assertEquals("4165550800", sent.get("telephone").getAsString().replaceAll("\\D", ""));
        // A pickup order carries an empty address object rather than none.
        assertTrue(sent.getAsJsonObject("deliveryAddress").size() == 0);
    }

    @Test
    public void deliveryNeedsAnAddressTypedThroughPlacesAndInTheArea() {
        DeliveryActivity delivery = openDelivery(R.id.delivery_button, "4165550801");
        ((EditText) delivery.findViewById(R.id.delivery_name)).setText("Ada");
        TextView label = delivery.findViewById(R.id.delivery_address_label);

        // Nothing is started and the label turns the error color, so continuing is blocked until
        // an address exists.
        pressContinue(delivery); // no address yet
        assertNull(shadowOf(delivery).getNextStartedActivityForResult());
        assertEquals(ContextCompat.getColor(delivery, R.color.SnappyDefaultThemeError), label.getCurrentTextColor());

        // Two addresses in turn: the Toronto one is rejected for lying outside s6's area, and the
        // Ottawa one is kept. Each address is typed into the picker's first field and sent with
        // its second child, then the result is handed back to the details screen as its activity
        // result for request code 61.
        for (String typed : new String[]{"9 Bay St, Toronto, ON, M5J 2N8, Canada", "200 Rideau St, Ottawa, ON, K1N 5Y1, Canada"}) {
            delivery.findViewById(R.id.delivery_address_section).performClick();
            Intent places = started(delivery, AutocompleteActivity.class, 61);
            Activity picker = Robolectric.buildActivity(AutocompleteActivity.class, places).setup().get();
            LinearLayout form = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(typed);
            form.getChildAt(1).performClick();
            shadowOf(delivery).receiveResult(places, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // The address is checked against the area asynchronously, so the next step waits for
            // loading to end.
            waitFor(() -> !delivery.isBlockLoading());
        }
        assertEquals("200 Rideau St", label.getText().toString()); // Toronto is outside s6's area
        assertEquals("Ottawa, ON", text(delivery, R.id.delivery_address_secondary_label));

        ((EditText) delivery.findViewById(R.id.delivery_instructions)).setText("Gate 4");
        delivery.findViewById(R.id.meet_at_door).performClick();
        delivery.findViewById(R.id.meet_outside).performClick();
        // Only the last meeting option counts; it is appended to the typed instructions after a
        // period.
        delivery.findViewById(R.id.meet_outside).performClick(); // a second tap keeps it chosen
        pressContinue(delivery);
        started(delivery, PayOrderActivity.class, 28);
        JsonObject sent = sent();
        assertEquals("200 Rideau St", sent.getAsJsonObject("deliveryAddress").get("addressLine1").getAsString());
        assertEquals("K1N 5Y1", sent.getAsJsonObject("deliveryAddress").get("postCode").getAsString());
        assertEquals("Gate 4. Meet Outside", sent.get("deliveryInstructions").getAsString());
        // No time was chosen, so no scheduledTime field is sent.
        assertTrue(sent.get("scheduledTime") == null); // as soon as possible
    }

    @Test
    public void fixedDeliveryAddressIsPickedFromTheStoreList() {
        logIn("4165550802");
        // Giving the store a list of fixed addresses replaces the typed address with a choice from
        // that list, so the Places section stays hidden.
        enterStore("s6").settings.deliverySettings.deliveryAddresses = Arrays.asList("Tower A lobby", "Tower B lobby");
        // The type is set on the order directly instead of through the cart's button.
        SnappySingleton.getOrder().setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
        addItem("benedict");
        addItem("juice");
        ShoppingCartActivity cart = ShoppingCartActivityTest.openCart(false);
        cart.findViewById(R.id.shopping_cart_checkout_container).performClick();
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class, started(cart, DeliveryActivity.class, 27)).setup().get();
        ((EditText) delivery.findViewById(R.id.delivery_name)).setText("Ada");
        assertEquals(View.GONE, delivery.findViewById(R.id.delivery_address_section).getVisibility());

        pressContinue(delivery);
        // With no address chosen from the list, continuing starts nothing.
        assertNull(shadowOf(delivery).getNextStartedActivityForResult());

        delivery.findViewById(R.id.delivery_address_selection).performClick();
        Intent choose = started(delivery, SelectAddressActivity.class, 51);
        SelectAddressActivity picker = Robolectric.buildActivity(SelectAddressActivity.class, choose).setup().get();
        ListView list = picker.findViewById(R.id.select_address_list);
        // Position 1 is the second entry, Tower B lobby; the picker's result is passed back for
        // request code 51.
        list.performItemClick(null, 1, 1);
        shadowOf(delivery).receiveResult(choose, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Tower B lobby", text(delivery, R.id.delivery_address_selection_label));

        pressContinue(delivery);
        started(delivery, PayOrderActivity.class, 28);
        assertEquals("Tower B lobby", sent().getAsJsonObject("deliveryAddress").get("addressLine1").getAsString());
    }
}
