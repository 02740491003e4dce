package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One round of ordering within an order. Only a "NEW" sub-order can still be changed.
 */
public class SubOrder implements Parcelable {

    public String orderStatus = "NEW";

    public List<OrderItem> orderItemList = new ArrayList<>();

    public List<OrderCouponItem> coupons = new ArrayList<>();

    public List<OrderRedemptionItem> redemptionItems = new ArrayList<>();

    public List<OrderPunchCardItem> punchCards = new ArrayList<>();

    public SubOrder() {

    }

    protected SubOrder(Parcel in) {
        orderStatus = in.readString();
        orderItemList = in.createTypedArrayList(OrderItem.CREATOR);
        coupons = in.createTypedArrayList(OrderCouponItem.CREATOR);
        redemptionItems = in.createTypedArrayList(OrderRedemptionItem.CREATOR);
        punchCards = in.createTypedArrayList(OrderPunchCardItem.CREATOR);
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * The list itself, not a copy.
     */
    public List<OrderItem> getOrderItems() {
        return orderItemList;
    }

    /**
     * A sub-order holds one coupon, so the new one replaces any other.
     */
    public void addCoupon(OrderCouponItem coupon) {
        coupons.clear();
        coupons.add(coupon);
    }

    public void addRedeemItem(OrderRedemptionItem item) {
        redemptionItems.add(item);
    }

    /**
     * Removes the first redemption with that code and returns its index, or -1.
     */
    public int removeRedeemableItemWithCode(String code) {
        for (int i = 0; i < redemptionItems.size(); i++) {
            if (redemptionItems.get(i) != null && code.equals(redemptionItems.get(i).code)) {
                redemptionItems.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first punch card with that uuid and returns its index, or -1.
     */
    public int removePunchCardWithUuid(String uuid) {
        for (int i = 0; i < punchCards.size(); i++) {
            if (uuid.equals(punchCards.get(i).uuid)) {
                punchCards.remove(i);
                return i;
            }
        }
        return -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderStatus);
        dest.writeTypedList(orderItemList);
        dest.writeTypedList(coupons);
        dest.writeTypedList(redemptionItems);
        dest.writeTypedList(punchCards);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubOrder> CREATOR = new Creator<SubOrder>() {
        @Override
        public SubOrder createFromParcel(Parcel in) {
            return new SubOrder(in);
        }

        @Override
        public SubOrder[] newArray(int size) {
            return new SubOrder[size];
        }
    };
}
