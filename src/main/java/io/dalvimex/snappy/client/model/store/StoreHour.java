package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.LocalTime;

/**
 * Opening hours of one week day (Calendar numbering, Sunday = 1 ... Saturday = 7), in fractional
 * hours; a close at or before the open means the range runs past midnight.
 */
public class StoreHour implements Parcelable {

    int day;

    private double open;

    private double close;

    public StoreHour() {

    }

    protected StoreHour(Parcel in) {
        day = in.readInt();
        open = in.readDouble();
        close = in.readDouble();
    }

    public int getDay() {
        return day;
    }

    public double getOpen() {
        return open;
    }

    public double getClose() {
        return close;
    }

    public boolean openOvernight() {
        return close <= open;
    }

    /**
     * Whether the time lies in [open, close); for an overnight range, from open until midnight or
     * from midnight until close.
     */
    public boolean isOpen(LocalTime now) {
        return isOpenAt(now.getHourOfDay() + now.getMinuteOfHour() / 60.0);
    }

    /**
     * Whether any minute from startMin (inclusive) to endMin (exclusive), taken every stepMin
     * minutes, is open. Minutes count from midnight, 0..1440.
     */
    public boolean isOpenDuringTimeRange(int startMin, int endMin, int stepMin) {
        for (int minute = startMin; minute < endMin; minute += Math.max(stepMin, 1)) {
            if (isOpenAt(minute / 60.0)) {
                return true;
            }
        }
        return false;
    }

    private boolean isOpenAt(double hour) {
        if (openOvernight()) {
            return hour >= open || hour < close;
        }
        return hour >= open && hour < close;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeDouble(open);
        dest.writeDouble(close);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreHour> CREATOR = new Creator<StoreHour>() {
        @Override
        public StoreHour createFromParcel(Parcel in) {
            return new StoreHour(in);
        }

        @Override
        public StoreHour[] newArray(int size) {
            return new StoreHour[size];
        }
    };
}
