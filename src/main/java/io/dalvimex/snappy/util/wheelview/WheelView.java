/*
 * Draws a scrolling picker wheel and turns touch gestures into a scroll offset in pixels that the
 * selection follows. Drags change the offset directly. Flings and taps animate it through an
 * OverScroller, which the scrollStep runnable advances once per frame. When the scroller stops, a
 * finished fling is handed to snap, which animates to the nearest row boundary, and a finished
 * snap is handed to settle, which fixes selectedIndex and tells the listener. select cancels all
 * of this and jumps straight to a row. onDraw reads only offset and items, so any change to offset
 * must be followed by invalidate.
 */
package io.dalvimex.snappy.util.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the items are drawn in rows, the row in the middle is the selected one, and
 * dragging or flinging turns the wheel. With at least VISIBLE_ITEMS items the list loops (after the
 * last item comes the first again); with fewer it stops at both ends. When scrolling settles on an
 * item, the OnLoopScrollListener is told its index. setItems and setInitialPosition select without
 * telling the listener.
 */
public class WheelView extends View {

    public interface OnLoopScrollListener {
        void onLoopScrollFinish(WheelView wheel, int position);
    }

    private static final int VISIBLE_ITEMS = 5;
    private static final int SELECTED_COLOR = 0xFF313131;
    private static final int OTHER_COLOR = 0xFFAFAFAF;
    private static final int DIVIDER_COLOR = 0xFFDDDDDD;

    /**
     * Owned copy of the caller's list; setItems empties and refills it, so later changes to the
     * caller's list are not seen. Entries may be null; they are skipped when measuring and
     * drawing.
     */
    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Derived once from the 18sp text size and never changed, so row geometry is fixed for the
     * view's life: a 40px text size gives 88px rows.
     */
    private final int itemHeight;

    private OnLoopScrollListener onLoopScrollListener;
    private int initialPosition = 0;
    private int selectedIndex = 0;
    // Scroll position in pixels: offset / itemHeight is the item in the middle row.
    private int offset = 0;
    /**
     * Together with snapping, tells scrollStep and onTouchEvent which animation the scroller is
     * running; both false means it is idle or the finger is dragging.
     */
    private boolean flinging = false;
    private boolean snapping = false;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(DIVIDER_COLOR);
        dividerPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        // 2.2 times the text size leaves room above and below each line; the cast truncates, so
        // 39.6 becomes 39.
        itemHeight = (int) (textSize * 2.2f);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setOnLoopScrollListener(OnLoopScrollListener listener) {
        this.onLoopScrollListener = listener;
    }

    /**
     * The position setItems selects. Called after setItems, it selects the position right away.
     */
    public void setInitialPosition(int position) {
        // Kept even while the list is empty so that the next setItems applies it.
        this.initialPosition = position;
        if (!items.isEmpty()) {
            select(position);
        }
    }

