/*
 * Keeps one filter and an on/off flag in the view itself. A tap on the label flips the flag,
 * repaints and then reports the new state to the listener. A tap on the delete icon only reports,
 * so removing the chip is left to the listener. A call to setToggled from code repaints without
 * notifying, so only user taps reach the listener.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;

/**
 * One chip of the store search filter bar: its label is the filter's display string, a tap on it
 * toggles the filter on or off and the delete icon removes it.
 */
public class FilterBarButton extends LinearLayout {

    private TextView label;
    private View deleteButton;
    private StoreSearchCriteria.StoreSearchFilter filter;
    /**
     * Starts off, so a new chip shows the off background until a tap or setToggled changes it.
     */
    private boolean toggled = false;
    private FilterBarButtonListener listener;

    public FilterBarButton(Context context) {
        super(context);
        init(context);
    }

    public FilterBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_filter_bar_button, this);
        setOrientation(HORIZONTAL);
        label = findViewById(R.id.filter_bar_button_label);
        deleteButton = findViewById(R.id.filter_bar_button_delete);

        label.setOnClickListener(v -> {
            // The flag is flipped and repainted before the listener runs, so isToggled() inside
            // onToggled already matches the value passed in.
            setToggled(!toggled);
            // With no listener set, a tap still toggles and repaints the chip; only the report is
            // skipped.
            if (listener != null) {
                listener.onToggled(FilterBarButton.this, toggled);
            }
        });
        deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleted(FilterBarButton.this);
            }
        });
        // Paints the off state at once, so a chip never shown toggled still gets its background
        // and text colour.
        updateColor();
    }

    public void setFilter(StoreSearchCriteria.StoreSearchFilter filter) {
        this.filter = filter;
        // A null filter blanks the label and is kept as null, so getFilter then returns null.
        label.setText(filter != null ? filter.getDisplayString(getContext()) : "");
    }

    public StoreSearchCriteria.StoreSearchFilter getFilter() {
        return filter;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        updateColor();
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setListener(FilterBarButtonListener listener) {
        this.listener = listener;
    }

    private void updateColor() {
        // Background and text colour switch together: on gives filter_bar_button_on with white
        // text, off gives filter_bar_button_off with new_primary_color text.
        setBackgroundResource(toggled ? R.drawable.filter_bar_button_on : R.drawable.filter_bar_button_off);
        label.setTextColor(ContextCompat.getColor(getContext(), toggled ? R.color.white : R.color.new_primary_color));
    }

    public interface FilterBarButtonListener {
        void onToggled(FilterBarButton button, boolean toggled);

        void onDeleted(FilterBarButton button);
    }
}
