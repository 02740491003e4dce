/*
 * Quantity stepper that shows a count with add and remove buttons, and can swap them for a single
 * add-text button when the count is zero. The view keeps the count and its limits but never
 * changes them on a click: each button only reports onAdd or onRemove to the listener, so the
 * count moves only through setCount. Each setter except setSoldOut and setAddRemoveListener
 * re-runs updateView, which derives which buttons are enabled and which group is visible from
 * minCount, maxCount, currentCount, hideOnZero and soldOut.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

public class AddRemoveItemView extends ConstraintLayout {

    /**
     * Picks which layout is inflated and how the add-text button is coloured; only REGULAR also
     * gets the border background.
     */
    enum Type {
        REGULAR,
        COLORED;
    }

    private int minCount = 0;
    /**
     * A value of zero or below removes the upper limit on the add button; see updateView for how
     * zero differs from a negative value.
     */
    private int maxCount = -1;
    /**
     * When true and the count is zero or less, the stepper group is hidden and the add-text button
     * is shown in its place.
     */
    private boolean hideOnZero = false;
    private int currentCount = 0;
    /**
     * Read by updateView only for the COLORED type, where it disables the add-text button.
     */
    private boolean soldOut = false;

    public interface AddRemoveItemListener {
        void onAdd(AddRemoveItemView view);
        void onRemove(AddRemoveItemView view);
    }

    private Button addBtn;
    private Button removeBtn;
    private Button addTextBtn;
    private TextView countLabel;
    private View multiAddContainer;

    private AddRemoveItemListener listener;
    private Type type = Type.REGULAR;

    public AddRemoveItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AddRemoveItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AddRemoveItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Sets type before init runs; init can only switch to COLORED, so this flag and the styled
     * attribute act as an OR.
     */
    public AddRemoveItemView(Context context, boolean coloredType) {
        super(context);
        if(coloredType) {
            type = Type.COLORED;
        }
        init(context, null, 0);
    }

    public void setAddRemoveListener(AddRemoveItemListener listener) {
        this.listener = listener;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;

        updateView();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;

        updateView();
    }

    public void setCount(int count) {
        this.currentCount = count;

        updateView();
    }

    public int getCount() {
        return currentCount;
    }

    public void setHideOnZero(boolean b) {
        this.hideOnZero = b;

        updateView();
    }

    /**
     * Changes only the text and colour of the add-text button; its enabled state is recomputed on
     * the next updateView call made by another setter.
     */
    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
        if(soldOut) {
            this.addTextBtn.setText(getContext().getString(R.string.sold_out));
            this.addTextBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_color));
        }
        else {
            this.addTextBtn.setText(getContext().getString(R.string.add));
            if(type == Type.COLORED) {
                this.addTextBtn.setTextColor(getContext().getResources().getColor(R.color.action_bar_foreground));
            }
            else {
                // REGULAR uses a colour state list so the text colour can follow the button's
                // pressed or enabled state.
                this.addTextBtn.setTextColor(getContext().getResources().getColorStateList(R.color.add_delete_button_text_selector));
            }
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AddRemoveItemView, defStyleAttr, 0);

        // First styleable attribute selects the colored variant
        boolean coloredType = a.getBoolean(0, false);
        // The typed array is returned as soon as the single flag is read, before any layout work.
        a.recycle();
        if(coloredType) {
            type = Type.COLORED;
        }

        if(type == Type.REGULAR) {
            inflate(context, R.layout.view_add_remove_item_view, this);
            this.setBackgroundResource(R.drawable.add_remove_border);
        }
        else {
            inflate(context, R.layout.view_add_remove_item_colored_view, this);
        }

        // Both layouts must define all four button and label ids and multi_add_container, because
        // the fields are used later without null checks.
        this.addBtn = (Button) findViewById(R.id.add_remove_item_add_button);
        this.countLabel = (TextView) findViewById(R.id.add_remove_item_count_label);
        this.removeBtn = (Button) findViewById(R.id.add_remove_item_remove_button);
        this.addTextBtn = (Button) findViewById(R.id.add_remove_item_add_text_button);
        
        this.multiAddContainer = findViewById(R.id.multi_add_container);

        // Both add buttons report onAdd, so the listener cannot tell which one was pressed; no
        // handler changes currentCount itself.
        this.addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onAdd(AddRemoveItemView.this);
                }
            }
        });

        this.addTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onAdd(AddRemoveItemView.this);
                }
            }
        });

        this.removeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onRemove(AddRemoveItemView.this);
                }
            }
        });
    }

    private void updateView() {
        this.countLabel.setText(Integer.toString(this.currentCount));

        // Remove is enabled only above the minimum: with minCount 0 it is disabled at count 0 and
        // enabled at count 1.
        this.removeBtn.setEnabled(this.currentCount > this.minCount);
        // With the default maxCount -1 add stays enabled at any count; with maxCount 3 it is
        // disabled once the count reaches 3.
        this.addBtn.setEnabled(this.maxCount <=0 || this.currentCount < this.maxCount);

        if(hideOnZero && currentCount <= 0) {
            // INVISIBLE rather than GONE keeps the stepper's space, so the layout does not shift
            // when swapping to the add-text button.
            this.multiAddContainer.setVisibility(INVISIBLE);
            this.addTextBtn.setVisibility(VISIBLE);
            if(soldOut && type == Type.COLORED) {
                this.addTextBtn.setEnabled(false);
            }
            else {
                // Here maxCount 0 disables adding outright, while a negative maxCount still allows
                // it.
                this.addTextBtn.setEnabled(this.maxCount != 0);
            }

        }
        else {
            this.multiAddContainer.setVisibility(VISIBLE);
            this.addTextBtn.setVisibility(INVISIBLE);
        }

    }
}
