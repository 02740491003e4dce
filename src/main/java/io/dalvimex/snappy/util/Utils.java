/*
 * Static helpers used across the app, holding no state of their own. They cover null-tolerant
 * emptiness and equality checks, Gson serialisation, and conversions between ISO8601 strings,
 * java.util.Date, Joda-Time types and fractional-hour doubles, with display formatting that
 * follows the device's 12/24-hour setting. Other helpers read Android system state (foreground
 * status, Play services, Bluetooth, network, location, cameras), convert pixel units and draw a QR
 * code onto an image. The store helpers read the current store and user from SnappySingleton.
 * loadStoreAndMenusAndChangeContext chains the switch check, store fetch, setStore and menu load
 * through AsyncTaskCallback, so the caller gets one boolean at the end.
 */
package io.dalvimex.snappy.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.zxing.EncodeHintType;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.client.model.order.TimeSlot;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.glxn.qrgen.android.QRCode;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Various Utils for all purposes across Snappy
 */
public class Utils {
    /**
     * Joda formatters are immutable and thread-safe, so these shared constants can be used from
     * any thread; this one prints the full weekday name and is used by dateToString for dates two
     * to six days ahead.
     */
    public final static DateTimeFormatter DAY_OF_THE_WEEK_DATE_FORMATTER = DateTimeFormat.forPattern("EEEE");
    /**
     * Abbreviated weekday, abbreviated month and two-digit day of month; dateToString falls back
     * to it for past dates and for dates a week or more away.
     */
    public final static DateTimeFormatter FULL_DATE_FORMATTER = DateTimeFormat.forPattern("EEE, MMM dd");

    /**
     * 24-hour clock form, chosen by timeToString when the device is set to 24-hour time.
     */
    public final static DateTimeFormatter FULL_DAY_TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");
    /**
     * 12-hour form with an AM/PM marker; timeToString uses it otherwise, and getTimeRangeString
     * always uses it.
     */
    public final static DateTimeFormatter HALF_DAY_TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a");

    /**
     * Date and time counterparts of the two time formatters above, chosen the same way by
     * dateTimeToString.
     */
    public static final DateTimeFormatter FULL_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
    public static final DateTimeFormatter HALF_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy h:mm a");

