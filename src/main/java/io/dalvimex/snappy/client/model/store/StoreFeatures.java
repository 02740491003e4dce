/*
 * Flags describing which services a store offers, parcelled together as one boolean array. The
 * ordering checks (order ahead, pickup, delivery, dine-in) return true only when orderingSupported
 * is also on, so turning ordering off hides every ordering mode. hasAnyTypeOfRewards combines four
 * reward programs. The Parcel constructor reads the array by position, so its indexes must follow
 * the same order as the array built in writeToParcel.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a store offers. Flag names match the search filter (StoreSearch.SearchFilter).
 */
public class StoreFeatures implements Parcelable {

    /**
     * Everything off; shared, so never change it.
     */
    public static final StoreFeatures EMPTY = new StoreFeatures();

    /**
     * Fields are public and set directly; the getters below add the ordering dependency, so
     * reading orderAheadSupported directly can disagree with isOrderAheadSupported.
     */
    public boolean orderingSupported;
    public boolean orderAheadSupported;
    public boolean pickupSupported;
    public boolean deliverySupported;
    public boolean dineInSupported;
    public boolean inAppPaySupported;
    public boolean cpLineupSupported;
    public boolean cpReservationSupported;
    public boolean beaconSupported;
    public boolean couponSupported;
    public boolean guestRewardsSupported;
    public boolean membershipSupported;
    public boolean rewardsPunchCardSupported;
    public boolean selfcareGiftcardSupported;
    public boolean selfcareMembershipDepositSupported;
    public boolean serviceRequestSupported;
    public boolean storeFeedbackSupported;

    public StoreFeatures() {

    }

    protected StoreFeatures(Parcel in) {
        // Flags are read by position, from orderingSupported at index 0 to storeFeedbackSupported
        // at index 16; a new flag must go in at the same position here and in writeToParcel,
        // otherwise every later flag shifts by one.
        boolean[] flags = in.createBooleanArray();
        int i = 0;
        orderingSupported = flags[i++];
        orderAheadSupported = flags[i++];
        pickupSupported = flags[i++];
        deliverySupported = flags[i++];
        dineInSupported = flags[i++];
        inAppPaySupported = flags[i++];
        cpLineupSupported = flags[i++];
        cpReservationSupported = flags[i++];
        beaconSupported = flags[i++];
        couponSupported = flags[i++];
        guestRewardsSupported = flags[i++];
        membershipSupported = flags[i++];
        rewardsPunchCardSupported = flags[i++];
        selfcareGiftcardSupported = flags[i++];
        selfcareMembershipDepositSupported = flags[i++];
        serviceRequestSupported = flags[i++];
        // No increment on the last read; the array holds 17 entries, indexes 0 to 16.
        storeFeedbackSupported = flags[i];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the reading constructor.
        dest.writeBooleanArray(new boolean[]{
                orderingSupported, orderAheadSupported, pickupSupported, deliverySupported, dineInSupported,
                inAppPaySupported, cpLineupSupported, cpReservationSupported, beaconSupported, couponSupported,
                guestRewardsSupported, membershipSupported, rewardsPunchCardSupported, selfcareGiftcardSupported,
                selfcareMembershipDepositSupported, serviceRequestSupported, storeFeedbackSupported});
    }

    public boolean isOrderingSupported() {
        return orderingSupported;
    }

    public boolean isOrderAheadSupported() {
        // Example: orderAheadSupported true with orderingSupported false gives false.
        return orderingSupported && orderAheadSupported;
    }

    public boolean isPickupSupported() {
        return orderingSupported && pickupSupported;
    }

    public boolean isDeliverySupported() {
        return orderingSupported && deliverySupported;
    }

    public boolean isDineInSupported() {
        return orderingSupported && dineInSupported;
    }

    /**
     * Lineup and reservation are offered on their own flags and do not depend on
     * orderingSupported.
     */
    public boolean isCpLineupSupported() {
        return cpLineupSupported;
    }

    public boolean isCpReservationSupported() {
        return cpReservationSupported;
    }

    /**
     * True if any one of guest rewards, punch cards, membership or coupons is on; the self-service
     * gift card and deposit flags are not counted.
     */
    public boolean hasAnyTypeOfRewards() {
        return guestRewardsSupported || rewardsPunchCardSupported || membershipSupported || couponSupported;
    }

    /**
     * A stored balance comes only with membership, so this returns membershipSupported unchanged.
     */
    public boolean hasMembershipBalance() {
        return membershipSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreFeatures> CREATOR = new Creator<StoreFeatures>() {
        @Override
        public StoreFeatures createFromParcel(Parcel in) {
            return new StoreFeatures(in);
        }

        @Override
        public StoreFeatures[] newArray(int size) {
            return new StoreFeatures[size];
        }
    };
}
