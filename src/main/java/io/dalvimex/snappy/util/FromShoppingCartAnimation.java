package io.dalvimex.snappy.util;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;

/**
 * The reverse of ToShoppingCartAnimation: a snapshot of a menu item row comes out of the shopping
 * cart icon back onto its row. The listener's onAnimationEnd always runs once (the item is removed
 * from the order there).
 */
public class FromShoppingCartAnimation {

    private Activity activity;
    private View targetView;
    private View originView;
    private Animator.AnimatorListener listener;

    public FromShoppingCartAnimation attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public FromShoppingCartAnimation setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public FromShoppingCartAnimation setOriginView(View originView) {
        this.originView = originView;
        return this;
    }

    public FromShoppingCartAnimation setAnimationListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public void startAnimation() {
        ToShoppingCartAnimation.fly(activity, targetView, originView, targetView, false, listener);
    }
}
