package io.dalvimex.snappy.util;

import android.app.Activity;
import android.content.Context;

/**
 * Implemented by the screens that host a SnappyBlockingViewController: they supply the context
 * the overlays are built with and may take over the reaction to a connectivity change.
 */
public interface SnappyBlockingViewControllerDelegate {

    Context getDelegateContext();

    Activity getDelegateActivity();

    /**
     * @return true when the delegate handled the change itself, so no blocking view is shown or
     * hidden for it
     */
    boolean handleOnInternetStatusChange(boolean internetConnected);

    /**
     * @return true when the delegate handled the change itself
     */
    boolean handleOnBluetoothStatusChange();

    void onBlockingViewShown();

    void onBlockingViewHidden();
}