    /**
     * Tests an the map to see if it is empty or null. This method is needed for the reason that HashMaps initialized by GSON are null, but contain no value.
     *
     * @param map The Map being tested for emptiness.
     * @return True if the map is empty or null, false if otherwise.
     */
    public static boolean isEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Tests an the array to see if it is empty or null. This method is needed for the reason that arrays initialized by GSON are null, but contain no value.
     *
     * @param array The array being tested for emptiness.
     * @param <T>   Abstract type which extends Object.
     * @return True if the array is empty or null, false if otherwise.
     */
    public static <T> boolean isEmpty(final T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Tests a collections to see if it is empty or null. This method is needed for the reason that collections initialized by GSON
     * are null, but contain no value.
     *
     * @param collection The collection being tested for emptiness.
     * @return True if the collection is empty or null, false if otherwise.
     */
    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Tests a string to see if it is empty or null. This method is needed for the reason that when a string is initialized by GSON, it can
     * technically be not null, but not contain any value either.
     *
     * @param string The string to be tested for emptiness..
     * @return True if the string is empty or null, false if otherwise.
     */
    public static boolean isEmpty(final String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Tests for equality between two objects. This method is "null-safe" and checks both objects and both objects are null or not null,
     * then calls {@link Object#equals(Object)} for equality.
     *
     * @param obj1 The first object to be tested for equality.
     * @param obj2 The second object to be tested for equality.
     * @return True if both objects are "equal", or false if otherwise.
     */
    public static boolean isEqual(final Object obj1, final Object obj2) {
        // The identity test covers the case where both are null; equals is only ever called on
        // obj1, so an asymmetric equals in obj1's class decides the result.
        return (obj1 == obj2) || (obj1 != null && obj2 != null && obj1.equals(obj2));
    }

    /**
     * Converts an object into a JSON string using {@link Gson}.
     *
     * @param object The object to be converted into a JSON string.
     * @param <T>    Abstract type to be encoded as a JSON string.
     * @return The JSON string representation of the object, or null if anything goes wrong.
     */
    public static <T> String toJson(final T object) {
        try {
            // A null input returns null without building a Gson instance; a new Gson is created on
            // every call.
            return object == null ? null : new Gson().toJson(object);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Converts a date time string from the server into a much nicer TIME DATE output for the snappy app
     *
     * @param date
     */
    public static String paserDateTime(final String date) {
        // The trailing Z is quoted, so it is matched as a literal letter and the time is read as
        // UTC through the parser's time zone.
        final DateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date myDate = null;
        try {
            myDate = input.parse(date);
        } catch (ParseException ex) {
            // Unparseable input is handed back unchanged, so callers always get something
            // printable.
            return date;
        }
        // Output is time first, then day and abbreviated month, with no year.
        return new SimpleDateFormat("HH:mm:ss dd MMM").format(myDate);
    }

    /**
     * Determines whether none of the foreground processes belongs to this application.
     *
     * @param context
     * @return true if the application is in the background
     */
    public static boolean isAppIsInBackground(final Context context) {
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Starts as true and is cleared only when this package is found in the foreground, so an
        // empty process list reports background.
        boolean inBackground = true;
        // From API 21 the method scans foreground processes and their package lists; older
        // releases instead compare the package of the top activity in the single most recent task.
        if (Build.VERSION.SDK_INT > 20) {
            final List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (final ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (final String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            // The loop keeps going after a match; any one foreground process that
                            // lists this package is enough to return false.
                            inBackground = false;
                        }
                    }
                }
            }
        } else {
            final List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                inBackground = false;
            }
        }
        return inBackground;
    }

    /**
     * Used to instantly determine if application is in foreground or not
     */
    public static boolean isAppIsRunning(final Context mContext) {
        if (Build.VERSION.SDK_INT > 20) {
            return !isAppIsInBackground(mContext);
        }
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        // The first in the list of RunningTasks is always the foreground task.
        final ActivityManager.RunningTaskInfo foregroundTaskInfo = runningTaskInfo.get(0);

        // Only the top activity of the first task is compared, ignoring case, against this app's
        // package name.
        final String runningActivity = foregroundTaskInfo.topActivity.getPackageName().toString();

        return runningActivity.equalsIgnoreCase(mContext.getPackageName().toString());
    }

    /**
     * Checks that Google Play services is available.
     */
    public static boolean checkPlayServices(final Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Converts a string in the ISO8601 format to its equivalent {@link Date} representation. If a problem occurs, a
     * {@link ParseException} will be thrown.
     *
     * @param date The date representation in the string ISO8601 format.
     * @return The date representation as a {@link Date} representation of the ISO8601 date string.
     * @throws ParseException Thrown when an error occurs during the parsing of the ISO8601 date string.
     */
    public static Date converterISO8601StringToDate(String date)
            throws ParseException {
        // Rewrites a UTC marker as an explicit offset so both forms reach the same pattern below.
        String converted = date.replace("Z", "+00:00");
        try {
            // Removes the character at index 22, which for a 19-character yyyy-MM-ddTHH:mm:ss
            // value followed by +00:00 is the offset's colon, leaving +0000 for the Z pattern to
            // parse; input shorter than 23 characters is reported as a ParseException at offset 0.
            converted = converted.substring(0, 22) + converted.substring(23);
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return sdf.parse(converted);
    }

    /**
     * Converts a {@link Date} to an ISO8601-format date.
     *
     * @param date The date to returned as a string.
     * @return The ISO8601 string representation of .
     */
    public static String converterDateToISO8601String(final Date date) {
        // Uses Gson's ISO8601 formatter without milliseconds and with the device's default time
        // zone offset.
        return ISO8601Utils.format(date, false, TimeZone.getDefault());
    }

    /**
     * Converts a date to an ISO8601-format date.
     *
     * @param date The date to returned as a string.
     * @return The ISO8601 string representation of .
     */
    public static String convertDateTimeToISO8601String(final DateTime date) {
        // In Joda a single Z prints the offset without a colon, such as +0000, and a new formatter
        // is built on each call.
        return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").print(date);
    }

    /**
     * Converts a ISO8601 string into a LocalDateTime
     */
    public static LocalDateTime convertISO8601StringToLocalDateTime(String time)
            throws IllegalArgumentException {
        // The general ISO parser accepts optional time and offset parts; as a LocalDateTime any
        // offset in the string is dropped rather than applied, and malformed text throws
        // IllegalArgumentException.
        return ISODateTimeFormat.dateTimeParser().parseLocalDateTime(time);
    }

    /**
     * Converts a ISO8601 string into a DateTime
     */
    public static DateTime convertISO8601StringToDateTime(String time)
            throws IllegalArgumentException {
        // Same parser, but the result keeps a zone, so an offset in the string is honoured.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(time);
    }

    /**
     * The basic comparable ISO8601 format, with milliseconds.
     */
    private static final String COMPAT_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Separator between components in an ISO8601 date string
     */
    private static final char COLON = ':';

    /**
     * Index of the time zone colon in an ISO8601 date string
     */
    private static final int ISO8601_COLON_INDEX = 26;

    /**
     * Marks a UTC time, as opposed to a timezone specific time
     */
    private static final char ISO8601_TZ_INFO_IS_JUST_Z = 'Z';


    /**
     * Forms a {identities} string by joining them by delimiter.
     *
     * @param delimiter
     * @param identities
     * @return
     */
    public static String StringJoin(String delimiter, String[] identities) {
        // The separator is the delimiter plus a space, placed only between elements: delimiter ","
        // with a, b, c gives "a, b, c", one element gives just that element and an empty array
        // gives "".
        String s = "";
        String join = "";
        for (String identity : identities) {
            s += join + identity;
            join = delimiter + " ";
        }

        return s;
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the screen density and the int cast truncates, so 10 dp at
        // density 1.5 gives 15 px and 3 dp at 1.5 gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, int sp) {
        // Same as dpToPx but scales by the scaled density, so the user's font-size setting changes
        // the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(Context context, int px) {
        // The scale is the same density used by dpToPx; at density 2, 100 px rounds to 50.
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(px / scale);
    }

    /**
     * Given some milliseconds, return a human-readable format: whole days, whole hours, or minutes and seconds.
     *
     * @param millis
     * @return
     */
    public static String formatMillis(long millis) {
        // Peels off whole days, hours, minutes and seconds in turn, so each value is the remainder
        // after the larger units.
        long remaining = millis;
        long days = TimeUnit.MILLISECONDS.toDays(remaining);
        remaining -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(remaining);
        remaining -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
        remaining -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining);
        // Only one unit is shown: over one day gives whole days, over one hour gives whole hours,
        // else minutes and seconds; 90,000 ms gives "01:30", 7,200,000 gives "2 hour", and
        // 90,000,000 gives "1 day" with the leftover hour dropped. The limits are strictly greater
        // than.
        return millis > 1000 * 60 * 60 * 24 ? String.format("%d day", days)
                : millis > 1000 * 60 * 60 ? String.format("%d hour", hours) : String.format("%02d:%02d", minutes, seconds);
    }

    public static boolean isTestApp() {
        return false;
    }


    public static Locale getLocaleFromString(String localeNote)
    {
        // A null note gives a null Locale rather than the default.
        if (localeNote == null)
            return null;
        String localeStr = localeNote.trim();
        // "default" in any case and with surrounding spaces maps to the device locale; every other
        // value is split on underscores.
        if (!localeStr.toLowerCase().equals("default"))
        {
            String language, country = "";
            int pos = localeStr.indexOf('_');
            if (pos == -1)
            { // with just language
                // "en" yields language only; an empty string also lands here and yields a Locale
                // with empty language and country.
                return new Locale(localeStr, "");
            }
            else
            {
                language = localeStr.substring(0, pos);
                localeStr = localeStr.substring(pos + 1);
                pos = localeStr.indexOf('_');
                if (pos == -1)
                { // with language/country
                    // "en_US" splits into language and country.
                    return new Locale(language, localeStr);
                }
                else
                { // with language/country/variant
                    // Everything after the second underscore becomes the variant, so "a_b_c_d"
                    // gives variant "c_d".
                    country = localeStr.substring(0, pos);
                    localeStr = localeStr.substring(pos + 1);
                    return new Locale(language, country, localeStr);
                }
            }
        }
        else
        { // DEFAULT
            return Locale.getDefault();
        }
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which is reported as
        // disabled.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isInternetAvailable(Context ctx) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available; no active network gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isLocationServicesEnabled(final Activity activity)
    {
        // The secure setting holds a comma-separated list of enabled location providers, so null
        // or empty means none is on.
        String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return locationProviders != null && !locationProviders.isEmpty();
    }

    public static boolean isLocationServicesPermissionGranted(final Activity activity)
    {
        // Before API 23 permissions are granted at install time, so only newer releases need the
        // runtime check, and only coarse location is tested.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }


    public static String toString(List<?> list)
    {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        // Every element is followed by a comma, including the last, so a list of a and b prints
        // "[a,b,]" and an empty list "[]"; a null element throws NullPointerException from
        // toString.
        for (final Object t : list)
        {
            stringBuilder.append(t.toString());
            stringBuilder.append(',');
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }

    /**
     * Converts a {@link LocalDate} into a human-readable string. Today's date becomes "Today" and tomorrow's date becomes "Tomorrow".
     *
     * @param context        The context used to translate text.
     * @param localDate      The date to be converted into a human-readable string.
     * @param includeWeekDay True to include the day of the week in the string, or false otherwise.
     * @return The string representation of the local date.
     */
    public static String dateToString(final Context context, final LocalDate localDate, final boolean includeWeekDay) {
        // Days are counted from today's local date to the target, so past dates give negative
        // values and fall through to the full date form.
        final int daysBetween = Days.daysBetween(new LocalDate(), localDate).getDays();
        if (daysBetween == 0) {
            return context.getString(R.string.today);
        } else if (daysBetween == 1) {
            return context.getString(R.string.tomorrow);
        } else if (includeWeekDay && daysBetween > 1 && daysBetween < 7) {
            return DAY_OF_THE_WEEK_DATE_FORMATTER.print(localDate);
        }
        return FULL_DATE_FORMATTER.print(localDate);
    }

    /**
     * Converts a time in fractional hours into a formatted time string based on the display settings of the current device.
     *
     * @param context       The context used to access display settings and translate text.
     * @param hoursFraction The time in hours fraction (i.e. Sunset = 17.5f).
     * @return The string equivalent of the time in fractional hours.
     */
    public static String timeToString(final Context context, final double hoursFraction) {
        // Goes through doubleToTime, so 17.5 is shown as 17:30 or 5:30 PM depending on the device
        // setting.
        return timeToString(context, doubleToTime(hoursFraction));
    }

    /**
     * Converts a {@link LocalTime} into a formatted time string based on the display settings of the current device.
     *
     * @param context   The context used to access display settings and translate text.
     * @param localTime The local time to be converted into a time string.
     * @return The string equivalent of the local time.
     */
    public static String timeToString(final Context context, final LocalTime localTime) {
        // Reads the user's 12/24-hour setting on every call, so a change takes effect on the next
        // call.
        final boolean is24Hours = android.text.format.DateFormat.is24HourFormat(context);
        return (is24Hours ? FULL_DAY_TIME_FORMATTER : HALF_DAY_TIME_FORMATTER).print(localTime);
    }

    /**
     * Converts a {@link DateTime} into a formatted time string based on the display settings of the current device.
     *
     * @param context  The context used to access display settings and translate text.
     * @param dateTime The date and time to be converted into a date and time string.
     * @return The string equivalent of the local time.
     */
    public static String dateTimeToString(final Context context, final DateTime dateTime) {
        final boolean is24Hours = android.text.format.DateFormat.is24HourFormat(context);
        return (is24Hours ? FULL_DATE_TIME_FORMATTER : HALF_DATE_TIME_FORMATTER).print(dateTime);
    }

    /**
     * Converts time in fractional hours into a local time.
     *
     * @param hoursFraction The time in hours fraction (i.e. Sunset = 17.5f).
     * @return The local time equivalent of the fractional hours.
     */
    public static LocalTime doubleToTime(final double hoursFraction) {
        // floor rounds toward negative infinity, so the fraction stays non-negative for negative
        // input too.
        final int wholeHours = (int) Math.floor(hoursFraction);
        int hours = wholeHours;
        // Whole hours outside 0–23 are reset to 0 while the minutes still come from the fractional
        // part: 25.25 gives 00:15 and -0.5 gives 00:30.
        if (hours < 0 || hours >= 24) {
            hours = 0;
        }
        // The cast truncates, so 9.999 gives 9:59 rather than rounding up to 10:00.
        final int minutes = (int) (60d * (hoursFraction - wholeHours));
        return new LocalTime(hours, minutes);
    }

    /**
     * Converts from a {@link LocalTime} to time in fractional hours equivalent.
     *
     * @param localTime The local time being converted to fractional hours.
     * @return The time in hours fraction (i.e. Sunset = 17.5f).
     */
    public static double timeToDouble(final LocalTime localTime) {
        // Inverse of doubleToTime to the minute: 17:30 gives 17.5, and seconds are ignored.
        return localTime.getHourOfDay() + localTime.getMinuteOfHour() / (60d);
    }


    /**
     * Performs a check to change context.
     *
     * @param activity
     * @param newStoreId
     * @param callback
     */
    public static void checkForContextSwitch(final Activity activity, final String newStoreId, final AsyncTaskCallback<Boolean> callback) {
        // With no current store, or the same store id, the callback gets true at once with no
        // dialog; newStoreId must not be null because equals is called on it.
        StoreREST currentStore = SnappySingleton.getStore();
        if (currentStore == null || newStoreId.equals(currentStore.getStoreId())) {
            callback.onCallback(true);
            return;
        }
        // Switching to a different store: ask the user unless the context allows it.
        if (SnappySingleton.getSnappyContext().canSwitch()) {
            callback.onCallback(true);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.change_store_title)
                    .setMessage(R.string.change_store_body)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onCallback(false);
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onCallback(true);
                        }
                    }).show();
        }
    }

    /**
     * Loads a store and its menus and performs a context switch. Will notify if there is a problem with the load.
     *
     * @param activity
     * @param storeId
     * @param callback
     */
    public static void loadStoreAndMenusAndChangeContext(final Activity activity, final String storeId, final AsyncTaskCallback<Boolean> callback) {
        checkForContextSwitch(activity, storeId, new AsyncTaskCallback<Boolean>() {
            @Override
            public void onCallback(Boolean success) {
                // Boolean.TRUE is compared by identity, so a true that did not come from
                // Boolean.valueOf or autoboxing would be read as a refusal.
                if (Boolean.TRUE == success) {
                    // After consent the store is fetched first, then made current, then its menus
                    // are loaded, each step starting inside the previous step's callback.
                    SnappySingleton.getInstance().getStoreFromStoreId(activity, true, storeId, new AsyncTaskCallback<StoreREST>() {
                        @Override
                        public void onCallback(final StoreREST store) {
                            // Handle loading problems with store
                            if (store == null) {
                                // A failed store fetch shows a toast and reports false, leaving
                                // the current store unchanged.
                                Toast.makeText(activity, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                                callback.onCallback(false);
                            } else {
                                SnappySingleton.getInstance().setStore(activity, store, new AsyncTaskCallback<Boolean>() {
                                    @Override
                                    public void onCallback(Boolean foo) {
                                        // The boolean from setStore and the menu result are not
                                        // checked, so once the menu load calls back the caller
                                        // always receives true.
                                        store.loadMenus(activity, new AsyncTaskCallback<StoreMenuREST>() {
                                            @Override
                                            public void onCallback(StoreMenuREST result) {
                                                callback.onCallback(true);
                                            }
                                        }, false);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    callback.onCallback(false);
                }
            }
        });
    }


    /**
     * Prefer the language of the store before default
     *
     * @param context
     * @param storeREST
     * @return
     */
    public static String getLanguageCodeForStore(final Context context, final StoreREST storeREST)
    {
        // A language the user picked for this store wins over the store's own default; storeREST
        // must not be null.
        final String preferredLanguageOfStore = PreferenceUtils.getLanguageForStore(context, storeREST.getStoreId());
        if (preferredLanguageOfStore != null)
        {
            return preferredLanguageOfStore;
        }
        return storeREST.getDefaultLanguageCode(true);
    }


    /**
     * Returns just digits from a phone number
     *
     * @param phoneNumber
     * @return
     */
    public static String getUnformattedPhoneNumber(final String phoneNumber)
    {
        // Strips every non-digit, so "1-2 3" becomes "123"; a null argument throws.
        return phoneNumber.replaceAll("\\D", "");
    }

    /**
     * Remove the leading one in the phone number
     *
     * @param phoneNumber
     * @return
     */
    public static String getPhoneNumberWithoutLeadingOne(final String phoneNumber)
    {
        if (phoneNumber.length() > 0)
        {
            // Only a single leading 1 is removed, so "11" becomes "1"; an empty string is returned
            // unchanged.
            if (phoneNumber.charAt(0) == '1')
            {
                return phoneNumber.substring(1);
            }
        }
        return phoneNumber;
    }

    /**
     * Check to see if the loggedIn user is a member of the currently selected store
     */
    public static boolean isMember(final Context context)
    {

        StoreREST store = SnappySingleton.getStore();
        UserREST user = SnappySingleton.getUser();

        // Without both a logged-in user and a current store the user is treated as not a member.
        if (user == null || store == null)
        {
            return false;
        }

        return user.isMemberAt(context, store.getStoreId());
    }

    /**
     * Checks that the item, its attributes, attribute values and child items all still exist in the store's menu.
     *
     * @param item
     * @param storeREST
     * @return
     */
    public static boolean isOrderItemStillValid(OrderItem item, StoreREST storeREST)
    {
        // Validation is depth-first and returns false at the first item, attribute or value code
        // missing from the store's menu.
        final MenuItem menuItem = storeREST.getItemByCode(item.getCode());
        if (menuItem == null)
        {
            return false;
        }

        // Attribute codes are looked up on the matching menu item, and value codes on the matching
        // menu attribute, so a code that exists elsewhere in the menu still fails here.
        for (final OrderItemAttribute attribute : item.getItemAttributeList())
        {
            final MenuAttribute menuAttribute = menuItem.getAttributeByCode(attribute.code);
            if (menuAttribute == null)
            {
                return false;
            }
            for (final OrderItemAttributeValue value : attribute.attrValueList)
            {
                if (menuAttribute.getAttributeValueByCode(value.getCode()) == null)
                {
                    return false;
                }
            }
        }

        // Child items are checked recursively with the same store, so a stale code at any depth
        // invalidates the whole item.
        for (final OrderItem order : item.getChildItemList())
        {
            final boolean result = isOrderItemStillValid(order, storeREST);
            if (!result)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * returns how ever this is a white-labeled app for a customer
     */
    public static boolean isWhiteLabeledApp(final Context context)
    {
        // The group id string resource equal to "MAIN" marks the main app; any other value means a
        // white-labeled build.
        return !"MAIN".equals(context.getString(R.string.white_label_group_id));
    }

    /**
     * returns id if it's a white label app. "" if main app
     */
    public static String getWhiteLabelGroupId(final Context context)
    {
        final String id = context.getString(R.string.white_label_group_id);
        // The main app maps to an empty string, so callers can use the result directly.
        return "MAIN".equals(id) ? "" : id;
    }

    /**
     * returns the barcode id for scanning
     */
    public static List<String> getWhiteLabelScanId(final Context context)
    {
        // Always returns a new mutable list, empty when the string array resource is not defined.
        List<String> barcodeList = new ArrayList<String>();
        try
        {
            String[] barcodeArray = context.getResources().getStringArray(R.array.white_label_scan_id);
            Collections.addAll(barcodeList, barcodeArray);
        }
        catch (Resources.NotFoundException ex)
        {
            // No scan ids defined; return the empty list
        }

        return barcodeList;
    }

    /*
     * Generates qr code and overlayed over a given bitmap
     * Qr code is scaled by sizePercentage of the shorter side of the bitmap
     * A negative offset centres the qr code on that axis
     * Returns null if the image cannot be loaded
     */
    public static Bitmap generateQRCodeOverBitmap(final Context context, final String imagePath, final String barcode, double sizePercentage, double percentOffsetX, double percentOffsetY)
    {
        // A logo that cannot be loaded makes the method return null without building a QR code.
        Bitmap logo = ImageLoader.loadImageIntoBitMap(context, imagePath);
        if (logo != null)
        {
            int width = logo.getWidth();
            int height = logo.getHeight();

            // The QR code is square, sized from the shorter side; a 400x300 image with
            // sizePercentage 0.5 gives a 150x150 code.
            int widthBarcode = (int) (Math.min(width, height) * sizePercentage);
            int heightBarcode = widthBarcode;

            // The margin hint sets the quiet zone drawn around the code inside its bitmap.
            Bitmap fgImage = QRCode.from(barcode).withSize(widthBarcode, heightBarcode).withHint(EncodeHintType.MARGIN, 2).bitmap();
            Bitmap newImage = Bitmap.createBitmap(width, height, logo.getConfig());

            // The logo is copied into a new bitmap of the same size and config, so the source
            // bitmap is not drawn on.
            Canvas canvas = new Canvas(newImage);
            Matrix matrix = new Matrix();
            canvas.drawBitmap(logo, matrix, null);
            // Non-negative offsets are fractions of the image size measured from the top-left; a
            // negative offset centres on that axis. For the 400x300 case, offsetX 0.1 gives x 40
            // and offsetY -1 gives y (300-150)/2 = 75.
            canvas.drawBitmap(fgImage, (float) (percentOffsetX >= 0.0 ? width * percentOffsetX : (width - widthBarcode) * 0.5), (float) (percentOffsetY >= 0.0 ? height * percentOffsetY : (height - heightBarcode) * 0.5), null);

            return newImage;
        }
        else
        {
            return null;
        }
    }

    public static byte[] bitmapToByteArray(Bitmap bmp, boolean recycle)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // The bytes are copied out before recycling, so the result stays valid, but the caller
        // must not use bmp again when recycle is true.
        if (recycle)
        {
            bmp.recycle();
        }
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
            // never mind
        }
        return byteArray;
    }

    /*
     * Returns the id of the back-facing camera or the last camera found
     */
    public static int getBackFacingCameraId()
    {
        // Stays -1 only when the device reports no cameras.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++)
        {
            // Each index is recorded before it is tested, so with no back-facing camera the last
            // index checked is returned.
            cameraId = i;
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                return i;
            }
        }
        return cameraId;
    }

    /**
     * Tests a string to see if it is empty. This method is needed for the reason that when a string is initialized by GSON, it can
     * technically be not null, but not contain any value either.
     *
     * @param string The string to be tested for emptiness..
     * @return True if the string is empty, false if otherwise.
     */
    public static boolean emptyNotNull(final String string) {
        // Unlike isEmpty, null is not counted as empty here; only a non-null string of length zero
        // returns true.
        return string != null && string.length() == 0;
    }


    /**
     * Removes all non-alphanumeric characters | [^a-zA-Z0-9]
     */
    public static String removeNonAlphanumericChars(String input) {
        // Only ASCII letters and digits survive, so "A-1 b" becomes "A1b" and accented letters are
        // dropped as well.
        return input.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Utility used to validate email addresses
     */
    public static boolean isValidEmailAddress(String email)
    {
        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        // matches requires the whole string to match; the pattern is compiled again on every call.
        return matcher.matches();
    }

    /**
     * Get a string format for time range.
     */
    public static String getTimeRangeString(final List<TimeSlot> slots) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Always uses the 12-hour formatter, whatever the device setting.
        DateTimeFormatter formatter = HALF_DAY_TIME_FORMATTER;
        for (final TimeSlot timeSlot : slots) {
            if (!first) {
                sb.append(", ");
            }
            // Slot bounds are fractional hours turned into times by doubleToTime; slots 9.0–11.5
            // and 13.0–14.0 give "9:00 AM - 11:30 AM, 1:00 PM - 2:00 PM", and an empty list gives
            // "".
            sb.append(formatter.print(Utils.doubleToTime(timeSlot.start)));
            sb.append(" - ");
            sb.append(formatter.print(Utils.doubleToTime(timeSlot.end)));
            if (first) {
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Determine if string is integer. Return false if null.
     */
    public static boolean isInteger(final String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        // Only ASCII digits are accepted, so a sign such as "-5" or "+5" returns false.
        if (!(str.charAt(i) >= '0' && str.charAt(i) <= '9')) {
            return false;
        }
        // There is no length or range check, so "007" and values too large for an int still return
        // true.
        for (i = 1; i < length; i++) {
            char c = str.charAt(i);
            if (!(c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }





}
