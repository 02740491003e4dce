// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which the registry can't serve.
// A FrameLayout whose last child is the surface; addDrag names a child (the drawer) that the surface uncovers
// when it slides away from that edge: DragEdge.Left uncovers a drawer at the left as the surface moves right.
// LayDown keeps the drawer fixed under the surface, PullOut pulls it in with the surface. It opens and closes
// by open(edge)/close() (animated) or by dragging the surface, and keeps ordinary clicks on itself and on
// its children.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Top, Right, Bottom
    }

    public enum ShowMode {
        LayDown, PullOut
    }

    public enum Status {
        Middle, Open, Close
    }

    private static final int ANIMATION_DURATION = 200;

    private final Map<DragEdge, View> drags = new EnumMap<>(DragEdge.class);
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge = DragEdge.Right;
    private boolean swipeEnabled = true;
    private boolean rightSwipeEnabled = true;

    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    /**
     * The attrs go to FrameLayout only; unlike the library, drag edges and show mode are not read
     * from XML, so the field defaults hold until code changes them.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /**
     * Unlike the library, which adds the child to this layout, the stub only records it; the
     * drawer must already be a child here, since onLayout skips any drawer that is not.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        if (child == null) {
            return;
        }
        drags.put(dragEdge, child);
        if (drags.size() == 1 || getOffset() == 0) {
            currentEdge = dragEdge;
        }
        if (getOffset() == 0) {
            child.setVisibility(INVISIBLE);
        }
        requestLayout();
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null) {
            return Status.Close;
        }
        float offset = getOffset();
        if (offset == 0) {
            return Status.Close;
        }
        return offset == getOpenOffset(currentEdge) ? Status.Open : Status.Middle;
    }

    public void open(DragEdge edge) {
        if (getSurfaceView() == null || drags.get(edge) == null) {
            return;
        }
        if (edge != currentEdge && getOffset() != 0) {
            setOffset(0);
        }
        currentEdge = edge;
        animateTo(getOpenOffset(edge));
    }

    public void close() {
        if (getSurfaceView() == null) {
            return;
        }
        animateTo(0);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private static boolean isHorizontal(DragEdge edge) {
        return edge == DragEdge.Left || edge == DragEdge.Right;
    }

    // Signed distance the surface moves to open from the edge: away from it (Left and Top positive).
    private float getOpenOffset(DragEdge edge) {
        View drawer = drags.get(edge);
        if (drawer == null) {
            return 0;
        }
        float size = isHorizontal(edge) ? drawer.getWidth() : drawer.getHeight();
        return edge == DragEdge.Left || edge == DragEdge.Top ? size : -size;
    }

    private float getOffset() {
        View surface = getSurfaceView();
        if (surface == null) {
            return 0;
        }
        return isHorizontal(currentEdge) ? surface.getTranslationX() : surface.getTranslationY();
    }

    /**
     * Surface and drawer move by translation, not by changing their layout positions as in the
     * library, so the surface's getLeft() and getTop() stay put while it is open.
     */
    private void setOffset(float offset) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        applyOffset(surface, offset);
        View drawer = drags.get(currentEdge);
        if (drawer != null) {
            drawer.animate().cancel();
            applyOffset(drawer, showMode == ShowMode.PullOut ? offset : 0);
            drawer.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
        }
    }

    private void applyOffset(View view, float offset) {
        if (isHorizontal(currentEdge)) {
            view.setTranslationX(offset);
        } else {
            view.setTranslationY(offset);
        }
    }

    private void animateTo(float target) {
        View surface = getSurfaceView();
        View drawer = drags.get(currentEdge);
        if (drawer != null) {
            drawer.setVisibility(VISIBLE);
            if (showMode == ShowMode.PullOut) {
                animateView(drawer, target, null);
            }
        }
        animateView(surface, target, () -> {
            if (target == 0 && drawer != null) {
                drawer.setVisibility(INVISIBLE);
            }
        });
    }

    private void animateView(View view, float target, Runnable endAction) {
        if (isHorizontal(currentEdge)) {
            view.animate().translationX(target).setDuration(ANIMATION_DURATION).withEndAction(endAction);
        } else {
            view.animate().translationY(target).setDuration(ANIMATION_DURATION).withEndAction(endAction);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Each drawer sits at its edge: under the surface (LayDown) or just outside it (PullOut).
        for (Map.Entry<DragEdge, View> entry : drags.entrySet()) {
            View drawer = entry.getValue();
            if (drawer.getParent() != this) {
                continue;
            }
            int w = drawer.getMeasuredWidth();
            int h = drawer.getMeasuredHeight();
            boolean pullOut = showMode == ShowMode.PullOut;
            switch (entry.getKey()) {
                case Left:
                    drawer.layout(pullOut ? -w : 0, 0, pullOut ? 0 : w, h);
                    break;
                case Right:
                    drawer.layout(pullOut ? width : width - w, 0, pullOut ? width + w : width, h);
                    break;
                case Top:
                    drawer.layout(0, pullOut ? -h : 0, w, pullOut ? 0 : h);
                    break;
                case Bottom:
                    drawer.layout(0, pullOut ? height : height - h, w, pullOut ? height + h : height);
                    break;
            }
        }
    }

    private boolean isEdgeEnabled(DragEdge edge) {
        return drags.get(edge) != null && (edge != DragEdge.Right || rightSwipeEnabled);
    }

    // Starts a drag once the finger has moved past the slop in a direction that opens a drawer
    // (or closes the open one).
    private boolean startDragIfNeeded(MotionEvent event) {
        if (!swipeEnabled || drags.isEmpty() || getSurfaceView() == null) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        float distance = horizontal ? dx : dy;
        if (Math.abs(distance) < touchSlop) {
            return false;
        }
        if (getOffset() != 0) {
            if (isHorizontal(currentEdge) != horizontal) {
                return false;
            }
        } else {
            DragEdge edge;
            if (horizontal) {
                edge = distance > 0 ? DragEdge.Left : DragEdge.Right;
            } else {
                edge = distance > 0 ? DragEdge.Top : DragEdge.Bottom;
            }
            if (!isEdgeEnabled(edge)) {
                return false;
            }
            currentEdge = edge;
        }
        dragging = true;
        startOffset = getOffset();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfNeeded(event);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            super.onTouchEvent(event);
            return true;
        }
        if (!dragging && action == MotionEvent.ACTION_MOVE && startDragIfNeeded(event)) {
            // The gesture is a swipe now, not a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        float open = getOpenOffset(currentEdge);
        float moved = isHorizontal(currentEdge) ? event.getX() - downX : event.getY() - downY;
        float offset = Math.max(Math.min(startOffset + moved, Math.max(0, open)), Math.min(0, open));
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                setOffset(offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Settles by distance alone, opening past half the drawer's size; the library also
                // weighs fling velocity.
                animateTo(Math.abs(offset) > Math.abs(open) / 2 ? open : 0);
                break;
            default:
                break;
        }
        return true;
    }
}
