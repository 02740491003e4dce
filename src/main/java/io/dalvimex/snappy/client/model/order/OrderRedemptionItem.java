/*
 * Holds a reward redeemed with points on a sub-order and carries it between Android components as
 * a Parcel. An instance is built empty, from a StoreRewardOption by copying the option's id, name,
 * image, point cost and menu item, or from a Parcel. The Parcel holds no field names, so
 * writeToParcel and the Parcel constructor must keep the same order: code, name, imageUrl,
 * redeemPoints, qty, orderItem, catalogItem.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;

/**
 * A reward redeemed with points on a sub-order; code is the reward option id.
 */
public class OrderRedemptionItem implements Parcelable {

    public String code;
    public String name;
    public String imageUrl;
    public int redeemPoints;
    public int qty = 1;
    public OrderItem orderItem;
    /**
     * The catalog item of the reward, kept on the client so the item can be configured again.
     */
    public CatalogItem catalogItem;

    public OrderRedemptionItem() {

    }

    /**
     * Only the option's fields are copied; orderItem is left null until the caller sets it.
     */
    public OrderRedemptionItem(StoreRewardOption option) {
        code = option.id;
        name = option.rewardName;
        imageUrl = option.imageURL;
        redeemPoints = option.redeemPoints;
        catalogItem = option.menuItem;
        qty = 1;
    }

    protected OrderRedemptionItem(Parcel in) {
        code = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        redeemPoints = in.readInt();
        qty = in.readInt();
        // readParcelable gives back null when writeParcelable was given null, so a missing
        // orderItem or catalogItem stays missing after the round trip.
        orderItem = in.readParcelable(OrderItem.class.getClassLoader());
        catalogItem = in.readParcelable(CatalogItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeInt(redeemPoints);
        dest.writeInt(qty);
        // The two nested objects are written last and in the same order as they are read, since
        // each read consumes the next value in the Parcel.
        dest.writeParcelable(orderItem, flags);
        dest.writeParcelable(catalogItem, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderRedemptionItem> CREATOR = new Creator<OrderRedemptionItem>() {
        @Override
        public OrderRedemptionItem createFromParcel(Parcel in) {
            return new OrderRedemptionItem(in);
        }

        @Override
        public OrderRedemptionItem[] newArray(int size) {
            return new OrderRedemptionItem[size];
        }
    };
}
