/*
 * A time range given as start and end hours with an optional preparation-minute value, parcelled
 * as two doubles, then a presence byte and, only when value is set, an int.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time range in fractional hours, e.g. 13.5 = 13:30.
 */
public class TimeSlot implements Parcelable {

    public double start;

    public double end;

    /**
     * Preparation minutes for this range, when set.
     */
    public Integer value;

    public TimeSlot() {

    }

    protected TimeSlot(Parcel in) {
        start = in.readDouble();
        end = in.readDouble();
        // A leading byte tells whether value is set.
        value = in.readByte() != 0 ? in.readInt() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(start);
        dest.writeDouble(end);
        // The flag byte lets a null value round-trip: writing 0 and skipping the int tells the
        // reader not to consume four more bytes, which would otherwise shift every later read.
        dest.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            dest.writeInt(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            return new TimeSlot(in);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };
}
