/*
 * Covers the coupon details screen, reached two ways: from the rewards screen of a store in a
 * group, and from the rewards tab while in a store outside any group. Each path opens the details
 * from a coupon row's click and then adds the coupon to the cart. A group coupon first asks for a
 * store of the group, while a coupon of an ungrouped store makes that store current. The first
 * test also shows the in-store QR code.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponDetailsActivityTest extends RewardsTestCase {

    @Test
    public void groupCouponPicksAStoreOfTheGroupAndShowsItsCodeForTheStore() {
        signIn();
        enterStore("s1");
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        ViewGroup coupons = rewards.findViewById(R.id.coupon_list_container);
        // Waiting for both coupon rows keeps getChildAt(0) from returning null while the list is
        // still loading.
        waitFor(() -> coupons.getChildCount() == 2);
        coupons.getChildAt(0).performClick(); // WELCOME5, for the stores of g1, also at the counter
        CouponDetailsActivity details = Robolectric.buildActivity(CouponDetailsActivity.class,
                started(rewards, CouponDetailsActivity.class)).setup().get();

        details.findViewById(R.id.scan_at_store).performClick();
        Intent qr = started(details, PresentQRCodeDialog.class);
        // The QR content carries the signed-in user's id and the coupon code as query parameters.
        assertEquals("https://shop.example/app/coupon/redeem?customerId=" + user.getId() + "&code=WELCOME5", qr.getStringExtra("content"));
        PresentQRCodeDialog dialog = Robolectric.buildActivity(PresentQRCodeDialog.class, qr).setup().get();
        // A non-null drawable shows the dialog turned that content into an image.
        assertNotNull(((ImageView) dialog.findViewById(R.id.present_qr_code_image)).getDrawable());

        // g1 shares its coupons, so a store of the group is picked first.
        details.findViewById(R.id.add_to_cart).performClick();
        Intent pick = awaitStarted(details, SelectStoreActivity.class, 56);
        assertEquals("g1", pick.getStringExtra("groupId"));
        // Answering the picker with a store of the group lets the flow go on to the cart.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedStoreId", "s1"));
        awaitStarted(details, ShoppingCartActivity.class, 35);
        assertEquals("WELCOME5", SnappySingleton.getOrder().getActiveSubOrder().coupons.get(0).code);
    }

    @Test
    public void rewardsTabListsTheStoresAndACouponOfAStoreWithoutGroupLoadsThatStore() {
        signIn();
        enterStore("s2"); // no group, like the coupon's store s3
        SystemTabActivity tabs = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.system_tab_navigation)).setSelectedItemId(R.id.navigation_system_rewards);
        // Selecting the rewards item moves the pager to its third page, index 2.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.system_tab_view_pager)).getCurrentItem());
        SystemRewardsFragment tab = null;
        // The fragment is found by type; if none matches, tab stays null and the next line throws.
        for (androidx.fragment.app.Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof SystemRewardsFragment) tab = (SystemRewardsFragment) f;
        }
        RecyclerView cards = tab.getView().findViewById(R.id.rewards_store_cards_container);
        waitFor(() -> cards.getAdapter().getItemCount() > 1);
        assertEquals(View.VISIBLE, cards.getVisibility());

        View noodles = null;
        // RecyclerView binds holders only for positions it has laid out. Each position is
        // therefore scrolled to and the view measured and laid out at 1080 by 4000 before its
        // holder is read; without this, findViewHolderForAdapterPosition returns null.
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 1080, 4000);
            View card = cards.findViewHolderForAdapterPosition(i).itemView;
            if ("Sunrise Noodles".equals(text(card, R.id.rewards_store_name))) noodles = card;
        }
        while (shadowOf(tabs).getNextStartedActivity() != null) ; // the welcome screen, Bluetooth
        while (shadowOf(tabs).getNextStartedActivityForResult() != null) ;
        ((ViewGroup) noodles.findViewById(R.id.coupon_list_container)).getChildAt(0).performClick(); // NOODLE2, online only
        CouponDetailsActivity details = Robolectric.buildActivity(CouponDetailsActivity.class,
                started(tabs, CouponDetailsActivity.class)).setup().get();
        // An online-only coupon hides the scan-at-store button.
        assertEquals(View.GONE, details.findViewById(R.id.scan_at_store).getVisibility());

        details.findViewById(R.id.add_to_cart).performClick();
        awaitStarted(details, ShoppingCartActivity.class, 35);
        // Adding a coupon of an ungrouped store made that store current before the cart opened.
        assertEquals("s3", SnappySingleton.getStore().getStoreId());
        assertEquals("NOODLE2", SnappySingleton.getOrder().getActiveSubOrder().coupons.get(0).code);
    }
}
