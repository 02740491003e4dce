package io.dalvimex.snappy.util;

import android.app.Activity;

import org.joda.time.DateTime;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuAttributeGroup;
import io.dalvimex.snappy.client.model.menu.MenuConfigurableItem;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.order.OrderConfigurableItem;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.order.ScheduleREST;
import io.dalvimex.snappy.client.model.order.ScheduleRange;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.order.TimeSlot;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;

/**
 * Adds menu items, coupons and rewards to an order, and answers what an item needs before it can
 * be ordered.
 */
public class OrderUtils {

    /**
     * Exactly one of the three methods is called for each add.
     */
    public interface AddOrderItemCallback {
        /**
         * @param added true when the order changed
         */
        void onItemAdded(boolean added);

        /**
         * The item has choices to make first; the caller opens the configuration screen and adds
         * the configured item itself.
         */
        void onItemNeedsConfiguration();

        void onError(String msg);
    }

    // Menus may relate items to each other in a loop; OrderItem stops at the same depth.
    private static final int MAX_DEPTH = 5;

    /**
     * Points spent on rewards in the order's sub-orders, cancelled ones left out.
     *
     * @param order the order, or null for the current order
     */
    public static int getCustomerPointsInOrder(OrderREST order) {
        if (order == null) {
            order = SnappySingleton.getOrder();
        }
        if (order == null) {
            return 0;
        }

        int points = 0;
        for (SubOrder subOrder : order.getSubOrderList()) {
            if (!"CANCELLED".equals(subOrder.getOrderStatus())) {
                for (OrderRedemptionItem item : subOrder.redemptionItems) {
                    points += item.redeemPoints * item.qty;
                }
            }
        }
        return points;
    }

