/*
 * Reserves room for the word once at construction by adding its line height to the bottom padding.
 * The measured width grows when the word is wider than the icon. The word is drawn centred in that
 * reserved strip after the icon. The word is read from the content description on each measure and
 * draw, so a new description takes effect at the next layout and draw.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

/**
 * An icon button whose art carries no word: it shows its content description as a word under the
 * icon, in android:textColor (the normal label colour when unset). It has no background of its own.
 */
public class LabeledImageButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int wordHeight;

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        // Index 0 is textColor, the only attribute requested.
        paint.setColor(a.getColor(0, ContextCompat.getColor(context, R.color.normal_label)));
        a.recycle();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // The line height from ascent to descent, rounded up; e.g. ascent -11.2 and descent 2.9
        // give 14.1, which becomes 15.
        wordHeight = (int) Math.ceil(paint.descent() - paint.ascent());
        // A later setPadding call replaces this bottom padding and drops the reserved strip.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + wordHeight);
    }

    private String word() {
        return getContentDescription() == null ? "" : getContentDescription().toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wordWidth = (int) Math.ceil(paint.measureText(word())) + getPaddingLeft() + getPaddingRight();
        // Takes the larger of the icon's measured width and the word width plus horizontal
        // padding, with the word width limited by the width spec.
        setMeasuredDimension(Math.max(getMeasuredWidth(), resolveSize(wordWidth, widthMeasureSpec)), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getHeight() minus the bottom padding is the top of the strip; adding wordHeight reaches
        // its bottom, and subtracting descent gives a baseline that keeps descenders inside the
        // strip.
        canvas.drawText(word(), getWidth() / 2f, getHeight() - getPaddingBottom() + wordHeight - paint.descent(), paint);
    }
}
