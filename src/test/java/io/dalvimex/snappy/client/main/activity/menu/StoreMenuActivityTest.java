/*
 * Checks StoreMenuActivity against the test backend through the MenuTestCase helpers. It covers
 * what s1's menu shows, how the add and remove buttons change the order in SnappySingleton and the
 * cart badge, and the sold-out refusal. It also covers picking one of several configured copies to
 * delete, setting a table from the action-bar label, the coupon tab's sign-in and coupon flow, and
 * opening a menu at a given category. Screens started for a result are built with start, and their
 * results are relayed back with receiveResult because activities built on their own do not deliver
 * results to each other.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponDetailsActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.DeleteOrderItemActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StoreMenuActivityTest extends MenuTestCase {

    @Test
    public void showsTheGroupsItemsPricesAndSoldOutItemsOfTheStoreMenu() {
        StoreMenuActivity menu = openMenu("s1");

        // s1 lists five groups in this order and has no coupon tab.
        assertEquals(Arrays.asList("Starters", "Mains", "Sides", "Drinks", "Desserts"), tabTitles(menu));
        View soup = row(menu, "Soup of the day");
        assertEquals("Ask your server", text(soup, R.id.menu_item_description));
        // Both prices share the one price view, separated by a space.
        assertEquals("$6.50 $5.00", text(soup, R.id.menu_item_price));
        assertEquals(menu.getString(R.string.add), text(soup, R.id.add_remove_item_add_text_button));
        // A sold-out item shows the sold-out text on the same button that otherwise reads "Add".
        assertEquals(menu.getString(R.string.sold_out), text(row(menu, "Lobster roll"), R.id.add_remove_item_add_text_button));
        // The language spinner stays hidden on this menu.
        assertEquals(View.GONE, menu.findViewById(R.id.action_bar_store_menu_language).getVisibility());

        selectTab(menu, "Mains");
        // Bistro burger is on the Mains page, which is reached by selecting its tab first.
        assertEquals("$15.00", text(row(menu, "Bistro burger"), R.id.menu_item_price));
    }

    @Test
    public void plusAddsASimpleItemAndTheBadgeCountsItMinusRemovesIt() {
        StoreMenuActivity menu = openMenu("s1");

        add(menu, "Soup of the day");
        add(menu, "Soup of the day");
        add(menu, "Caesar salad");

        // The badge counts units, not distinct items: two soups and one salad make 3.
        assertEquals("3", text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_cart_badge));
        assertEquals("2", text(row(menu, "Soup of the day"), R.id.add_remove_item_count_label));
        // The order counts by item code, "soup", not by the name shown on the row.
        assertEquals(2, SnappySingleton.getOrder().getCountOfItemInNew("soup"));

        remove(menu, "Soup of the day");

        // The order loses the unit at once, before the row label catches up.
        assertEquals(1, SnappySingleton.getOrder().getCountOfItemInNew("soup"));
        // The rows refresh once the menu is checked for changes on the backend.
        waitFor(() -> text(row(menu, "Soup of the day"), R.id.add_remove_item_count_label).equals("1"));
        assertEquals("2", text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_cart_badge));
    }

    @Test
    public void aSoldOutItemIsNotAdded() {
        StoreMenuActivity menu = openMenu("s1");

        add(menu, "Lobster roll");

        // The tap shows the sold-out error and adds nothing; the badge stays hidden because the
        // cart is empty.
        assertEquals(menu.getString(R.string.sold_out_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SnappySingleton.getOrder().getItemCount());
        assertEquals(View.GONE, menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_menu_cart_badge).getVisibility());
    }

    @Test
    public void minusOnAnItemWithSeveralConfiguredCopiesLetsTheUserPickTheOneToDelete() {
        StoreMenuActivity menu = openBreakfastMenu();
        selectTab(menu, "Drinks");
        // Two lattes configured apart (one extra hot): a tap on the card is a new purchase.
        for (int i = 0; i < 2; i++) {
            // Tapping the card starts the configuration screen. Its intent is taken from the
            // menu's started queue and its result is relayed back by hand.
            row(menu, "Latte").performClick();
            settle();
            android.content.Intent configure = shadowOf(menu).getNextStartedActivityForResult().intent;
            OrderItemConfigurationActivity config = start(OrderItemConfigurationActivity.class, configure);
            ((android.widget.TextView) config.findViewById(R.id.order_configuration_additional_requests_text)).setText(i == 0 ? "" : "extra hot");
            config.findViewById(R.id.order_configuration_action_button).performClick();
            shadowOf(menu).receiveResult(configure, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        }
        assertEquals(2, SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().size());

        remove(menu, "Latte");
        // When more than one copy exists, minus removes nothing directly; it starts a picker for
        // the item code "latte".
        android.content.Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals("latte", pick.getStringExtra("menuItemCode"));
        DeleteOrderItemActivity delete = start(DeleteOrderItemActivity.class, pick);
        android.view.ViewGroup copies = delete.findViewById(R.id.delete_order_item_container);
        assertEquals(2, copies.getChildCount());
        assertEquals("$4.50", text(copies.getChildAt(0), R.id.item_price)); // the menu's price, as the order item has none
        // The second copy's uuid is saved so that, after the first is deleted, the check can prove
        // which copy survived.
        String kept = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(1).getUuid();
        copies.getChildAt(0).findViewById(R.id.delete_order_item_delete).performClick();
        // The picker has set RESULT_OK right after the delete tap. Relaying that result lets the
        // menu refresh its row and badge.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(delete).getResultCode());
        shadowOf(menu).receiveResult(pick, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());

        assertEquals(1, SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().size());
        assertEquals(kept, SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0).getUuid());
        waitFor(() -> text(row(menu, "Latte"), R.id.add_remove_item_count_label).equals("1"));
        assertEquals("1", text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_cart_badge));
    }

    @Test
    public void choosingATableFromTheLabelSetsItWithoutCallingForService() {
        logIn("4165550170");
        StoreMenuActivity menu = openMenu("s1");

        // The table label starts a scan screen for the store. Its result is faked with a qrCodeUrl
        // of "s1/2", from which the store keeps table "2".
        menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_menu_table).performClick();
        android.content.Intent scan = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals("s1", scan.getStringExtra("storeId"));
        shadowOf(menu).receiveResult(scan, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("qrCodeUrl", "s1/2"));
        settle();

        assertEquals("2", SnappySingleton.getOrder().getTableNo());
        // The label formats the table through R.string.table with a "T" in front of the number.
        assertEquals(menu.getString(R.string.table, "T2"), text(menu.getSupportActionBar().getCustomView(), R.id.action_bar_store_menu_table));
        java.util.concurrent.atomic.AtomicReference<Boolean> called = new java.util.concurrent.atomic.AtomicReference<>();
        // The service-status callback must receive FALSE after only a table was chosen.
        SnappySingleton.getSnappyContext().checkServiceStatus(menu, true, called::set);
        waitFor(() -> called.get() != null);
        assertEquals(Boolean.FALSE, called.get());
    }

    @Test
    public void theCouponTabLogsInListsTheUsersCouponsAndAddsOneToTheOrder() {
        StoreMenuActivity menu = openBreakfastMenu();
        selectTab(menu, "Coupons");
        MenuCouponViewFragment tab = null;
        // The coupon page is found among the fragment manager's fragments; if several matched, the
        // last one found would be used.
        for (androidx.fragment.app.Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuCouponViewFragment) tab = (MenuCouponViewFragment) f;
        }
        View page = tab.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.not_logged_container).getVisibility());

        page.findViewById(R.id.login_button).performClick();
        // The sign-in button starts SpeedLoginActivity. logIn signs in directly instead, and an
        // empty RESULT_OK is relayed as if that screen had finished.
        android.content.Intent login = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(SpeedLoginActivity.class.getName(), login.getComponent().getClassName());
        logIn("4165550190");
        shadowOf(menu).receiveResult(login, android.app.Activity.RESULT_OK, new android.content.Intent());
        android.view.ViewGroup coupons = page.findViewById(R.id.coupon_list_container);
        waitFor(() -> coupons.getChildCount() == 1);
        assertEquals(View.GONE, page.findViewById(R.id.not_logged_container).getVisibility());
        // The page's child count once the list has loaded is recorded as the baseline with no
        // loader showing.
        int unblocked = ((android.view.ViewGroup) page).getChildCount(); // the loader is gone

        coupons.getChildAt(0).performClick(); // ZENITH3
        ShadowActivity.IntentForResult open = shadowOf(menu).getNextStartedActivityForResult();
        // The coupon card opens the details screen with request code 55.
        assertEquals(55, open.requestCode);
        CouponDetailsActivity details = start(CouponDetailsActivity.class, open.intent);
        details.findViewById(R.id.add_to_cart).performClick();
        // Adding the coupon puts it on the active sub-order, and the details screen then starts
        // the cart.
        assertEquals("ZENITH3", SnappySingleton.getOrder().getActiveSubOrder().coupons.get(0).code);
        // From the cart, "show menu" closes the details and lands back on this menu.
        android.content.Intent cart = started(details, ShoppingCartActivity.class);
        // The cart's result, code 4 with showMenu set, must make the details screen finish.
        shadowOf(details).receiveResult(cart, 4, new android.content.Intent().putExtra("showMenu", true));
        assertTrue(details.isFinishing());

        // A failed fetch (the session expired) must not leave the loader over the tab.
        SnappySingleton.getUser().setAccessToken(app, "tok-expired");
        // The token was just replaced with one the backend rejects, so this refresh fails with the
        // session-expired toast.
        tab.onRefresh(true); // as on resume
        waitFor(() -> "Your session has expired. Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        // A child count equal to the baseline shows the failed fetch removed its loader.
        assertEquals(unblocked, ((android.view.ViewGroup) page).getChildCount());
    }

    @Test
    public void aMenuOpenedAtACategoryShowsThatCategoryPastTheCouponTab() {
        StoreMenuActivity breakfast = openBreakfastMenu();
        // The intent is copied from the breakfast menu, so the store and menu stay the same and
        // only the category extra is added.
        StoreMenuActivity menu = showMenu(new Intent(breakfast.getIntent())
                .putExtra(StoreMenuActivity.INTENT_MENU_CATEGORY_ID, "combos"));
        settle();
        // The selected tab must be Combos, not the coupon tab that comes first.
        assertEquals("Combos", String.valueOf(tabs(menu).getTabAt(tabs(menu).getSelectedTabPosition()).getText()));
    }
}