    /**
     * How many of this reward the order holds, cancelled sub-orders left out.
     */
    public static int redeemableItemsInOrder(OrderREST order, StoreRewardOption option) {
        int count = 0;
        for (SubOrder subOrder : order.getSubOrderList()) {
            if (!"CANCELLED".equals(subOrder.getOrderStatus())) {
                for (OrderRedemptionItem item : subOrder.redemptionItems) {
                    if (option.id != null && option.id.equals(item.code)) {
                        count += item.qty;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Adds qty of a reward, provided the customer's points cover it together with the rewards
     * already in the order.
     */
    public static void addRedeemableItemToOrder(Activity activity, StoreREST store, OrderREST order, StoreRewardOption option,
                                                int points, int qty, AddOrderItemCallback callback) {
        if (getCustomerPointsInOrder(order) + option.redeemPoints * qty > points) {
            callback.onError(activity.getString(R.string.error_punch_card_use));
            return;
        }
        if (option.menuItem != null && itemNeedConfiguration(store, option.menuItem)) {
            callback.onItemNeedsConfiguration();
            return;
        }
        SubOrder subOrder = getActiveSubOrder(order);
        if (subOrder == null) {
            callback.onError(activity.getString(R.string.error_general));
            return;
        }

        OrderRedemptionItem item = new OrderRedemptionItem(option);
        item.qty = qty;
        if (option.menuItem != null) {
            item.orderItem = new OrderItem(option.menuItem, 0, store, activity);
        }
        subOrder.addRedeemItem(item);
        callback.onItemAdded(true);
    }

    /**
     * Puts the coupon on the order, replacing any coupon there, and makes it the current coupon.
     */
    public static void addCouponToOrder(Activity activity, StoreREST store, OrderREST order, StoreCouponREST coupon,
                                        AddOrderItemCallback callback) {
        if (coupon.menuItem != null && itemNeedConfiguration(store, coupon.menuItem)) {
            callback.onItemNeedsConfiguration();
            return;
        }
        if (getActiveSubOrder(order) == null) {
            callback.onError(activity.getString(R.string.error_general));
            return;
        }

        OrderCouponItem item = new OrderCouponItem(coupon);
        if (coupon.menuItem != null) {
            item.orderItem = new OrderItem(coupon.menuItem, 0, store, activity);
        }
        order.addCoupon(item);
        SnappySingleton.getInstance().currentCoupon = coupon;
        callback.onItemAdded(true);
    }

    /**
     * Adds one of a menu item. An item with choices goes to configuration when newMultiItemPurchase
     * is set (a new purchase of it) or when none is in the unsubmitted part of the order yet;
     * otherwise the last one added there is repeated with the same choices.
     */
    public static void addMenuItemToOrder(Activity activity, StoreREST store, OrderREST order, MenuItem menuItem,
                                          boolean newMultiItemPurchase, AddOrderItemCallback callback) {
        try {
            order.canAdd(activity, menuItem.saleType);
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        }

        boolean unavailable = menuItem.outOfStock || itemScheduleUnavailable(menuItem, store, order.getOrderType());
        if (itemNeedConfiguration(store, menuItem)) {
            // The configuration screen tells the user when the item is sold out or unavailable.
            OrderItem last = newMultiItemPurchase || unavailable ? null : findLastItemInNewSubOrder(order, menuItem.code);
            if (last == null) {
                callback.onItemNeedsConfiguration();
            } else {
                last.setQuantity(last.getQuantity() + 1);
                callback.onItemAdded(true);
            }
            return;
        }

        if (menuItem.outOfStock) {
            callback.onError(activity.getString(R.string.sold_out_error));
            return;
        }
        if (unavailable) {
            callback.onError(activity.getString(R.string.item_unavailable_error));
            return;
        }
        if (getActiveSubOrder(order) == null) {
            callback.onError(activity.getString(R.string.error_general));
            return;
        }
        order.addOrderItem(new OrderItem(menuItem, 0));
        callback.onItemAdded(true);
    }

    /**
     * True when ordering the item involves choices: configurable attributes, a Scope relation to
     * choose from, or a contained item that has choices of its own.
     */
    public static boolean itemNeedConfiguration(StoreREST store, MenuConfigurableItem item) {
        return needsConfiguration(store, item, 0);
    }

    private static boolean needsConfiguration(StoreREST store, MenuConfigurableItem item, int depth) {
        if (hasOwnConfiguration(item)) {
            return true;
        }
        if (depth >= MAX_DEPTH || item.getRelations() == null) {
            return false;
        }
        for (Object o : item.getRelations()) {
            ConfigurableRelation relation = (ConfigurableRelation) o;
            if (relation.getType() == RelationType.Contains) {
                for (String code : relation.getItemCodes(store)) {
                    MenuItem member = store.getItemByCode(code);
                    if (member != null && needsConfiguration(store, member, depth + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the item's own configuration screen has something to show: configurable
     * attributes or a Scope relation.
     */
    private static boolean hasOwnConfiguration(MenuConfigurableItem item) {
        MenuAttributeGroup attributes = item.getAttributes();
        if (attributes != null && attributes.Configurable != null && attributes.Configurable.length > 0) {
            return true;
        }
        if (item.getRelations() != null) {
            for (Object o : item.getRelations()) {
                if (((ConfigurableRelation) o).getType() == RelationType.Scope) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the item cannot be sold now: outside its sale time, or outside its schedule (its
     * own, or else its group's or menu's) in the store's time zone. Every order type can be placed
     * for as soon as possible, so all are checked against the present moment.
     */
    public static boolean itemScheduleUnavailable(MenuItem menuItem, StoreREST store, OrderREST.ORDER_TYPE orderType) {
        if (!menuItem.isValid()) {
            return true;
        }
        ScheduleREST schedule = menuItem.getSchedule();
        if (schedule == null || Utils.isEmpty(schedule.items)) {
            return false;
        }

        DateTime now = DateTime.now(store.getTimeZone());
        // Joda numbers days Monday = 1 .. Sunday = 7; DAYS_OF_WEEK runs Sunday .. Saturday.
        ScheduleRange.DAYS_OF_WEEK today = ScheduleRange.DAYS_OF_WEEK.values()[now.getDayOfWeek() % 7];
        double hour = now.getHourOfDay() + now.getMinuteOfHour() / 60.0;

        for (ScheduleRange range : schedule.items) {
            if (range.days != null && range.days.contains(today) && range.timeRange != null) {
                for (TimeSlot slot : range.timeRange) {
                    if (hour >= slot.start && hour < slot.end) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Collects, in order, the uuids of the items under orderItem that need a configuration screen
     * of their own. With includeSelf, orderItem itself is considered too. With stopAtConfigurable,
     * the items under one that is collected are left out, since its own screen collects them.
     * Items are matched with the menu by code through the store.
     */
    public static void findConfigurableItems(StoreREST store, OrderConfigurableItem orderItem, MenuConfigurableItem menuItem,
                                             ArrayList<String> uuids, boolean includeSelf, boolean stopAtConfigurable) {
        if (includeSelf && menuItem != null && hasOwnConfiguration(menuItem)) {
            uuids.add(orderItem.getUuid());
            if (stopAtConfigurable) {
                return;
            }
        }

        for (OrderItem relation : orderItem.getChildItemList()) {
            for (OrderItem child : relation.getChildItemList()) {
                findConfigurableItems(store, child, store.getItemByCode(child.getCode()), uuids, true, stopAtConfigurable);
            }
        }
    }

    private static OrderItem findLastItemInNewSubOrder(OrderREST order, String code) {
        SubOrder subOrder = order.getActiveSubOrder();
        if (subOrder == null) {
            return null;
        }
        for (int i = subOrder.getOrderItems().size() - 1; i >= 0; i--) {
            OrderItem item = subOrder.getOrderItems().get(i);
            if (code.equals(item.getCode())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The sub-order new items go into, started if the order has none; null when the order can no
     * longer change.
     */
    private static SubOrder getActiveSubOrder(OrderREST order) {
        order.ensureActiveSubOrder(null, false);
        return order.getActiveSubOrder();
    }
}