    public void setItems(List<String> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Runs even for an empty or null list, which leaves selectedIndex and offset at 0.
        select(initialPosition);
        // The measured width depends on the widest item, so a new list needs a new layout.
        requestLayout();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Cancels any running fling or snap first, so a scrollStep frame that is still queued cannot
     * later overwrite the jump.
     */
    private void select(int position) {
        removeCallbacks(scrollStep);
        scroller.forceFinished(true);
        flinging = false;
        snapping = false;
        int count = items.size();
        // Out-of-range positions are clamped rather than rejected: 9 with 4 items selects 3, and
        // -2 selects 0.
        selectedIndex = count == 0 ? 0 : Math.max(0, Math.min(position, count - 1));
        offset = selectedIndex * itemHeight;
        invalidate();
    }

    private boolean isLooping() {
        return items.size() >= VISIBLE_ITEMS;
    }

    private int indexAt(int row) {
        int count = items.size();
        if (isLooping()) {
            // Adding count before the second modulo maps negative rows back into range: with 7
            // items, row -1 gives ((-1 % 7) + 7) % 7 = 6.
            return ((row % count) + count) % count;
        }
        // -1 marks a row before the first or after the last item; onDraw leaves it blank.
        return row >= 0 && row < count ? row : -1;
    }

    private int clampOffset(int value) {
        // In looping mode the offset may run without bound in either direction; settle folds it
        // back to selectedIndex * itemHeight.
        if (isLooping() || items.isEmpty()) {
            return value;
        }
        return Math.max(0, Math.min(value, (items.size() - 1) * itemHeight));
    }

    private void snap() {
        // Rounds to the closest row: with 40px rows, an offset of 130 gives 3.25, so row 3 and
        // target 120, and the snap scrolls back by 10px over 200ms.
        int row = Math.round(offset / (float) itemHeight);
        int target = clampOffset(row * itemHeight);
        // Already on a row boundary, so no animation is needed and the selection is fixed at once.
        if (target == offset) {
            settle();
            return;
        }
        snapping = true;
        scroller.startScroll(0, offset, 0, target - offset, 200);
        startScrolling();
    }

    private void settle() {
        snapping = false;
        flinging = false;
        if (items.isEmpty()) {
            return;
        }
        // In looping mode the row can lie past either end (for example 12 with 7 items); indexAt
        // wraps it to 5, and the offset is reset to that item's own row.
        int row = Math.round(offset / (float) itemHeight);
        selectedIndex = indexAt(row);
        offset = selectedIndex * itemHeight;
        invalidate();
        if (onLoopScrollListener != null) {
            onLoopScrollListener.onLoopScrollFinish(this, selectedIndex);
        }
    }

    // Advances the scroller one frame at a time; a finished fling snaps to the nearest item and a
    // finished snap settles on it.
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns true while the animation still has frames; the runnable
            // then posts itself again for the next frame.
            if (scroller.computeScrollOffset()) {
                offset = clampOffset(scroller.getCurrY());
                invalidate();
                postOnAnimation(this);
                return;
            }
            // A fling rarely ends exactly on a row boundary, so it is followed by a snap. A snap
            // ends on a boundary and is followed by settle. If onDown cleared both flags, the loop
            // simply stops.
            if (flinging) {
                flinging = false;
                snap();
            } else if (snapping) {
                settle();
            }
        }
    };

    private void startScrolling() {
        // Removing first keeps a single copy of the runnable queued; two copies would step the
        // scroller twice per frame.
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty() || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        if (parent != null) {
            // Without this, a scrolling parent could take over a vertical drag partway through and
            // the wheel would stop turning.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A plain drag that is released starts no animation, so the wheel would stay between rows;
        // this snaps it. The flags leave a fling or a tap animation started during the same event
        // running.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging && !snapping) {
            snap();
        }
        return handled || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops the wheel where it is, and returning true makes GestureDetector report
            // the rest of the gesture.
            scroller.forceFinished(true);
            flinging = false;
            snapping = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous y minus the new y, so moving the finger up increases the
            // offset and brings later items into the middle.
            offset = clampOffset(offset + (int) distanceY);
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Half the int range leaves headroom so the scroller's arithmetic cannot overflow.
            // Without looping, the bounds match clampOffset.
            int min = isLooping() ? Integer.MIN_VALUE / 2 : 0;
            int max = isLooping() ? Integer.MAX_VALUE / 2 : (items.size() - 1) * itemHeight;
            flinging = true;
            // The velocity is negated because a downward fling (positive velocity) should decrease
            // the offset, the same way a drag does.
            scroller.fling(0, offset, 0, (int) -velocityY, 0, 0, min, max);
            startScrolling();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on another row turns the wheel to it.
            int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
            // A tap on the middle row animates nothing; onTouchEvent's release branch snaps the
            // wheel instead.
            if (rows == 0) {
                return false;
            }
            // With 40px rows and a 200px view, a tap at y 185 gives round(85 / 40) = 2 rows, so
            // the target is 80px further on.
            int target = clampOffset(offset + rows * itemHeight);
            snapping = true;
            scroller.startScroll(0, offset, 0, target - offset, 250);
            startScrolling();
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widest = 0;
        for (String item : items) {
            if (item != null) {
                widest = Math.max(widest, (int) textPaint.measureText(item));
            }
        }
        // One extra row height is added as side margin around the widest label.
        int width = widest + itemHeight + getPaddingLeft() + getPaddingRight();
        // VISIBLE_ITEMS rows set the height, so the middle row lies at the vertical center.
        int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // These two lines frame the middle row, which is the selected one.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, dividerPaint);
        if (items.isEmpty()) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this shift moves the baseline down by enough to center the glyphs
        // on y.
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        // floorDiv rounds toward minus infinity, so a negative offset such as -10 with 40px rows
        // gives row -1 rather than 0.
        int base = Math.floorDiv(offset, itemHeight);
        int half = VISIBLE_ITEMS / 2 + 1;
        // From base - 3 to base + 4 draws eight rows: the five visible ones plus the partly shown
        // rows above and below.
        for (int row = base - half; row <= base + half + 1; row++) {
            int index = indexAt(row);
            if (index < 0 || items.get(index) == null) {
                continue;
            }
            float y = centerY + row * itemHeight - offset;
            float distance = Math.abs(y - centerY);
            boolean inMiddle = distance < itemHeight / 2f;
            textPaint.setColor(inMiddle ? SELECTED_COLOR : OTHER_COLOR);
            // Alpha falls linearly to 0 at 3.5 rows from the center: a row 2 rows away gets 1 - 2
            // / 3.5 = 0.43, which is alpha 109.
            float fade = Math.max(0f, 1f - distance / (itemHeight * (half + 0.5f)));
            // setColor also set the alpha to that of the color constant, so the alpha has to be
            // set afterwards.
            textPaint.setAlpha((int) (255 * (inMiddle ? 1f : fade)));
            canvas.drawText(items.get(index), centerX, y + baselineShift, textPaint);
        }
        textPaint.setColor(Color.BLACK);
    }
}
