/*
 * Response telling whether an order may be placed as soon as possible and which scheduled slots
 * each day offers. It is parcelled as one flag byte followed by a typed list of DaySlot.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The times an order can be scheduled for, day by day.
 */
public class TimeSlotResponse implements Parcelable {

    public boolean asapAllowed;

    /**
     * May be null; writeTypedList and createTypedArrayList carry a null list through as null
     * rather than as an empty list.
     */
    public List<DaySlot> day_slots;

    public TimeSlotResponse() {

    }

    protected TimeSlotResponse(Parcel in) {
        asapAllowed = in.readByte() != 0;
        day_slots = in.createTypedArrayList(DaySlot.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (asapAllowed ? 1 : 0));
        dest.writeTypedList(day_slots);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeSlotResponse> CREATOR = new Creator<TimeSlotResponse>() {
        @Override
        public TimeSlotResponse createFromParcel(Parcel in) {
            return new TimeSlotResponse(in);
        }

        @Override
        public TimeSlotResponse[] newArray(int size) {
            return new TimeSlotResponse[size];
        }
    };
}
