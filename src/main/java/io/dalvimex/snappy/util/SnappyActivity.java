/*
 * Base activity that hands each screen's root container to a SnappyBlockingViewController and
 * forwards loading calls to it. The layout must contain a ViewGroup with the id snappy_view_root.
 * Each setContentView overload finds that group and passes it to the controller, and throws when
 * the group is missing. The controller's receiver is registered in onResume and unregistered in
 * onPause and onDestroy; onPause also saves SnappySingleton. A tap outside a focused EditText
 * hides the soft keyboard.
 */
package io.dalvimex.snappy.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

public abstract class SnappyActivity extends AppCompatActivity implements
        SnappyBlockingViewControllerDelegate {
    /**
     * The no-argument constructor passes networkEnabled as true.
     */
    public SnappyActivity() {
        this(true);
    }

    public SnappyActivity(final boolean networkEnabled) {
        // The controller is created in the constructor, before onCreate, with this activity as its
        // delegate; both constructors pass false as its first argument.
        blockingViewController = new SnappyBlockingViewController(false, networkEnabled, this);
    }

    public View rootView;

    //is this activity not in foreground
    protected boolean isStopped = false;
    //is this activity not destroyed
    protected boolean isInitialized = false;

    private SnappyBlockingViewController blockingViewController;

    @Override
    public Activity getDelegateActivity() {
        return SnappyActivity.this;
    }

    @Override
    public Activity getDelegateContext() {
        return SnappyActivity.this;
    }

    /**
     * When true, dispatchTouchEvent hides the keyboard for a tap outside the focused EditText; a
     * subclass can set it to false to keep the keyboard open.
     */
    protected boolean dismissKeyboardOnTouchOutside = true;

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        rootView = findViewById(R.id.snappy_view_root);
        // Throws a RuntimeException when the id is missing or is not a ViewGroup, because the cast
        // and the controller's setRootView below need a ViewGroup.
        if (!(rootView instanceof ViewGroup))
            throw new RuntimeException(
                    "Activities inheriting SnappyActivity must be a view group with the id R.id.snappy_view_root");
        blockingViewController.setRootView((ViewGroup) rootView);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        // Looks inside the given view rather than the window, so the root must be part of the view
        // that is passed in.
        rootView = view.findViewById(R.id.snappy_view_root);
        if (!(rootView instanceof ViewGroup))
            throw new RuntimeException(
                    "Activities inheriting SnappyActivity must be a ViewGroup layout with the id R.id.snappy_view_root");
        blockingViewController.setRootView((ViewGroup) rootView);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        final View root = view.findViewById(R.id.snappy_view_root);
        if (!(root instanceof ViewGroup))
            throw new RuntimeException(
                    "Activities inheriting SnappyActivity must have a Relative layout with the id R.id.snappy_view_root");
        blockingViewController.setRootView((ViewGroup) root);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // isInitialized stays true from onCreate until onDestroy, and isStopped is true between
        // onPause and onResume.
        isInitialized = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        isStopped = false;
        super.onResume();
        // Registered after super.onResume and paired with the unregisterReceiver call in onPause.
        blockingViewController.registerReceiver();
    }

    @Override
    public void onPause() {
        // Saves the singleton state on every pause, before the receiver is removed and isStopped
        // is set.
        io.dalvimex.snappy.client.main.SnappySingleton.save(this);
        blockingViewController.unregisterReceiver();
        isStopped = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        isInitialized = false;
        isStopped = true;
        // Unregisters again here, so after a normal onPause followed by onDestroy the controller
        // receives unregisterReceiver twice.
        blockingViewController.unregisterReceiver();
        super.onDestroy();
    }

    public void showLoading() {
        blockingViewController.showLoading();
    }

    public void showPaymentLoading() {
        blockingViewController.showPaymentLoading();
    }

    public final boolean isBlockLoading() {
        return blockingViewController.isLoading();
    }

    public void hideLoading() {
        blockingViewController.hideLoading();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN is checked, so a gesture is judged by where it starts. The raw
        // coordinates are on-screen positions, matching getGlobalVisibleRect.
        if (event.getAction() == MotionEvent.ACTION_DOWN && dismissKeyboardOnTouchOutside) {
            final View view = getCurrentFocus();
            if (view instanceof EditText) {
                final Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // A touch inside the EditText's visible area keeps the keyboard open; a touch
                // outside hides it and clears focus.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }
            }
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(event);
    }

    /**
     * The default delegate callbacks do nothing and return false; subclasses override them to
     * react to status changes or to the blocking view being shown or hidden.
     */
    @Override
    public boolean handleOnInternetStatusChange(final boolean internetConnected) {
        return false;
    }

    @Override
    public boolean handleOnBluetoothStatusChange() {
        return false;
    }

    @Override
    public void onBlockingViewHidden() {

    }

    @Override
    public void onBlockingViewShown() {

    }
}
