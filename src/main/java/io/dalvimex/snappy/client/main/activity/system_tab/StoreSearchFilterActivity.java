/*
 * Shows a screen of on/off switches for store feature filters and returns the chosen ones to the
 * caller as the activity result. The caller passes its current filters as a parcelable list under
 * INTENT_FILTERS_KEY. onCreate turns seven feature constants into FilterItem rows, each switched
 * on when the incoming list contains it. FilterListAdapter binds each row's Switch to its
 * FilterItem, so a toggle writes straight into the item, and the search button in the custom
 * action bar later reads those items back to build the result. The close button returns
 * RESULT_CANCELED with no data.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria.StoreSearchFilter;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreSearchFilterActivity extends AppCompatActivity {

    public static final String INTENT_FILTERS_KEY = "filters";

    ListView listView;
    FilterListAdapter filterListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_search_filter);


        // The close and search buttons exist only in this custom action bar view, so without a
        // support action bar neither listener is set.
        ActionBar act = getSupportActionBar();
        if (act != null) {

            UIUtils.setActionBarStyles(this, act);
            act.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            act.setCustomView(R.layout.action_bar_store_search_filter);
            View vg = act.getCustomView();

            vg.findViewById(R.id.action_bar_search_filter_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreSearchFilterActivity.this.setResult(Activity.RESULT_CANCELED);
                    StoreSearchFilterActivity.this.finish();
                }
            });

            ((Button) vg.findViewById(R.id.action_bar_search_filter_search)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    ArrayList<StoreSearchFilter> filters = new ArrayList<>();

                    // Walks every adapter row and keeps only the switched-on types, in row order.
                    // Passed-in filters that have no row here, such as distance or price, are not
                    // carried into the result: incoming [ONE_KM, HAS_TAKEOUT] with nothing toggled
                    // returns [HAS_TAKEOUT].
                    for (int j = 0; j < filterListAdapter.getCount(); j++) {
                        FilterItem f = filterListAdapter.getItem(j);
                        if (f != null) {
                            if (f.selected) {
                                filters.add(f.type);
                            }
                        }
                    }
                    // This works because StoreSearchFilter is Parcelable; the list goes back under
                    // the same key the caller used to send it.
                    i.putParcelableArrayListExtra(INTENT_FILTERS_KEY, filters);

                    StoreSearchFilterActivity.this.setResult(Activity.RESULT_OK, i);
                    StoreSearchFilterActivity.this.finish();

                }
            });


        }

        listView = findViewById(R.id.search_filter_list);

        ArrayList<StoreSearchFilter> f = getIntent().getParcelableArrayListExtra(StoreSearchFilterActivity.INTENT_FILTERS_KEY);
        // A launch without the extra is treated as no filters, so every switch starts off.
        if (f == null)
            f = new ArrayList<>();

        // The order rows are added here is the order the switches appear on screen and the order
        // of the returned list.
        List<FilterItem> filterItems = new ArrayList<>();
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_RESERVATION, f.contains(StoreSearchFilter.HAS_RESERVATION)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_LINEUP, f.contains(StoreSearchFilter.HAS_LINEUP)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_TAKEOUT, f.contains(StoreSearchFilter.HAS_TAKEOUT)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_DELIVERY, f.contains(StoreSearchFilter.HAS_DELIVERY)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_ORDER_AHEAD, f.contains(StoreSearchFilter.HAS_ORDER_AHEAD)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_DINE_IN, f.contains(StoreSearchFilter.HAS_DINE_IN)));
        filterItems.add(new FilterItem(StoreSearchFilter.HAS_REWARDS, f.contains(StoreSearchFilter.HAS_REWARDS)));

        filterListAdapter = new FilterListAdapter(this, filterItems);

        listView.setAdapter(filterListAdapter);
    }


    /**
     * Mutable per-row state. The switch listener writes selected and the search button reads it,
     * so it holds the user's choice until the result is built.
     */
    class FilterItem {
        StoreSearchFilter type;
        boolean selected = false;

        FilterItem(StoreSearchFilter type, boolean selected) {
            this.type = type;
            this.selected = selected;
        }

    }

    private class FilterListAdapter extends ArrayAdapter<FilterItem> {


        FilterListAdapter(Context context, List<FilterItem> filterList) {
            // The resource id passed up is never inflated, because getView below inflates its own
            // row layout.
            super(context, -1, filterList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Reuses a recycled row when the ListView offers one and inflates
            // search_filter_list_item only for new rows.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_filter_list_item, parent, false);

            Switch switchView = convertView.findViewById(R.id.filter_switch);

            final FilterItem filter = getItem(position);

            if (filter != null) {

                switchView.setText(filter.type.getDisplayString(getContext()));
                // The previous row's listener, still on a recycled switch, is removed before
                // setChecked; otherwise it would write this row's state into the wrong item.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(filter.selected);

                // The listener closes over this position's item, so a toggle updates exactly the
                // FilterItem the row is showing now.
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        filter.selected = isChecked;
                    }
                });
            }

            return convertView;

        }

    }
}
