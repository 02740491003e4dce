/*
 * Holds one tip choice's amount and default flag, and parcels them as an int followed by a single
 * byte.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tip choice as a percent of the order; the default one is preselected.
 */
public class Tip implements Parcelable {

    private int amount;

    private boolean isDefault;

    public Tip() {

    }

    protected Tip(Parcel in) {
        amount = in.readInt();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        isDefault = in.readByte() != 0;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(amount);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tip> CREATOR = new Creator<Tip>() {
        @Override
        public Tip createFromParcel(Parcel in) {
            return new Tip(in);
        }

        @Override
        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
