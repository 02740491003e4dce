/*
 * Carries a store's reservation minimums and lineup distance across Parcels, with field defaults
 * for values that are never set. The fields are written and read in the order party size, minutes
 * ahead, lineup distance, so the Parcel constructor and writeToParcel must change together.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reservation and lineup rules of a store.
 */
public class StorePartySettings implements Parcelable {

    /**
     * Defaults for a store that sends no settings; shared, so never change it.
     */
    public static final StorePartySettings EMPTY = new StorePartySettings();

    /**
     * The default of 1 applies to EMPTY and to any instance built with the no-argument
     * constructor.
     */
    private int minimumReservationPartySize = 1;

    /**
     * 0 by default, so there is no minimum lead time unless a store sets one.
     */
    private int minimumMinutesAheadForReservation = 0;

    /**
     * Distance (km) within which a customer may join the lineup.
     */
    public double lineupDistance = 0;

    public StorePartySettings() {

    }

    /**
     * Reading overwrites every field, so the field defaults only matter for instances made with
     * the no-argument constructor.
     */
    protected StorePartySettings(Parcel in) {
        minimumReservationPartySize = in.readInt();
        minimumMinutesAheadForReservation = in.readInt();
        lineupDistance = in.readDouble();
    }

    public int getMinimumReservationPartySize() {
        return minimumReservationPartySize;
    }

    public int getMinimumMinutesAheadForReservation() {
        return minimumMinutesAheadForReservation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minimumReservationPartySize);
        dest.writeInt(minimumMinutesAheadForReservation);
        dest.writeDouble(lineupDistance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StorePartySettings> CREATOR = new Creator<StorePartySettings>() {
        @Override
        public StorePartySettings createFromParcel(Parcel in) {
            return new StorePartySettings(in);
        }

        @Override
        public StorePartySettings[] newArray(int size) {
            return new StorePartySettings[size];
        }
    };
}
