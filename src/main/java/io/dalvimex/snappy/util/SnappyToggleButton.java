/*
 * A card-styled selectable button with a label, optional tag icons and an optional quantity
 * counter. A click passes a chain of guards, flips the selection through toggleSelected, then
 * informs the owning SnappyToggleGroup, and last the extra click listener. In multiple mode clicks
 * never toggle the card, and the quantity is read and set through the counter view instead.
 * Calling toggleSelected directly only recolours the card and sets the flag, so it reaches neither
 * the group nor the listener.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;

import java.util.List;

public class SnappyToggleButton<T> extends CardView {
    boolean selected = false;
    boolean multiple = false;
    /**
     * canSelect false blocks clicks that would select an unselected button. canDeselect false
     * blocks clicks that would deselect a selected one.
     */
    boolean canSelect = true;
    boolean canDeselect;
    boolean soldOut;
    View toggleButton;
    TextView textView;

    AddRemoveItemView multiplierView;

    LinearLayout tagView;

    View.OnClickListener clickListener;
    SnappyToggleGroup<T> group;

    T data; //store the optional data that the toggle button represents

    //colors
    int selectedColor;
    int unselectedColor;

    public SnappyToggleButton(@NonNull Context context, CharSequence title, List<String> tags, boolean multiple, boolean canDeselect, boolean soldOut) {
        super(context);

        this.multiple = multiple;
        this.canDeselect = canDeselect;
        this.soldOut = soldOut;
        //colors
        unselectedColor = ContextCompat.getColor(context, R.color.white);
        selectedColor = ContextCompat.getColor(context, R.color.new_primary_color);
        setCardBackgroundColor(unselectedColor);
        int padding = (int) context.getResources().getDimension(R.dimen.padding);
        setContentPadding(padding, padding, padding, padding);

        setRadius((int) context.getResources().getDimension(R.dimen.card_radius));
        setPreventCornerOverlap(false);

        //add controls
        LayoutInflater inflater = LayoutInflater.from(context);
        toggleButton = inflater.inflate(R.layout.snappy_toggle_button, (ViewGroup) findViewById(android.R.id.content), false);
        addView(toggleButton);

        textView = (TextView) toggleButton.findViewById(R.id.toggle_button_label);
        multiplierView = (AddRemoveItemView) toggleButton.findViewById(R.id.toggle_button_multiplier);
        tagView = (LinearLayout) toggleButton.findViewById(R.id.toggle_button_tags);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Sold-out buttons get a disabled label colour, and the counter is told as well.
        if (soldOut) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.disabled_color));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        }
        // The counter hides itself at zero and is shown only in multiple mode.
        multiplierView.setHideOnZero(true);
        multiplierView.setVisibility(multiple ? View.VISIBLE : View.GONE);
        multiplierView.setSoldOut(soldOut);
        if (!Utils.isEmpty(tags)) {
            for (String tag : tags) {
                ImageView tagImageView = UIUtils.getTagImageView(getContext(), tag);
                // Tags for which UIUtils returns no icon are skipped. Each icon is drawn at 16 dp
                // with a small end margin.
                if (tagImageView != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.width = UIUtils.getDpDimen(getContext(), 16);
                    params.height = UIUtils.getDpDimen(getContext(), 16);
                    params.setMarginEnd(getContext().getResources().getDimensionPixelSize(R.dimen.x_small_padding));
                    tagView.addView(tagImageView, params);
                }
            }
        }

        //swap selection
        setOnClickListener(v -> {
            // The guards run in order: sold out, then locked selection, then multiple mode, then
            // blocked selection. For example, a selected button with canDeselect false ignores the
            // click, while with canSelect false a selected button can still be deselected.
            if (soldOut) {
                return;
            }
            if (!canDeselect && selected) {
                return;
            }
            if (multiple) {
                return;
            }
            if (!canSelect && !selected) {
                return;
            }
            //toggle
            toggleSelected(!selected);
            // The group is told after the state has flipped, so onButtonSelected sees this button
            // already selected and can clear the others.
            if (group != null) {
                if (selected) {
                    group.onButtonSelected(this);
                } else {
                    group.onButtonDeselected(this);
                }
            }
            // The extra listener runs last, after the group has updated its selection.
            if (clickListener != null) {
                clickListener.onClick(SnappyToggleButton.this);
            }
        });

    }

    public void setSnappyClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setGroup(SnappyToggleGroup<T> group) {
        this.group = group;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void toggleSelected(boolean selected) {
        // Does nothing when the state already matches, so repeated calls do not recolour the card.
        if (this.selected != selected) {
            //we can set selection
            if (selected) {
                setCardBackgroundColor(selectedColor);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_contrast_color));
            } else {
                setCardBackgroundColor(unselectedColor);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            }
            this.selected = selected;
        }
    }

    /**
     * Reports this class's own flag rather than the View selected state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public int getMultiplierCount() {
        return multiplierView.getCount();
    }

    public void setMultiplierCount(int count) {
        multiplierView.setCount(count);
    }

    public void setMultiplierMinCount(int minCount) {
        multiplierView.setMinCount(minCount);
    }

    public void setMultiplierMaxCount(int maxCount, int globalMax) {
        // -1 means not set. Examples: maxCount 3 and globalMax 5 give 3; maxCount -1 and globalMax
        // 5 give 5; maxCount 4 and globalMax -1 give 4. When both are -1 the first branch passes
        // -1 through.
        if (maxCount == -1) {
            //if it's not set, set the global max
            multiplierView.setMaxCount(globalMax);
        } else if (globalMax == -1) {//if the global max is not set, check the group level max
            multiplierView.setMaxCount(maxCount);
        } else {
            //pick the smaller value between the global max and the group max
            multiplierView.setMaxCount(Math.min(maxCount, globalMax));
        }
    }

    public void setMultiplierListener(AddRemoveItemView.AddRemoveItemListener listener) {
        multiplierView.setAddRemoveListener(listener);
    }

}
