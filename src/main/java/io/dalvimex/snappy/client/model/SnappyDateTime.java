/*
 * Describes a weekly time window as a set of days and an hour range, and converts
 * java.util.Calendar day numbers into its own day enum.
 */
package io.dalvimex.snappy.client.model;

import java.util.Calendar;

/**
 * Week days plus an hour window, e.g. days {MONDAY, FRIDAY} with hours {9, 17}.
 */
public class SnappyDateTime {

    /**
     * Like Calendar, the constants start on Sunday, but each ordinal() is one less than the
     * Calendar value: MONDAY has ordinal 1, while Calendar.MONDAY is 2.
     */
    public enum SNAPPY_DATE {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    public SNAPPY_DATE[] days;

    /**
     * {startHour, endHour}.
     */
    public int[] hours;

    /**
     * Maps a Calendar.DAY_OF_WEEK value (Sunday = 1 ... Saturday = 7) to its SNAPPY_DATE.
     */
    public static SNAPPY_DATE convertDayToSnappyDay(int calendarDayOfWeek) {
        // For example, Calendar.WEDNESDAY (4) maps to WEDNESDAY. Any value outside 1..7 falls to
        // the default and returns null, so callers must check the result.
        switch (calendarDayOfWeek) {
            case Calendar.SUNDAY:
                return SNAPPY_DATE.SUNDAY;
            case Calendar.MONDAY:
                return SNAPPY_DATE.MONDAY;
            case Calendar.TUESDAY:
                return SNAPPY_DATE.TUESDAY;
            case Calendar.WEDNESDAY:
                return SNAPPY_DATE.WEDNESDAY;
            case Calendar.THURSDAY:
                return SNAPPY_DATE.THURSDAY;
            case Calendar.FRIDAY:
                return SNAPPY_DATE.FRIDAY;
            case Calendar.SATURDAY:
                return SNAPPY_DATE.SATURDAY;
            default:
                return null;
        }
    }
}
