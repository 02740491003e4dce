/*
 * Shows an adapter's items as a horizontally scrolling row of buttons with a single selection.
 * setAdapter registers a DataSetObserver and calls reloadData, which rebuilds every button from
 * the adapter and tags each with its position, item and selected flag; the observer repeats that
 * rebuild whenever the adapter reports a change. A click reads the position tag and calls
 * setSelectedPosition, which tells the adapter which views are selected and scrolls the chosen one
 * toward the centre. getSelectedData returns the item tagged on the selected button. Window attach
 * and detach register and unregister the observer.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.List;

public class SnappyToggleButtonSelector<T> extends HorizontalScrollView {

    LinearLayout container;

    /**
     * onViewSelected is called for every button on each selection change, with true for the chosen
     * one and false for the rest, so the adapter restyles the views itself.
     */
    public interface SnappyToggleButtonSelectorAdapter extends ListAdapter {
        public void onViewSelected(View view, boolean selected);
    }

    SnappyToggleButtonSelectorAdapter adapter;
    List<View> allButtons = new ArrayList<>();

    public SnappyToggleButtonSelector(Context context) {
        super(context);
        init();
    }

    public SnappyToggleButtonSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnappyToggleButtonSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_button_selector, this);
        container = (LinearLayout) findViewById(R.id.button_selector_container);
    }

    MyDataSetObserver dataSetObserver = new MyDataSetObserver();
    /**
     * Records whether dataSetObserver is registered with the adapter, so attach, detach and
     * setAdapter do not register it twice or unregister it when it is absent.
     */
    private boolean observerRegistered;
    public void setAdapter(final SnappyToggleButtonSelectorAdapter a) {
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = a;
        this.adapter.registerDataSetObserver(dataSetObserver);
        observerRegistered = true;

        reloadData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the registration dropped in onDetachedFromWindow, so a re-attached view follows
        // adapter changes again.
        if (adapter != null && !observerRegistered) {
            adapter.registerDataSetObserver(dataSetObserver);
            observerRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null && observerRegistered) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            observerRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    private void reloadData() {
        allButtons.clear();
        container.removeAllViews();
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.padding);
        // A rebuild drops any selection, so getSelectedData returns null until setSelectedPosition
        // runs again.
        selectedPosition = -1;
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks the adapter for a fresh view for every item; no views are
            // reused here.
            View view = adapter.getView(i, null, this);
            view.setTag(R.id.tag_button_position, i);
            view.setTag(R.id.tag_button_data, adapter.getItem(i));
            view.setTag(R.id.tag_button_selected, false);
            view.setOnClickListener(clickListener);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every button gets padding as its top, left and right margin, but only the last also
            // gets it at the bottom. With three items, positions 0 and 1 have a bottom margin of 0
            // and position 2 has padding.
            params.setMargins(padding, padding, padding, (i == adapter.getCount() - 1 ? padding : 0));

            allButtons.add(view);
            container.addView(view, params);
        }
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag(R.id.tag_button_position);

            // Views without a position tag are ignored.
            if (position == null) {
                return;
            }

            setSelectedPosition(position);
        }
    };

    int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        // Reset first, so a position outside the list, such as -1, leaves nothing selected while
        // the adapter is still told every button is deselected.
        selectedPosition = -1;

        for (int i = 0; i < allButtons.size(); i++) {
            final View button = allButtons.get(i);
            if (adapter != null) {
                adapter.onViewSelected(button, i == position);
            }
            if (position == i) {
                selectedPosition = position;

                // center the selected button once layout has run
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int maxX = button.getRight();
                        int minX = button.getLeft();
                        int result = SnappyToggleButtonSelector.this.getWidth();
                        // This is the scroll offset that puts the button's centre at the middle of
                        // the viewport. A button spanning 300 to 500 in a 400-pixel-wide selector
                        // gives (500 + 300 - 400) / 2 = 200, so the visible range 200 to 600 is
                        // centred on 400.
                        int x2 = (maxX + minX - result) / 2;
                        SnappyToggleButtonSelector.this.smoothScrollTo(x2, 0);
                    }
                });
            }
        }
    }

    public T getSelectedData() {
        T selectedData = null;
        // The bounds check covers the -1 reset value and returns null in that case.
        if (selectedPosition >= 0 && selectedPosition < allButtons.size()) {
            selectedData = (T) allButtons.get(selectedPosition).getTag(R.id.tag_button_data);
        }

        return selectedData;
    }


    /**
     * Both change and invalidation trigger a full rebuild, which also clears the selection.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            reloadData();
        }

        @Override
        public void onInvalidated() {
            reloadData();
        }
    }
}
