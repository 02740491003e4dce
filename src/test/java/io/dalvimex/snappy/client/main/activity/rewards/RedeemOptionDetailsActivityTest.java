/*
 * Follows a points redemption. A balance worth one coffee is spent by adding it to the cart, a
 * second add is then refused, and opening the same reward while in another store first asks for a
 * store of the reward's group. The second details screen is built from the same intent as the
 * first.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RedeemOptionDetailsActivityTest extends RewardsTestCase {

    @Test
    public void pointsBuyACoffeeUntilTheyRunOutAndAnotherStorePicksAStoreFirst() {
        signIn();
        depositForPoints(); // 50 points: one coffee, not a cheesecake (120)
        enterStore("s1");
        RedeemableItemsActivity list = Robolectric.buildActivity(RedeemableItemsActivity.class,
                new Intent(app, RedeemableItemsActivity.class).putExtra("storeId", "s1")).setup().get();
        RecyclerView rows = list.findViewById(R.id.redeemable_items_list);
        // Resolved once so the cost text color can be compared as an int.
        int red = ContextCompat.getColor(app, R.color.SnappyDefaultThemeError);
        // The wait needs both items and the second row's cost drawn in the error color, so the
        // unaffordable price is showing before the first row is clicked.
        waitFor(() -> rows.getAdapter().getItemCount() == 2
                && ((TextView) PunchCardsActivityTest.row(rows, 1).findViewById(R.id.rewards_option_item_cost)).getCurrentTextColor() == red);

        PunchCardsActivityTest.row(rows, 0).performClick();
        // This intent is kept and reused below to open the same reward again.
        Intent coffee = started(list, RedeemOptionDetailsActivity.class);
        ActivityController<RedeemOptionDetailsActivity> screen = Robolectric.buildActivity(RedeemOptionDetailsActivity.class, coffee).setup();
        RedeemOptionDetailsActivity details = screen.get();
        assertEquals("You have 50 points", text(details.getWindow().getDecorView(), R.id.current_points));
        details.findViewById(R.id.add_to_cart).performClick();
        awaitStarted(details, ShoppingCartActivity.class, 35);
        assertEquals(1, SnappySingleton.getOrder().getActiveSubOrder().redemptionItems.size());

        // Back from the cart: the points in the order are spent, so a second coffee is refused.
        screen.pause().resume();
        // The shown balance subtracts the points already committed to the order: 50 minus 50.
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.current_points).equals("You have 0 points"));
        assertEquals("1 already in your cart", text(details.getWindow().getDecorView(), R.id.item_qty_in_cart));
        while (shadowOf(details).getNextStartedActivityForResult() != null) ;
        details.findViewById(R.id.add_to_cart).performClick();
        assertEquals(details.getString(R.string.error_punch_card_use), ShadowToast.getTextOfLatestToast());
        // The refusal starts nothing, so no cart opens.
        assertEquals(null, shadowOf(details).getNextStartedActivityForResult());

        // At a store outside the reward's group, a store of the group is picked first.
        enterStore("s2");
        RedeemOptionDetailsActivity elsewhere = Robolectric.buildActivity(RedeemOptionDetailsActivity.class, coffee).setup().get();
        // The toast is awaited before the click, so the screen has finished loading for the new
        // store.
        waitFor(() -> app.getString(R.string.error_rewards).equals(ShadowToast.getTextOfLatestToast())); // s2 has no rewards
        elsewhere.findViewById(R.id.add_to_cart).performClick();
        Intent pick = awaitStarted(elsewhere, SelectStoreActivity.class, 56);
        assertEquals("g1", pick.getStringExtra("groupId"));
        shadowOf(elsewhere).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedStoreId", "s1"));
        awaitStarted(elsewhere, ShoppingCartActivity.class, 35);
        // Picking s1 makes it current again, and the new order holds the single redemption.
        assertEquals("s1", SnappySingleton.getStore().getStoreId());
        assertEquals(1, SnappySingleton.getOrder().getActiveSubOrder().redemptionItems.size());
    }
}
