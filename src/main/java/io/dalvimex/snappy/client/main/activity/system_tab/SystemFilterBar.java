/*
 * A horizontally scrolling bar that shows one toggle button per search filter and reports changes
 * through one listener. setFilters rebuilds both the container's child views and the parallel data
 * list, starts every button toggled on, and hides the bar when there is nothing to show. Buttons
 * call back into this view when toggled or deleted, and a delete removes the button from both the
 * container and the list. The listener gets no arguments, so it must call getSelectedFilters to
 * read the toggled filters back in the order they were added.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.FilterBarButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is a custom view for a horizontally scrollable bar of buttons, each representing a specific filter.
 * This filter bar can toggle filters on or off and delete filters.
 *
 */
public class SystemFilterBar extends HorizontalScrollView implements FilterBarButton.FilterBarButtonListener {
    /**
     * Row inside the inflated layout that holds the buttons; it is found in init, so it stays null
     * until init has run.
     */
    LinearLayout filterContainer;

    /**
     * Buttons in the order added, kept in step with the children of filterContainer;
     * getSelectedFilters reads this list, not the view children.
     */
    List<FilterBarButton> data = new ArrayList<>();
    /**
     * May be null; both callbacks check it before notifying.
     */
    SystemFilterBarListener listener;

    public SystemFilterBar(Context context) {
        super(context);

        init(context);
    }

    public SystemFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SystemFilterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Shared by all three constructors; the container lookup has to come after inflate because the
     * container lives in the inflated layout.
     */
    private void init(Context context) {
        inflate(context, R.layout.search_filter_bar, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.action_bar_background));
        filterContainer = findViewById(R.id.filter_bar_filter_container);
    }

    /**
     * Set the filters to show
     */
    public void setFilters(Collection<StoreSearchCriteria.StoreSearchFilter> filters) {
        // Both the views and the list are cleared, so a second call replaces the buttons instead
        // of appending to them.
        filterContainer.removeAllViews();
        data.clear();

        // An empty collection hides the whole bar; a null collection would throw here.
        if (filters.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // setMargins below puts this gap on the right side of each button, so the last button also
        // has space after it.
        int buttonMarginLeft = getResources().getDimensionPixelSize(R.dimen.padding);

        FilterBarButton buttonView;
        LinearLayout.LayoutParams layoutParams;

        for (StoreSearchCriteria.StoreSearchFilter filter : filters) {
            buttonView = new FilterBarButton(getContext());
            buttonView.setFilter(filter);
            buttonView.setListener(this);
            // New buttons start selected, so right after setFilters every filter that is not null
            // counts as selected.
            buttonView.setToggled(true);

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, buttonMarginLeft, 0);

            filterContainer.addView(buttonView, layoutParams);

            // Track the views
            data.add(buttonView);
        }
    }

    /**
     * Set the listener
     */
    public void setListener(SystemFilterBarListener listener) {
        this.listener = listener;
    }

    /**
     * Retrieve the selected filters
     */
    public List<StoreSearchCriteria.StoreSearchFilter> getSelectedFilters() {
        List<StoreSearchCriteria.StoreSearchFilter> filterList = new ArrayList<>();
        for (FilterBarButton button : data) {
            // Buttons that carry no filter are skipped even when toggled.
            if (button.isToggled() && button.getFilter() != null) {
                filterList.add(button.getFilter());
            }
        }
        return filterList;
    }

    @Override
    public void onToggled(FilterBarButton button, boolean toggled) {
        if (listener != null) {
            listener.onFilterBarChanged();
        }
    }

    @Override
    public void onDeleted(FilterBarButton button) {
        // Removing from both the container and the list keeps them in step for later
        // getSelectedFilters calls.
        filterContainer.removeView(button);
        data.remove(button);
        // The bar is hidden once the last button goes, the same as an empty setFilters.
        if (data.isEmpty()) {
            setVisibility(GONE);
        }
        if (listener != null) {
            listener.onFilterBarChanged();
        }
    }

    /**
     * Listener
     */
    public interface SystemFilterBarListener {
        void onFilterBarChanged();
    }
}
