/*
 * Shows a birthday as three spinners (month, day, year) and converts between them and a
 * "year-month-day" string. The day spinner's adapter is refilled whenever the month or year
 * selection changes, so its length always comes from getDayArray for the current month and, for
 * February, the selected year. The month and day are stored as spinner positions and turned into
 * 1-based numbers, while the year is read from its adapter's values. An error label is shown or
 * hidden on request.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class EditBirthdayView extends ConstraintLayout {
    private AppCompatSpinner month;
    private AppCompatSpinner day;
    private AppCompatSpinner year;
    private TextView error;

    /**
     * Owned by this view and mutated in place by the listeners and setBirthday, so the day spinner
     * keeps the same adapter instance throughout.
     */
    private ArrayAdapter<CharSequence> monthAdapter;
    private ArrayAdapter<Integer> dayAdapter;
    private ArrayAdapter<Integer> yearAdapter;

    public EditBirthdayView(Context context) {
        super(context);
        init(context);
    }

    public EditBirthdayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditBirthdayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.edit_birthday, this);

        month = findViewById(R.id.birthday_month);
        day = findViewById(R.id.birthday_day);
        year = findViewById(R.id.birthday_year);
        error = findViewById(R.id.error_label);

        monthAdapter = ArrayAdapter.createFromResource(context,
                R.array.month_array, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        month.setAdapter(monthAdapter);

        // Starts with January's 31 days because the month spinner begins at position 0.
        dayAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, getDayArray(1));
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        day.setAdapter(dayAdapter);

        yearAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, getYearArray());
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        year.setAdapter(yearAdapter);

        // Month position 0 is January, so position + 1 is the month number getDayArray expects.
        month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dayAdapter.clear();
                dayAdapter.addAll(getDayArray(position + 1));
                dayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Refills the days on a year change only for February's sake, since a leap year gives it
        // 29 days instead of 28.
        year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dayAdapter.clear();
                dayAdapter.addAll(getDayArray(month.getSelectedItemPosition() + 1));
                dayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // position 100 is the last entry of the year array, i.e. the current year
        year.setSelection(100);
    }

    /**
     * Expects "y-m-d" and splits at the first dash, then splits the rest at its next dash, so
     * "1990-05-07" gives "1990", "05" and "07". Without two dashes m and d stay null and the
     * isInteger check returns early. Leading zeros do not matter, because each part is parsed as
     * an int.
     */
    public void setBirthday(String date) {
        if (TextUtils.isEmpty(date))
            return;

        String y = null, m = null, d = null;

        if (date.indexOf('-') != -1) {
            y = date.substring(0, date.indexOf('-'));
            String rest = date.substring(date.indexOf('-') + 1);

            if (rest.indexOf('-') != -1) {
                m = rest.substring(0, rest.indexOf('-'));
                d = rest.substring(rest.indexOf('-') + 1);
            }
        }

        if (!Utils.isInteger(y) || !Utils.isInteger(m) || !Utils.isInteger(d))
            return;

        try {
            // A year outside the 101-year list gives -1 and leaves the year spinner where it was.
            int pos = yearAdapter.getPosition(Integer.parseInt(y));
            if (pos != -1) {
                year.setSelection(pos);
            }

            int mInt = Integer.parseInt(m);
            month.setSelection(mInt - 1);

            // The days are refilled for the parsed month before day.setSelection, so a day such as
            // 31 has a position to land on. The year is selected first, so a February list is
            // built against it.
            dayAdapter.clear();
            dayAdapter.addAll(getDayArray(mInt));
            dayAdapter.notifyDataSetChanged();

            int dInt = Integer.parseInt(d);
            day.setSelection(dInt - 1);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Returns "" until every spinner has a selection. The month and day are not zero-padded, so
     * the 5th of March reads "year-3-5".
     */
    public String getBirthdayString() {
        if (month == null || month.getSelectedItem() == null)
            return "";
        if (year == null || year.getSelectedItem() == null)
            return "";
        if (day == null || day.getSelectedItem() == null)
            return "";

        return year.getSelectedItem().toString() + "-" +
                (month.getSelectedItemPosition() + 1) + "-" +
                (day.getSelectedItemPosition() + 1);
    }
    
    public void showError() {
        error.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        error.setVisibility(View.GONE);
    }

    /**
     * Gregorian rule: a year divisible by 400, such as 2000, is a leap year, while one divisible
     * by 100 but not 400, such as 1900, is not.
     */
    private boolean isLeapYear(int y) {
        return (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0);
    }

    /**
     * Maps a 1-based month to a list 1..N. Any value outside 1..12 leaves count at 0 and gives an
     * empty list.
     */
    private ArrayList<Integer> getDayArray(int m) {
        int count = 0;

        if (m == 1 || m == 3 || m == 5 || m == 7 || m == 8 || m == 10 || m == 12) {
            count = 31;
        } else if (m == 4 || m == 6 || m == 9 || m == 11) {
            count = 30;
        } else if (m == 2) {
            count = 28;
            // Reads the year through yearAdapter at the spinner's position. With no year selected,
            // February falls back to 28 days.
            if (year != null && year.getSelectedItem() != null) {
                if (isLeapYear(yearAdapter.getItem(year.getSelectedItemPosition())))
                    count = 29;
            }
        }

        ArrayList<Integer> daysArray = new ArrayList<>();

        for (int i=0; i<count; i++) {
            daysArray.add(i + 1);
        }

        return daysArray;
    }

    /**
     * Holds 101 consecutive years, from the current year minus 100 up to the current year, in
     * ascending order.
     */
    private ArrayList<Integer> getYearArray() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<Integer> yearArray = new ArrayList<>();

        for (int i=0; i<101; i++) {
            yearArray.add(i + currentYear - 100);
        }

        return yearArray;
    }
}
