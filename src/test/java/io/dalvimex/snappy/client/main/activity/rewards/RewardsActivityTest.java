/*
 * Checks the rewards screen in four states: a signed-in user with orders at a store that runs
 * rewards, a signed-out user who logs in from the screen, a store without rewards, and a rewards
 * card with a paged history. The history test reaches into RecyclerView's private scroll listeners
 * to simulate the list coming to rest at its end.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RewardsActivityTest extends RewardsTestCase {

    /**
     * Builds the rewards screen and waits until the store name is filled and the redeemable
     * options are visible, which the tests treat as the load being done.
     */
    private RewardsActivity openRewards() {
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        waitFor(() -> text(rewards.getWindow().getDecorView(), R.id.rewards_store_name).length() > 0
                && rewards.findViewById(R.id.rewards_redeemable_options_container).getVisibility() == View.VISIBLE);
        return rewards;
    }

    @Test
    public void showsPointsPunchCardsCouponsAndRedeemOptionsOfTheStore() {
        signIn();
        orderAndPay("coffee", "coffee", "salmon");
        RewardsActivity rewards = openRewards();

        // 2 x 2.50 + 22.00 = 27 points, plus 20 for the first order.
        assertEquals("47", text(rewards.getWindow().getDecorView(), R.id.rewards_points_balance));
        assertEquals("Maple Bistro", text(rewards.getWindow().getDecorView(), R.id.rewards_store_name));
        // Two redeemable options, two punch cards and two coupons are expected from the store's
        // data.
        assertEquals(2, ((RecyclerView) rewards.findViewById(R.id.rewards_redeemable_options_view)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) rewards.findViewById(R.id.rewards_punch_card_view)).getAdapter().getItemCount());
        View coupons = rewards.findViewById(R.id.rewards_coupon_container);
        assertEquals(View.VISIBLE, coupons.getVisibility());
        assertEquals(2, ((android.view.ViewGroup) coupons.findViewById(R.id.coupon_list_container)).getChildCount());
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.rewards_gift_card_button).getVisibility());
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.rewards_membership_deposit_button).getVisibility());
    }

    @Test
    public void signedOutUserIsAskedToLogInAndThenSeesTheRewards() {
        // A store is entered without signing in, so the screen opens in its signed-out state.
        enterStore("s1");
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        assertTrue(rewards.findViewById(R.id.rewards_logged_out).isShown());

        rewards.findViewById(R.id.account_login).performClick();
        // The login screen is started for result, so its answer must be routed back through this
        // recorded intent.
        Intent login = shadowOf(rewards).getNextStartedActivityForResult().intent;
        assertEquals(SpeedLoginActivity.class.getName(), login.getComponent().getClassName());
        // Signing in happens before the result is delivered, so the reload that follows RESULT_OK
        // finds a signed-in user, whose balance reads 0.
        signIn();
        shadowOf(rewards).receiveResult(login, Activity.RESULT_OK, null);

        waitFor(() -> text(rewards.getWindow().getDecorView(), R.id.rewards_points_balance).equals("0"));
        assertEquals(View.GONE, rewards.findViewById(R.id.rewards_logged_out).getVisibility());
    }

    @Test
    public void storeWithoutRewardsSaysSoAndASwipeStops() {
        signIn();
        enterStore("s2");
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.rewards_no_store_label).getVisibility());
        assertEquals(rewards.getString(R.string.rewards_store_not_support), text(rewards.getWindow().getDecorView(), R.id.rewards_no_store_label));

        SwipeRefreshLayout swipe = rewards.findViewById(R.id.refresh_view);
        // Setting the spinner by hand and calling onRefresh directly stands in for a swipe; for a
        // store without rewards the refresh must clear the spinner rather than leave it running.
        swipe.setRefreshing(true);
        rewards.onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rewardsCardShowsTheQrCodeAndHistoryPagesByResponseSize() {
        signIn();
        for (int i = 0; i < 16; i++) {
            // Sixteen deposits make one more history entry than a page holds.
            depositForPoints();
        }
        enterStore("s1");
        RewardsActivity rewards = openRewards();
        rewards.findViewById(R.id.rewards_store_card).performClick();
        RewardsStoreCardDetailActivity card = Robolectric.buildActivity(RewardsStoreCardDetailActivity.class,
                started(rewards, RewardsStoreCardDetailActivity.class)).setup().get();
        ImageView qr = card.findViewById(R.id.rewards_qr_code);
        // The wait is on the drawable's type, since the QR image counts as shown once a bitmap is
        // set.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);

        card.findViewById(R.id.rewards_history).performClick();
        Intent history = started(card, RewardsHistoryActivity.class);
        // The history opens for the store currently entered.
        assertEquals("s1", history.getStringExtra("storeId"));
        RewardsHistoryActivity historyScreen = Robolectric.buildActivity(RewardsHistoryActivity.class, history).setup().get();
        RecyclerView list = historyScreen.findViewById(R.id.reward_history_list);
        RewardsHistoryActivity.RecyclerViewAdapter rows = (RewardsHistoryActivity.RecyclerViewAdapter) list.getAdapter();
        // 16 deposits: the first page holds 15 and the list is sized for all 16 (Response-Size).
        waitFor(() -> rows.getItemCount() == 16);
        // The first row holds a loaded deposit of 100, while position 15 has no data yet.
        assertTrue(rows.getItem(0).amount == 100);
        assertEquals(null, rows.getItem(15));

        // Scrolling to the end and stopping loads the missing page.
        list.scrollToPosition(15);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        for (RecyclerView.OnScrollListener l : scrollListeners(list)) {
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        waitFor(() -> rows.getItem(15) != null);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<RecyclerView.OnScrollListener> scrollListeners(RecyclerView list) {
        try {
            java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
            f.setAccessible(true);
            return new java.util.ArrayList<>((java.util.List<RecyclerView.OnScrollListener>) f.get(list));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
