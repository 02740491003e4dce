/*
 * Drives two linked wheels, one of dates and one of times, from a server time-slot response for a
 * store. The constructor fills the date wheel, which at once fills the time wheel for the first
 * date; after that, scrolling the date wheel rebuilds the time list in 15-minute steps, and
 * scrolling either wheel notifies the listener. dateData and timeData mirror the wheel labels
 * index for index, and a null entry in timeData stands for the ASAP choice.
 */
package io.dalvimex.snappy.util;

import android.content.Context;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.order.DaySlot;
import io.dalvimex.snappy.client.model.order.TimeSlotResponse;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DateTimeWheelHandler {
    List<LocalDate> dateData = new ArrayList<>();
    List<LocalTime> timeData = new ArrayList<>();
    Context context;
    TimeSlotResponse timeSlotResponse;
    StoreREST store;

    public interface DateTimeWheelHandlerListener {
        void onDateTimeChanged(DateTimeWheelHandler dateTimeWheelHandler);
    }
    DateTimeWheelHandlerListener listener;
    WheelView dateWheel;
    WheelView timeWheel;
    private static final int MINUTES_IN_DAY = 60*24;
    private static final int TIME_INTERVAL_IN_MINUTES = 15;
    boolean hasAvailableHours;
    boolean onlyAsap;


    /**
     * The fields must be set before populateDateData, which reads context, store, both wheels and
     * the listener.
     */
    public DateTimeWheelHandler(Context context, TimeSlotResponse timeSlotResponse, StoreREST store, WheelView dateWheel, WheelView timeWheel, DateTimeWheelHandlerListener listener) {
        this.context = context;
        this.timeSlotResponse = timeSlotResponse;
        this.store = store;
        this.dateWheel = dateWheel;
        this.timeWheel = timeWheel;
        this.listener = listener;
        hasAvailableHours = false;
        onlyAsap = false;
        populateDateData();
        dateWheel.setOnLoopScrollListener((wheel, position) -> onDateChanged(position));
        timeWheel.setOnLoopScrollListener((wheel, position) -> onTimeChanged(position));
    }

    private LocalTime getTime() {
        int index = timeWheel.getSelectedIndex();
        if (index >= timeData.size()) {
            return null;
        } else {
            return timeData.get(index);
        }
    }

    private void onDateChanged(int position) {
        if (position >= dateData.size()) {
            return;
        }
        LocalTime initTime = getTime();
        // On the first fill timeData is still empty, so getTime returns null and the time wheel
        // starts at index 0; -1 means "find an entry near the previously chosen time".
        int newIndex = initTime == null ? 0 : -1;
        timeData.clear();

        LocalDate date = dateData.get(position);
        LocalDate currentDate = LocalDate.now(store.getTimeZone());
        DaySlot selectedDaySlot = null;
        // Dates were built as today plus dateOffset in the store's time zone, so subtracting the
        // offset and comparing with today finds the slot for that date.
        for (DaySlot daySlot: timeSlotResponse.day_slots){
            if (date.minusDays(daySlot.dateOffset).equals(currentDate)) {
                selectedDaySlot = daySlot;
            }
        }

        List<String> strings = new ArrayList<>();
        if (selectedDaySlot == null && onlyAsap) {
            timeData.add(null);
            strings.add(context.getString(R.string.asap));
        } else if (selectedDaySlot == null) {
            // No slot matched, so timeData stays empty and getSelectedDateTime returns null for
            // this date.
            return;
        } else {
            if (timeSlotResponse.asapAllowed && selectedDaySlot.dateOffset == 0) {
                timeData.add(null);
                strings.add(context.getString(R.string.asap));
            }

            // 1440 minutes in 15-minute steps gives 96 candidate times; i = 570 becomes 9:30 via
            // 570 / 60 and 570 % 60.
            for (int i = 0; i < MINUTES_IN_DAY; i=i+TIME_INTERVAL_IN_MINUTES) {
                LocalTime time = new LocalTime(i/60, i%60, 0);

                if (selectedDaySlot.isOpen(i)) {
                    timeData.add(time);
                    strings.add(Utils.timeToString(context, time));
                }

                // Checked on every step, open or not: with a previous time of 12:00 and open steps
                // at 11:45 and 13:00, it fires at 12:00 and selects 11:45, the last entry added so
                // far. While timeData is empty, size()-1 is -1, so the search goes on.
                if (newIndex == -1 && (initTime.isBefore(time) || initTime.isEqual(time))) {
                    newIndex = timeData.size()-1;
                }
            }

            // The previous time is later than every step, so the last entry is selected.
            if (newIndex == -1) {
                newIndex = timeData.size()-1;
            }
        }
        timeWheel.setInitialPosition(newIndex);
        timeWheel.setItems(strings);

        listener.onDateTimeChanged(this);
    }

    private void onTimeChanged(int position) {
        listener.onDateTimeChanged(this);
    }

    public LocalDateTime getSelectedDateTime() {
        int dateIndex = dateWheel.getSelectedIndex();
        if (dateIndex >= dateData.size()) {
            return null;
        }
        LocalDate date = dateData.get(dateIndex);

        int timeIndex = timeWheel.getSelectedIndex();

        if (timeIndex >= timeData.size()) {
            return null;
        }
        LocalTime time = timeData.get(timeIndex);

        // The ASAP entry has no clock time, so it reports null, just as an invalid selection does.
        if (time == null) {
            return null;
        }

        return date.toLocalDateTime(time);
    }

    private void populateDateData() {
        LocalDate currentDate = LocalDate.now(store.getTimeZone());
        dateData.clear();
        List<String> strings = new ArrayList<>();

        // Days with no time slots get no wheel entry, so dateData indices need not match day
        // offsets.
        for (DaySlot daySlot: timeSlotResponse.day_slots) {
            LocalDate date = currentDate.plusDays(daySlot.dateOffset);

            if (!Utils.isEmpty(daySlot.time_slots)) {
                dateData.add(date);
                String dateStr = Utils.dateToString(context, date, true);
                strings.add(dateStr);
            }
        }

        // When there are no day slots but ASAP is allowed, today is offered alone and
        // onDateChanged shows a single ASAP entry.
        if (Utils.isEmpty(timeSlotResponse.day_slots) && timeSlotResponse.asapAllowed) {
            dateData.add(currentDate);
            String dateStr = Utils.dateToString(context, currentDate, true);
            strings.add(dateStr);
            onlyAsap= true;
        }

        if (!Utils.isEmpty(dateData)) {
            dateWheel.setInitialPosition(0);
            dateWheel.setItems(strings);
            onDateChanged(0);
            listener.onDateTimeChanged(this);
            hasAvailableHours = true;
        }
    }

    /**
     * Only-ASAP mode counts as having no bookable hours, even though a date was added.
     */
    public boolean hasAvailableHours() {
        return hasAvailableHours && !onlyAsap;
    }

    public boolean isOnlyAsap() {
        return onlyAsap;
    }
}
