/*
 * Models a store punch card with its earned and redeemCount numbers, unit and reward wording, and
 * a definition code. It exposes these through the StoreRewardItem interface as a title, a
 * description, an image and a redeem address. It moves between Android components as a Parcel, and
 * the constructor and writeToParcel share one field order.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.StoreRewardItem;

public class StorePunchCardREST implements Parcelable, StoreRewardItem {
    public int   earned;
    public String storeName;
    public String name;
    public String description;
    public String unitString;
    public String unitPluralString;
    public String rewardNameString;
    public int   redeemCount;
    public String imageURL;
    public String definitionCode;
    public String storeId;
    public String groupId;
    /**
     * The initializer runs before the Parcel constructor body, so on that path the value read from
     * the Parcel replaces it.
     */
    public boolean onlineRedeemable = true;

    protected StorePunchCardREST(Parcel in) {
        earned = in.readInt();
        storeName = in.readString();
        name = in.readString();
        description = in.readString();
        unitString = in.readString();
        unitPluralString = in.readString();
        rewardNameString = in.readString();
        redeemCount = in.readInt();
        imageURL = in.readString();
        definitionCode = in.readString();
        storeId = in.readString();
        groupId = in.readString();
        // Booleans travel as one byte: writeToParcel stores 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        onlineRedeemable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(earned);
        dest.writeString(storeName);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(unitString);
        dest.writeString(unitPluralString);
        dest.writeString(rewardNameString);
        dest.writeInt(redeemCount);
        dest.writeString(imageURL);
        dest.writeString(definitionCode);
        dest.writeString(storeId);
        dest.writeString(groupId);
        dest.writeByte((byte) (onlineRedeemable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StorePunchCardREST> CREATOR = new Creator<StorePunchCardREST>() {
        @Override
        public StorePunchCardREST createFromParcel(Parcel in) {
            return new StorePunchCardREST(in);
        }

        @Override
        public StorePunchCardREST[] newArray(int size) {
            return new StorePunchCardREST[size];
        }
    };

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRedeemURL(String customerId) {
        return "https://shop.example/app/punchcard/redeem?customerId=" + customerId + "&code=" + definitionCode;
    }

    @Override
    public String getImageUrl() {
        return imageURL;
    }
}
