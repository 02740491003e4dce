/*
 * Describes a store's reward option with its cost in credit or points, its group and an optional
 * linked catalog item, and carries it as a Parcel. Unlike RewardsOptionREST, it keeps enabled as a
 * boolean and adds groupId, menuItem and onlineRedeemable.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.menu.CatalogItem;

public class StoreRewardOption implements Parcelable {
    public String imageURL;
    public boolean enabled = true;
    public double redeemCredit = 0;
    public int redeemPoints = 0;
    public String rewardName;
    public String id;
    public String storeId;
    public String groupId;
    public CatalogItem menuItem;

    public boolean onlineRedeemable = true;

    protected StoreRewardOption(Parcel in) {
        imageURL = in.readString();
        enabled = in.readByte() != 0;
        redeemCredit = in.readDouble();
        redeemPoints = in.readInt();
        rewardName = in.readString();
        id = in.readString();
        storeId = in.readString();
        groupId = in.readString();
        // The nested CatalogItem is read with its own class loader so the Parcel can rebuild that
        // type, and a null menuItem written by writeParcelable reads back as null.
        menuItem = in.readParcelable(CatalogItem.class.getClassLoader());
        onlineRedeemable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageURL);
        // Written as a byte in the same slot that the constructor reads with readByte, as 1 for
        // true and 0 for false.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeDouble(redeemCredit);
        dest.writeInt(redeemPoints);
        dest.writeString(rewardName);
        dest.writeString(id);
        dest.writeString(storeId);
        dest.writeString(groupId);
        dest.writeParcelable(menuItem, flags);
        dest.writeByte((byte) (onlineRedeemable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreRewardOption> CREATOR = new Creator<StoreRewardOption>() {
        @Override
        public StoreRewardOption createFromParcel(Parcel in) {
            return new StoreRewardOption(in);
        }

        @Override
        public StoreRewardOption[] newArray(int size) {
            return new StoreRewardOption[size];
        }
    };
}
