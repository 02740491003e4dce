/*
 * Records a coupon as applied to an order. It keeps a copy of the coupon's display fields, a
 * quantity, and optionally the configured item and the eligibility result. It can be built from a
 * StoreCouponREST and crosses component boundaries as a Parcel, which is read in the order it is
 * written.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;

/**
 * A coupon applied to a sub-order, with the item it was configured with, if any.
 */
public class OrderCouponItem implements Parcelable {

    public String code;
    public String name;
    public String description;
    public String imageUrl;
    /**
     * Both constructors leave this at 1; the Parcel constructor takes whatever count was written.
     */
    public int qty = 1;
    public OrderItem orderItem;
    public StoreEligibilityRuleResult ruleResult;

    public OrderCouponItem() {

    }

    /**
     * Copies only the code, name, description and resolved image URL. storeId, the coupon's
     * menuItem and its ruleResult are not carried over, so orderItem and ruleResult stay null. The
     * coupon must not be null.
     */
    public OrderCouponItem(StoreCouponREST coupon) {
        code = coupon.code;
        name = coupon.name;
        description = coupon.description;
        imageUrl = coupon.getImageUrl();
        qty = 1;
    }

    protected OrderCouponItem(Parcel in) {
        code = in.readString();
        name = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        qty = in.readInt();
        // orderItem and ruleResult are nested Parcelables, read back with their own class loaders
        // in the order they were written.
        orderItem = in.readParcelable(OrderItem.class.getClassLoader());
        ruleResult = in.readParcelable(StoreEligibilityRuleResult.class.getClassLoader());
    }

    public int getQuantity() {
        return qty;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeInt(qty);
        dest.writeParcelable(orderItem, flags);
        dest.writeParcelable(ruleResult, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderCouponItem> CREATOR = new Creator<OrderCouponItem>() {
        @Override
        public OrderCouponItem createFromParcel(Parcel in) {
            return new OrderCouponItem(in);
        }

        @Override
        public OrderCouponItem[] newArray(int size) {
            return new OrderCouponItem[size];
        }
    };
}
