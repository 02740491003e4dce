package io.dalvimex.snappy.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

/**
 * Flies a snapshot of a menu item row into the shopping cart icon, over the activity's window.
 * The listener's onAnimationEnd always runs once, also when a view is missing or not laid out yet
 * (the item is added to the order there).
 */
public class ToShoppingCartAnimation {

    static final long DURATION = 500;

    private Activity activity;
    private View targetView;
    private View destView;
    private Animator.AnimatorListener listener;

    public ToShoppingCartAnimation attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ToShoppingCartAnimation setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public ToShoppingCartAnimation setDestView(View destView) {
        this.destView = destView;
        return this;
    }

    public ToShoppingCartAnimation setAnimationListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public void startAnimation() {
        fly(activity, targetView, targetView, destView, true, listener);
    }

    /**
     * Moves a snapshot of snapshotView from the bounds of fromView to the bounds of toView. With
     * shrink the snapshot ends small (into the cart), otherwise it starts small (out of the cart).
     */
    static void fly(Activity activity, View snapshotView, View fromView, View toView, boolean shrink,
                    Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        if (listener != null) {
            animator.addListener(listener);
        }

        if (activity == null || snapshotView == null || fromView == null || toView == null
                || snapshotView.getWidth() == 0 || snapshotView.getHeight() == 0
                || !(activity.getWindow().getDecorView() instanceof ViewGroup)) {
            // Nothing to show: the listener still gets its start and end.
            animator.setDuration(0);
            animator.start();
            return;
        }

        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(snapshotView.getWidth(), snapshotView.getHeight(), Bitmap.Config.ARGB_8888);
        snapshotView.draw(new Canvas(bitmap));
        final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);

        final Rect start = boundsInWindow(fromView);
        final Rect end = boundsInWindow(toView);
        if (shrink) {
            shrinkToCenter(end, snapshotView);
        } else {
            shrinkToCenter(start, snapshotView);
        }

        drawable.setBounds(start);
        decor.getOverlay().add(drawable);

        final Rect current = new Rect();
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            current.set(
                    (int) (start.left + (end.left - start.left) * f),
                    (int) (start.top + (end.top - start.top) * f),
                    (int) (start.right + (end.right - start.right) * f),
                    (int) (start.bottom + (end.bottom - start.bottom) * f));
            drawable.setBounds(current);
            drawable.setAlpha((int) (255 * (1f - 0.5f * f)));
            decor.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decor.getOverlay().remove(drawable);
            }
        });
        animator.start();
    }

    private static Rect boundsInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Replaces rect by a tenth-size copy of the snapshot centred on rect.
     */
    private static void shrinkToCenter(Rect rect, View snapshotView) {
        int halfWidth = Math.max(1, snapshotView.getWidth() / 20);
        int halfHeight = Math.max(1, snapshotView.getHeight() / 20);
        int centerX = rect.centerX();
        int centerY = rect.centerY();
        rect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }
}
