/*
 * Rewards profile of one customer at one store, carried between components as a Parcel. Next to
 * the store's identity and display URLs it holds membership, tier, points, balance and spending;
 * getToNextLevelTotal derives the next tier's spending target from the last two. features tells
 * which reward programs the store runs, and punchCards and coupons list what the customer holds.
 * The reading constructor and writeToParcel share one fixed field order.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.store.StoreFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's rewards profile at one store: membership, points, balance, tier, punch cards and
 * coupons.
 */
public class CustomerStoreRewardsREST implements Parcelable {

    public String storeId;
    public String storeName;
    public String rewardsLogoUrl;
    public String rewardsCardUrl;
    public String tierString;
    public boolean isMember;
    public int points;
    public double balance;
    public double totalSpending;
    /**
     * Spending still needed for the next tier; 0 with a tier means the top tier.
     */
    public double spendToNextLevel;
    /**
     * Starts as the shared EMPTY instance, so a new profile reports no store features without a
     * null check; changing a flag on it in place would change it for every profile still holding
     * that default.
     */
    public StoreFeatures features = StoreFeatures.EMPTY;
    /**
     * Both lists start empty, so a freshly built profile can be iterated without a null check.
     */
    public List<StorePunchCardREST> punchCards = new ArrayList<>();
    public List<StoreCouponREST> coupons = new ArrayList<>();

    public CustomerStoreRewardsREST() {

    }

    protected CustomerStoreRewardsREST(Parcel in) {
        storeId = in.readString();
        storeName = in.readString();
        rewardsLogoUrl = in.readString();
        rewardsCardUrl = in.readString();
        tierString = in.readString();
        isMember = in.readByte() != 0;
        points = in.readInt();
        balance = in.readDouble();
        totalSpending = in.readDouble();
        spendToNextLevel = in.readDouble();
        // The value read here replaces the EMPTY default, and is null if null was written.
        features = in.readParcelable(StoreFeatures.class.getClassLoader());
        // Nested lists are read with the element types' own CREATORs, in the same order
        // writeToParcel wrote them.
        punchCards = in.createTypedArrayList(StorePunchCardREST.CREATOR);
        coupons = in.createTypedArrayList(StoreCouponREST.CREATOR);
    }

    /**
     * Spending at which the next tier is reached.
     */
    public double getToNextLevelTotal() {
        // Example: totalSpending 350 and spendToNextLevel 150 give 500; with 0 still needed the
        // result equals current spending.
        return totalSpending + spendToNextLevel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeId);
        dest.writeString(storeName);
        dest.writeString(rewardsLogoUrl);
        dest.writeString(rewardsCardUrl);
        dest.writeString(tierString);
        dest.writeByte((byte) (isMember ? 1 : 0));
        dest.writeInt(points);
        dest.writeDouble(balance);
        dest.writeDouble(totalSpending);
        dest.writeDouble(spendToNextLevel);
        // Writing features before the lists matches the reading constructor, which reads the
        // Parcelable first and the two typed lists after it.
        dest.writeParcelable(features, flags);
        dest.writeTypedList(punchCards);
        dest.writeTypedList(coupons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomerStoreRewardsREST> CREATOR = new Creator<CustomerStoreRewardsREST>() {
        @Override
        public CustomerStoreRewardsREST createFromParcel(Parcel in) {
            return new CustomerStoreRewardsREST(in);
        }

        @Override
        public CustomerStoreRewardsREST[] newArray(int size) {
            return new CustomerStoreRewardsREST[size];
        }
    };
}
