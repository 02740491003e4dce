/*
 * Pairs a set of weekdays with the time slots that apply on them and formats the days for display.
 * Days are parcelled as a count followed by each enum ordinal and read back by indexing
 * DAYS_OF_WEEK.values(), so reading depends on the ordinals matching the enum at write time.
 * timeRange travels as a typed list of TimeSlot. getDateString walks the enum rather than the
 * list, so its output is always in Sunday-to-Saturday order.
 */
package io.dalvimex.snappy.client.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Days of the week with the time ranges that apply on them.
 */
public class ScheduleRange implements Parcelable {

    /**
     * Sunday first, so values()[Calendar.DAY_OF_WEEK - 1] gives the day.
     */
    public enum DAYS_OF_WEEK {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    public List<DAYS_OF_WEEK> days = new ArrayList<>();

    public List<TimeSlot> timeRange = new ArrayList<>();

    public ScheduleRange() {

    }

    protected ScheduleRange(Parcel in) {
        days = new ArrayList<>();
        // The count comes first; a null days list was written as 0, so it is read back as an empty
        // list, not null.
        int dayCount = in.readInt();
        for (int i = 0; i < dayCount; i++) {
            days.add(DAYS_OF_WEEK.values()[in.readInt()]);
        }
        timeRange = in.createTypedArrayList(TimeSlot.CREATOR);
    }

    /**
     * The days as short localized names in week order, e.g. "Mon, Wed, Fri".
     */
    public String getDateString(Context context) {
        String[] names = new DateFormatSymbols(context.getResources().getConfiguration().locale).getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        // Iterating values() instead of days sorts the output and drops duplicates: days [FRIDAY,
        // MONDAY, FRIDAY] gives "Mon, Fri" in an English locale, and a null or empty list gives
        // "".
        for (DAYS_OF_WEEK day : DAYS_OF_WEEK.values()) {
            if (days != null && days.contains(day)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // getShortWeekdays() is indexed by Calendar day numbers, Sunday = 1.
                sb.append(names[day.ordinal() + 1]);
            }
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as size 0 with no ordinals, which matches the count the reading
        // constructor expects.
        dest.writeInt(days != null ? days.size() : 0);
        if (days != null) {
            for (DAYS_OF_WEEK day : days) {
                dest.writeInt(day.ordinal());
            }
        }
        dest.writeTypedList(timeRange);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScheduleRange> CREATOR = new Creator<ScheduleRange>() {
        @Override
        public ScheduleRange createFromParcel(Parcel in) {
            return new ScheduleRange(in);
        }

        @Override
        public ScheduleRange[] newArray(int size) {
            return new ScheduleRange[size];
        }
    };
}
