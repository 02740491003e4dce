/*
 * Lays a full-screen blocking view over a root ViewGroup while a required resource is missing:
 * Bluetooth when a beacon is needed, or internet when internet is needed. It can also lay a
 * loading screen over the same root. The inner receiver, attached by registerReceiver, turns
 * connectivity and Bluetooth broadcasts into change events. Each event is first offered to the
 * delegate, and only if the delegate does not claim it does updateBlockingView re-check both
 * conditions and show or remove the overlay. setRootView must be called before anything is shown,
 * because both overlays are added to and removed from that root.
 */
package io.dalvimex.snappy.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dalvimex.snappy.R;

public class SnappyBlockingViewController {

    private View blockingView;
    private TextView blockingDescription;
    private ImageView blockingIcon;
    private BroadcastReceiver snappyBroadCastReceiver;
    private FrameLayout loading;
    private ViewGroup rootView;
    /**
     * Custom action that onReceive handles exactly like the system connectivity broadcast.
     */
    private static final String CONNECTIVITY_ACTION_LOLLIPOP = "io.snappy.CONNECTIVITY_LOLLIPOP";
    private SnappyBlockingViewControllerDelegate delegate;
    private boolean needsBeacon;
    private boolean needsInternet;

    public SnappyBlockingViewController(boolean needsBeacon, boolean needsInternet, SnappyBlockingViewControllerDelegate delegate) {
        this.needsBeacon = needsBeacon;
        this.needsInternet = needsInternet;
        this.delegate = delegate;
    }

    public void setRootView(ViewGroup rootView) {
        this.rootView = rootView;
    }


