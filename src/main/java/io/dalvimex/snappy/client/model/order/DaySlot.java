package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The open time ranges of one day, dateOffset days from today in the store's zone.
 */
public class DaySlot implements Parcelable {

    public int dateOffset;

    public List<TimeSlot> time_slots;

    public DaySlot() {

    }

    protected DaySlot(Parcel in) {
        dateOffset = in.readInt();
        time_slots = in.createTypedArrayList(TimeSlot.CREATOR);
    }

    /**
     * True when the minute of the day (0..1439) lies in some [start, end) range.
     */
    public boolean isOpen(int minuteOfDay) {
        if (time_slots == null) {
            return false;
        }
        double hour = minuteOfDay / 60.0;
        for (TimeSlot slot : time_slots) {
            if (hour >= slot.start && hour < slot.end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dateOffset);
        dest.writeTypedList(time_slots);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DaySlot> CREATOR = new Creator<DaySlot>() {
        @Override
        public DaySlot createFromParcel(Parcel in) {
            return new DaySlot(in);
        }

        @Override
        public DaySlot[] newArray(int size) {
            return new DaySlot[size];
        }
    };
}
