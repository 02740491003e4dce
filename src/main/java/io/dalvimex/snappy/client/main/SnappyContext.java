package io.dalvimex.snappy.client.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;

/**
 * The store the user is at, who the user is, and the order in progress there. A context lapses
 * CONTEXT_EXPIRE_TIME_IN_SECONDS after it was made or last renewed; after that, switching to
 * another store needs no confirmation.
 */
public class SnappyContext {

    private StoreREST store;
    private final UserREST user;
    private final String gcmToken;
    private OrderREST order;
    private long expireTime;
    // Last known call-for-service state of this store: null until the server has been asked.
    private Boolean serviceRequested;

    /**
     * Restores a context without a server round trip, e.g. from the saved preferences. A null
     * order starts a new, empty one.
     */
    public SnappyContext(StoreREST store, UserREST user, OrderREST order, String gcmToken) {
        this.store = store;
        this.user = user;
        this.gcmToken = gcmToken;
        this.order = order != null ? order : newOrder();
        restartExpireTime();
    }

    /**
     * Makes the context for a store. A given order is kept and moves to the given user while it is
     * not submitted. With no order, an empty one is in place at once, and the user's unpaid order at
     * the store (or, for a guest, the order last submitted there from this device) is fetched to
     * replace it. The callback gets true when the order is settled, whether or not a fetch
     * succeeded.
     */
    public SnappyContext(Context context, StoreREST store, UserREST user, String gcmToken, OrderREST order,
                         final AsyncTaskCallback<Boolean> callback) {
        this.store = store;
        this.user = user;
        this.gcmToken = gcmToken;
        restartExpireTime();

        if (order != null) {
            this.order = order;
            if (TextUtils.isEmpty(order.getOrderId())) {
                order.setCustomerId(user == null ? null : user.getId());
            }
            notifyLoaded(callback);
            return;
        }

        this.order = newOrder();
        String storeId = store.getStoreId();
        if (user != null) {
            SnappyRESTClient.getUserOrder(context, storeId, user, result -> {
                useFetchedOrder(result);
                notifyLoaded(callback);
            }, error -> notifyLoaded(callback));
            return;
        }

        String guestOrderId = PreferenceUtils.getOrderId(context, storeId);
        if (TextUtils.isEmpty(guestOrderId)) {
            notifyLoaded(callback);
            return;
        }
        SnappyRESTClient.getUserOrderById(context, guestOrderId, new SnappyRequestCallback<OrderREST>() {
            @Override
            public void onSuccess(OrderREST result, Header[] headers, int statusCode) {
                if (result != null && OrderREST.ORDER_STATUS_UNPAID.equals(result.getOrderStatus())) {
                    useFetchedOrder(result);
                } else {
                    // The order was paid or closed meanwhile, so there is nothing to resume.
                    PreferenceUtils.setOrderId(context, storeId, null);
                }
                notifyLoaded(callback);
            }

            @Override
            public void onError(ErrorREST error) {
                notifyLoaded(callback);
            }
        });
    }

    private OrderREST newOrder() {
        return new OrderREST(store.getStoreId(), user == null ? null : user.getId(), gcmToken);
    }

    private void useFetchedOrder(OrderREST fetched) {
        if (fetched == null) {
            return;
        }
        fetched.setDeviceToken(gcmToken);
        // Items can still be added to an order whose sub-orders are all submitted.
        fetched.ensureActiveSubOrder(null, false);
        this.order = fetched;
    }

    /**
     * Posted, never run inside the constructor: SnappySingleton.setStore assigns the new context
     * only when the constructor returns, and callers read SnappySingleton.getOrder() in the callback.
     */
    private static void notifyLoaded(AsyncTaskCallback<Boolean> callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCallback(true));
        }
    }

    public StoreREST getStore() {
        return store;
    }

    public void setStore(StoreREST store) {
        this.store = store;
    }

    public OrderREST getOrder() {
        return order;
    }

    /**
     * Renews the context when the user chooses its store again.
     */
    public void clearExpireTime(Context context) {
        restartExpireTime();
    }

    private void restartExpireTime() {
        expireTime = System.currentTimeMillis() + AppConstants.CONTEXT_EXPIRE_TIME_IN_SECONDS * 1000L;
    }

    /**
     * True when leaving this store loses nothing: the order holds no items, or the context has
     * lapsed.
     */
    public boolean canSwitch() {
        return order == null || order.getItemCount() == 0 || System.currentTimeMillis() > expireTime;
    }

    /**
     * Tells whether a call for service is open at this store. The last known state is reused
     * unless forceReload is set or nothing is known yet. On an error the callback gets the last
     * known state, which may be null.
     */
    public void checkServiceStatus(Activity activity, boolean forceReload, final AsyncTaskCallback<Boolean> callback) {
        if (!forceReload && serviceRequested != null) {
            callback.onCallback(serviceRequested);
            return;
        }

        SnappyRESTClient.hasCalledForService(activity, result -> {
            serviceRequested = Boolean.TRUE.equals(result);
            callback.onCallback(serviceRequested);
        }, error -> callback.onCallback(serviceRequested));
    }

    public void callForService(Activity activity, String tableNo, final AsyncTaskCallback<Boolean> callback,
                               final AsyncTaskCallback<ErrorREST> errorCallback) {
        SnappyRESTClient.callForService(activity, tableNo, result -> {
            serviceRequested = Boolean.TRUE;
            callback.onCallback(true);
        }, errorCallback);
    }

    public void cancelService(Activity activity, final AsyncTaskCallback<Boolean> callback,
                              final AsyncTaskCallback<ErrorREST> errorCallback) {
        SnappyRESTClient.cancelCalledForService(activity, new SnappyRequestCallback<String>() {
            @Override
            public void onSuccess(String result, Header[] headers, int statusCode) {
                serviceRequested = Boolean.FALSE;
                callback.onCallback(true);
            }

            @Override
            public void onError(ErrorREST error) {
                errorCallback.onCallback(error);
            }
        });
    }
}
