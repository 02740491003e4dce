/*
 * Describes one redeemable reward, its cost in credit or points, and its store, and carries it
 * between Android components as a Parcel.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardsOptionREST implements Parcelable {
    public String imageURL;
    public String enabled;
    public double redeemCredit;
    public int redeemPoints;
    public String rewardName;
    public String id;
    public String storeId;

    /**
     * Empty constructor, so the object can be built and filled field by field outside the Parcel
     * path.
     */
    public RewardsOptionREST() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
     * so reordering either side shifts every later field. Note that enabled travels as a String
     * here.
     */
    protected RewardsOptionREST(Parcel in) {
        imageURL = in.readString();
        enabled = in.readString();
        redeemCredit = in.readDouble();
        redeemPoints = in.readInt();
        rewardName = in.readString();
        id = in.readString();
        storeId = in.readString();
    }

    public static final Creator<RewardsOptionREST> CREATOR = new Creator<RewardsOptionREST>() {
        @Override
        public RewardsOptionREST createFromParcel(Parcel in) {
            return new RewardsOptionREST(in);
        }

        @Override
        public RewardsOptionREST[] newArray(int size) {
            return new RewardsOptionREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageURL);
        dest.writeString(enabled);
        dest.writeDouble(redeemCredit);
        dest.writeInt(redeemPoints);
        dest.writeString(rewardName);
        dest.writeString(id);
        dest.writeString(storeId);
    }
}
