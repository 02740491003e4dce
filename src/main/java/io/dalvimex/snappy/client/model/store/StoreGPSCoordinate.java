/*
 * Holds one latitude and longitude pair that can travel between Android components as a Parcel.
 * The Parcel constructor and writeToParcel must keep the same order, latitude then longitude, or
 * the two values swap on the way back.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreGPSCoordinate implements Parcelable {

    private double latitude;

    private double longitude;

    /**
     * Leaves both values at 0.0, which reads as a real point rather than as no value.
     */
    public StoreGPSCoordinate() {

    }

    public StoreGPSCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected StoreGPSCoordinate(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreGPSCoordinate> CREATOR = new Creator<StoreGPSCoordinate>() {
        @Override
        public StoreGPSCoordinate createFromParcel(Parcel in) {
            return new StoreGPSCoordinate(in);
        }

        @Override
        public StoreGPSCoordinate[] newArray(int size) {
            return new StoreGPSCoordinate[size];
        }
    };
}
