/*
 * A card-styled button with an icon and a title whose colours work in two modes. In toggle mode,
 * setToggled switches through updateColor between white text on a coloured card and coloured text
 * on a white card. Otherwise, a touch listener tints the text and icon with the highlight colour
 * while a finger is down inside the button, and restores the normal colour on release. init reads
 * colours, icon, title and toggle mode from XML attributes. setButtonEnabled swaps the active
 * colour for a light gray.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

public class StoreActionButton extends CardView {

    TextView titleView;
    ImageView iconView;
    int normalColor;
    int highlightColor;
    /**
     * Overwritten in init by the styleable attribute, which defaults to false there.
     */
    boolean toggleable = true;
    /**
     * Changed only through setToggled, which ignores calls while toggleable is false.
     */
    boolean toggled = false;

    /**
     * Kept apart from the View's enabled state so that setButtonEnabled can skip calls that change
     * nothing; false also turns off the press highlight.
     */
    private boolean buttonEnabled = true;

    public StoreActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public StoreActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StoreActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout is inflated into this card and supplies the title and icon views found below.
        inflate(getContext(), R.layout.view_store_action_button, this);
        setRadius(getResources().getDimension(R.dimen.card_radius));
        setCardElevation(getResources().getDimension(R.dimen.card_elevation));
        setUseCompatPadding(true);
        setClickable(true);

        titleView = (TextView) findViewById(R.id.button_title);
        iconView = (ImageView) findViewById(R.id.button_icon);

        normalColor = Color.BLACK;
        highlightColor = Color.LTGRAY;

        // With null attrs, as from the one-argument constructor, any value not found falls back to
        // the default passed to its getter below.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StoreActionButton,
                0, 0);

        try {
            // Values are read by position in the StoreActionButton styleable: index 1 is the
            // normal colour, 0 the highlight colour, 3 the icon, 2 the title and 4 the toggleable
            // flag.
            normalColor = a.getColor(1, Color.BLACK);
            highlightColor = a.getColor(0, Color.LTGRAY);
            Drawable icon = a.getDrawable(3);
            iconView.setImageDrawable(icon);

            String title = a.getString(2);
            titleView.setText(title);
            toggleable = a.getBoolean(4, false);
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press feedback runs only for plain, enabled buttons; toggle-mode buttons show
                // their state through updateColor instead.
                if (!toggleable && buttonEnabled) {
                    Rect rect = new Rect();
                    v.getHitRect(rect);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The hit rect is in the parent's coordinates while event coordinates
                            // are relative to this view, so the view's left and top are added
                            // before the test.
                            if (rect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                                titleView.setTextColor(highlightColor);
                                iconView.setColorFilter(highlightColor);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Dragging out of the button restores the normal colour and dragging
                            // back in highlights it again.
                            if (rect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                                titleView.setTextColor(highlightColor);
                                iconView.setColorFilter(highlightColor);
                            } else {
                                titleView.setTextColor(normalColor);
                                iconView.setColorFilter(normalColor);
                            }
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        default:
                            titleView.setTextColor(normalColor);
                            iconView.setColorFilter(normalColor);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });

        // Applies the initial colours from the values just read.
        updateColor();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        // A toggled button in toggle mode keeps its current colours until updateColor runs again.
        if (toggleable && toggled) {
            // do nothing
        } else {
            titleView.setTextColor(normalColor);
            iconView.setColorFilter(normalColor);
            setCardBackgroundColor(Color.WHITE);
        }
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        // Only a toggled button in toggle mode shows the new colour at once, as its card
        // background.
        if (toggleable && toggled) {
            titleView.setTextColor(Color.WHITE);
            iconView.setColorFilter(Color.WHITE);
            setCardBackgroundColor(color);
        } else {
            // do nothing
        }
    }

    public void setButtonEnabled(boolean enable) {
        // Repeated calls with the current state do nothing.
        if (enable != buttonEnabled) {
            buttonEnabled = enable;
            setEnabled(enable);
            updateColor();
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIcon(int drawableId) {
        iconView.setImageResource(drawableId);
    }

    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    public void setToggleable(boolean toggleable) {
        this.toggleable = toggleable;
    }

    public void setToggled(boolean toggled) {
        // Ignored for plain buttons, so setToggleable(true) must be called first.
        if (!toggleable) {
            return;
        }

        this.toggled = toggled;
        updateColor();
    }

    public void updateColor() {
        // Toggled: white title and icon on a card of normalColor, or light gray when disabled.
        // Otherwise: title and icon in normalColor, or light gray when disabled, on a white card.
        if (toggled) {
            titleView.setTextColor(Color.WHITE);
            iconView.setColorFilter(Color.WHITE);
            setCardBackgroundColor(buttonEnabled ? normalColor : ContextCompat.getColor(StoreActionButton.this.getContext(), R.color.SnappyDefaultThemeLightGray));
        } else {
            titleView.setTextColor(buttonEnabled ? normalColor : ContextCompat.getColor(StoreActionButton.this.getContext(), R.color.SnappyDefaultThemeLightGray));
            iconView.setColorFilter(buttonEnabled ? normalColor : ContextCompat.getColor(StoreActionButton.this.getContext(), R.color.SnappyDefaultThemeLightGray));
            setCardBackgroundColor(Color.WHITE);
        }
    }

    public void setTitleAlignmentCenter(boolean alignCenter) {
        // setTextAlignment exists only from API 17; older releases fall back to gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setTextAlignment(alignCenter ? TextView.TEXT_ALIGNMENT_CENTER : TextView.TEXT_ALIGNMENT_VIEW_START);
        } else {
            titleView.setGravity(alignCenter ? Gravity.CENTER : Gravity.LEFT);
        }
    }
}