    /**
     * BroadCastReceiver that reacts to connectivity and Bluetooth state changes and refreshes the blocking view
     */
    class SnappyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("General", "Network connectivity change");
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                case CONNECTIVITY_ACTION_LOLLIPOP:
                    // A connectivity intent without extras is dropped, with no state check and no
                    // overlay update.
                    if (intent.getExtras() != null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // A network that is still connecting already counts as connected, so the
                        // internet overlay is removed before the link is fully up.
                        if (currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting()) {
                            Log.i("General", "Network " + currentNetworkInfo.getTypeName() + " connected");
                            onInternetConnectionChange(true);
                        } else {
                            Log.d("General", "There's no network connectivity");
                            onInternetConnectionChange(false);
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    onBluetoothStateChange();
                    break;
            }

        }

    }

    /**
     * The delegate returns true to claim the change. On false the overlay is refreshed, but
     * updateBlockingView queries internet availability itself rather than using this flag.
     */
    private void onInternetConnectionChange(boolean connected) {

        if (!delegate.handleOnInternetStatusChange(connected)) {
            updateBlockingView();
        }
    }

    private void onBluetoothStateChange() {
        if (!delegate.handleOnBluetoothStatusChange()) {
            updateBlockingView();
        }
    }

    /**
     * Bluetooth is checked first, so with both missing the Bluetooth message is shown. Once
     * Bluetooth is enabled, the next update switches to the internet message. The overlay is
     * removed only when neither check fails. Each call attaches a fresh click callback to the
     * icon.
     */
    private void updateBlockingView() {
        if (needsBeacon && !Utils.isBluetoothEnabled()) {
            ensureBlockingView();
            blockingDescription.setText(R.string.no_bluetooth_description);
            blockingIcon.setImageResource(R.drawable.bluetooth);
            UIUtils.setBounceClick(blockingIcon, new AsyncTaskCallback<Boolean>() {
                @Override
                public void onCallback(Boolean value) {
                    // Tapping the icon asks the system to turn Bluetooth on, using the delegate's
                    // context.
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    delegate.getDelegateContext().startActivity(bluetoothIntent);
                }
            });
        } else if(needsInternet && !Utils.isInternetAvailable(delegate.getDelegateContext())) {
            ensureBlockingView();
            blockingDescription.setText(R.string.no_internet_description);
            blockingIcon.setImageResource(R.drawable.wifi);
            UIUtils.setBounceClick(blockingIcon, new AsyncTaskCallback<Boolean>() {
                @Override
                public void onCallback(Boolean aBoolean) {
                    // Tapping the icon opens the Wi-Fi settings screen.
                    delegate.getDelegateContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        } else {
            removeBlockingView();
        }
    }

    /**
     * Does nothing while an overlay already exists, so the keyboard hiding and onBlockingViewShown
     * run once per show cycle rather than on every update.
     */
    private void ensureBlockingView() {
        if (blockingView == null) {
            LayoutInflater inflater = LayoutInflater.from(delegate.getDelegateContext());
            // Inflated without attaching so that it can be added below with explicit MATCH_PARENT
            // params.
            blockingView = inflater.inflate(R.layout.blocking_view, rootView, false);
            blockingIcon = blockingView.findViewById(R.id.blocking_image);
            blockingDescription = blockingView.findViewById(R.id.blocking_description);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.addView(blockingView, layoutParams);
            // Raised above its siblings so the overlay covers everything else in the root.
            rootView.bringChildToFront(blockingView);

            UIUtils.hideKeyboard(delegate.getDelegateActivity());
            delegate.onBlockingViewShown();
        }
    }

    /**
     * Clears all three view references so the next ensureBlockingView inflates a new overlay. The
     * delegate hears onBlockingViewHidden only when an overlay was actually showing.
     */
    private void removeBlockingView() {
        if (blockingView != null) {
            rootView.removeView(blockingView);
            blockingView = null;
            blockingIcon = null;
            blockingDescription = null;
            delegate.onBlockingViewHidden();
        }
    }


    /**
     * Registers a broadcast receiver that listens for connectivity changes (if internet is needed)
     * and Bluetooth state changes (if a beacon is needed)
     */
    void registerReceiver() {
        // Guards against registering twice. unregisterReceiver resets the field, so registration
        // can happen again after it.
        if (snappyBroadCastReceiver != null) {
            return;
        }
        snappyBroadCastReceiver = new SnappyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter subscribes only to the broadcasts that the constructor flags ask for.
        if(needsInternet) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        if (needsBeacon) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        delegate.getDelegateContext().registerReceiver(snappyBroadCastReceiver, filter);
    }

    /**
     * Any exception from unregistering is logged and swallowed. When that happens the field keeps
     * its value, because it is cleared only after the call succeeds.
     */
    void unregisterReceiver() {
        try {
            if (snappyBroadCastReceiver != null) {
                delegate.getDelegateContext().unregisterReceiver(snappyBroadCastReceiver);
                snappyBroadCastReceiver = null;
            }
        } catch (Exception e) {
            Log.e("General", "Error unregistering broadcast receiver", e);
        }

    }

    //region loading indicators
    public boolean isLoading() {
        // The loading field doubles as the flag. showLoading and showPaymentLoading share it, so
        // only one loading overlay exists at a time.
        return loading != null;
    }

    /**
     * Shows a loading screen, which stands above most of the layouts and effectively prevents user interaction
     * in the UI until the loading screen is removed
     */
    public void showLoading() {

        // Does nothing if any loading overlay, normal or payment, is already present.
        if (loading == null) {
            UIUtils.hideKeyboard(delegate.getDelegateActivity());
            loading = new FrameLayout(delegate.getDelegateContext());
            // These params are set on the container and used when it is added to the root.
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loading.setLayoutParams(rp);
            LayoutInflater inflater = LayoutInflater.from(delegate.getDelegateContext());
            inflater.inflate(R.layout.loading_view, loading);
            rootView.addView(loading);
            // Fades the overlay in over 200 ms.
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(200);
            loading.setAnimation(alpha);
            // Brought to the front so it also covers a blocking view already in the root.
            rootView.bringChildToFront(loading);
        }
    }

    /**
     * Hides the loading screen present in the UI, if there is one
     */
    public void hideLoading() {
        // Works for either loading overlay because both live in the same field.
        if (loading != null) {
            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(200);
            loading.setAnimation(alpha);
            rootView.removeView(loading);
            // Clearing the field makes isLoading false and lets a later show create a new overlay.
            loading = null;
        }
    }


    /**
     * Shows a payment loading screen, which stands above most of the layouts and effectively prevents user interaction
     * in the UI until the loading screen is removed
     */
    public void showPaymentLoading() {

        // Follows the same steps as showLoading but inflates the payment layout, and it is skipped
        // when any loading overlay already exists.
        if (loading == null) {
            UIUtils.hideKeyboard(delegate.getDelegateActivity());
            loading = new FrameLayout(delegate.getDelegateContext());
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loading.setLayoutParams(rp);
            LayoutInflater inflater = LayoutInflater.from(delegate.getDelegateContext());
            inflater.inflate(R.layout.loading_payment_view, loading);
            rootView.addView(loading);
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(200);
            loading.setAnimation(alpha);
            rootView.bringChildToFront(loading);
        }
    }

    //endregion

}
