/*
 * Holds a four-part postal address and copies it across a Parcel as four strings. Any part may be
 * null. Nothing tags which string is which, so the Parcel constructor must read them in the order
 * writeToParcel writes them.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Delivery address kept on an order; uses the same field names as Address.
 */
public class SnappyAddress implements Parcelable {

    public String addressLine1;
    public String addressLine2;
    public String city;
    public String postCode;

    public SnappyAddress() {

    }

    /**
     * Stores the arguments exactly as given, with no trimming or checks, so null or empty parts
     * are kept.
     */
    public SnappyAddress(String addressLine1, String addressLine2, String city, String postCode) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.postCode = postCode;
    }

    protected SnappyAddress(Parcel in) {
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        city = in.readString();
        postCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(city);
        dest.writeString(postCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnappyAddress> CREATOR = new Creator<SnappyAddress>() {
        @Override
        public SnappyAddress createFromParcel(Parcel in) {
            return new SnappyAddress(in);
        }

        @Override
        public SnappyAddress[] newArray(int size) {
            return new SnappyAddress[size];
        }
    };
}
