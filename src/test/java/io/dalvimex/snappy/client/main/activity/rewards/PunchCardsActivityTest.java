/*
 * Checks the punch cards of a store after earlier paid orders. A full card that can be redeemed
 * online goes into the new order and makes its item free, while a full counter-only card just
 * shows an explanatory dialog. Rows are read through the row helper, which the redemption test in
 * this package also uses.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PunchCardsActivityTest extends RewardsTestCase {

    /**
     * Returns a row's view after forcing a layout, since holders exist only for laid-out
     * positions. measure(0, 0) passes unspecified specs; a position outside the laid-out 1000 by
     * 3000 area has no holder and throws a NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void fullCardIsRedeemedIntoTheOrderAndACounterOnlyCardExplainsItself() {
        signIn();
        // Five coffees and three cheesecakes are paid for, which the later checks show leaves both
        // cards full.
        orderAndPay("coffee", "coffee", "coffee", "coffee", "coffee", "cheesecake", "cheesecake", "cheesecake");
        enterStore("s2");
        enterStore("s1"); // a new visit, with a new order
        addItem("coffee");
        addItem("caesar");

        PunchCardsActivity cards = Robolectric.buildActivity(PunchCardsActivity.class,
                new Intent(app, PunchCardsActivity.class).putExtra("storeId", "s1")).setup().get();
        RecyclerView list = cards.findViewById(R.id.punch_cards_list);
        // Both cards must load before any row is read.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("5 of 5 coffees earned", text(row(list, 0), R.id.punch_card_rate));

        // The dessert card is full but can only be redeemed at the counter.
        row(list, 1).performClick();
        assertEquals(cards.getString(R.string.not_online_redeemable_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        row(list, 0).performClick();
        ActivityController<PunchCardDetailsActivity> screen = Robolectric.buildActivity(PunchCardDetailsActivity.class,
                started(cards, PunchCardDetailsActivity.class)).setup();
        PunchCardDetailsActivity details = screen.get();
        details.findViewById(R.id.add_to_cart).performClick();
        Intent cart = started(details, ShoppingCartActivity.class, 35);
        // Adding the card puts exactly one punch card on the active sub-order.
        assertEquals(1, SnappySingleton.getOrder().getActiveSubOrder().punchCards.size());

        // The coffee is free: 2.50 + 9.00 - 2.50.
        ShoppingCartActivity cartScreen = Robolectric.buildActivity(ShoppingCartActivity.class, cart).setup().get();
        waitFor(() -> text(cartScreen.getWindow().getDecorView(), R.id.shopping_cart_checkout_amount).equals("$9.00"));

        // Back on the details screen the card's free coffee is listed.
        screen.pause().resume();
        assertEquals(View.VISIBLE, details.findViewById(R.id.punch_card_order_items_section).getVisibility());
    }
}
