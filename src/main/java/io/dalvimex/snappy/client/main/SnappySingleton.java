/*
 * Holds the app's process-wide client state: a cache of stores keyed by store id, the current
 * SnappyContext (store, user and order), the signed-in user and the push token. init restores the
 * store, user and order from preferences and then refreshes the store from the server, and save
 * writes them back. Store lookups go through storeMap, where a placeholder marks a fetch in
 * progress so that repeat requests for the same id get null and do not start a second fetch.
 * setStore and setUser may replace snappyContext with a new object, so callers should re-read it
 * through getSnappyContext.
 */
package io.dalvimex.snappy.client.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.login.LoginManager;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreLanguage;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SnappySingleton {

    /**
     * Created on the first getInstance call; save reads it directly, so save does nothing until
     * then.
     */
    private static SnappySingleton gInstance;

    /**
     * Values may be placeholders that getStoreFromStoreId puts here while a fetch for that id is
     * in progress.
     */
    private HashMap<String, StoreREST> storeMap = new HashMap<>();
    private SnappyContext snappyContext;
    private UserREST user = null;
    private String gcmToken;

    public StoreGroup whiteLabelGroup;
    public StoreCouponREST currentCoupon;
    /**
     * A new random UUID string for each instance, so it differs on every run of the process.
     */
    public String cache_key = UUID.randomUUID().toString();

    public static SnappySingleton getInstance() {
        if (gInstance == null) {
            gInstance = new SnappySingleton();
        }

        return gInstance;
    }

    private SnappySingleton() {
    }

    /**
     * Each preference read has its own try, so a failure in one still lets the others load.
     * Without a saved store, no context is built and only the user is restored.
     */
    public void init(final Context context) {
        OrderREST order = null;
        try {
            order = PreferenceUtils.getOrder(context);
            // A saved order with no order id is dropped once its save time is more than
            // 86400000 ms (24 hours) old; while younger than that, or with no save time, it is kept.
            if (order != null && TextUtils.isEmpty(order.getOrderId()) && order.clientSaveTime != null && (order.clientSaveTime.getTime() + 86400000L < System.currentTimeMillis())) {
                order = null; //don't save these orders if they are not payed yet
            }
        } catch (Exception e) {
            Log.e("SnappySingleton", "Error loading order from pref", e);
        }

        StoreREST store = null;
        try {
            store = PreferenceUtils.getStore(context);
        } catch (Exception e) {
            Log.e("SnappySingleton", "Error loading store from pref", e);
        }

        try {
            this.user = PreferenceUtils.getUser(context);
        } catch (Exception e) {
            Log.e("SnappySingleton", "Error loading user from pref", e);
        }

        if (store != null) {
            addStoreToMap(store);
            // Built from saved values before the network refresh, so getStore returns the cached
            // store at once.
            this.snappyContext = new SnappyContext(store, user, order, null);

            // The live store replaces the cached one when it arrives. Errors are ignored, so the
            // saved copy stays in use.
            SnappyRESTClient.getStore(context, true, store.getStoreId(), result -> {
                if (result != null) {
                    addStoreToMap(result);
                    snappyContext.setStore(result);
                }
            }, errResult -> {
            });
        }
    }

    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * Also copies the token onto the current order, if there is one. An order created later does
     * not get the token from here.
     */
    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
        if (getOrder() != null)
            getOrder().setDeviceToken(gcmToken);
    }

    /**
     * Example: the first call for id "42" stores a placeholder and starts a fetch. A second call
     * for "42" before the reply finds the placeholder and gets null at once. A successful reply
     * replaces the placeholder with the real store, while a null result or an error removes it so
     * that a later call fetches again.
     */
    public void getStoreFromStoreId(Context context, boolean isLive, String storeId, final AsyncTaskCallback<StoreREST> callback) {
        StoreREST storeCache = storeMap.get(storeId);

        if (storeCache != null) {
            if (storeCache.isPlaceHolder()) {
                callback.onCallback(null);
            } else {
                callback.onCallback(storeCache);
            }
        } else {
            // The placeholder goes in before the request, so calls made while it is pending take
            // the placeholder branch above.
            storeMap.put(storeId, StoreREST.createPlaceHolder(storeId));

            SnappyRESTClient.getStore(context, isLive, storeId, result -> {
                if (result != null) {
                    addStoreToMap(result);
                } else {
                    storeMap.remove(storeId);
                }

                callback.onCallback(result);
            }, errResult -> {
                //a store was requested but turned out to be null, either a store while visiting
                // through a menu call is invalid, or there is no store with the id passed
                //we already have a placeholder taking up space so the next call does not break
                //remove it
                storeMap.remove(storeId);
                callback.onCallback(null);
            });
        }
    }

    public boolean hasStoreInCache(String storeId) {
        return storeMap.containsKey(storeId);
    }

    public void addStoreToMap(StoreREST store) {
        // Keeps the context's store in step with the cache when a newer copy with the same id
        // arrives.
        if (snappyContext != null && store.getStoreId().equals(snappyContext.getStore().getStoreId())) {
            snappyContext.setStore(store);
        }

        storeMap.put(store.getStoreId(), store);
    }

    public void setStore(Context context, StoreREST store, AsyncTaskCallback<Boolean> callback) {
        // For the same store, only the expire time is cleared and true is reported; the order and
        // coupon are kept. A different store gets a new context, is persisted, and the coupon is
        // cleared. The callback is passed to the SnappyContext constructor there.
        if (snappyContext != null && Utils.isEqual(snappyContext.getStore(), store)) {
            snappyContext.clearExpireTime(context);
            if (callback != null) {
                callback.onCallback(true);
            }
            return;
        }

        this.snappyContext = new SnappyContext(context, store, user, gcmToken, null, callback);
        PreferenceUtils.setStore(context, store);
        currentCoupon = null;
    }

    public static SnappyContext getSnappyContext() {
        return getInstance().snappyContext;
    }

    public static UserREST getUser() {
        return getInstance().user;
    }

    public void setUser(Context context, UserREST user) {
        // For the same user, as judged by Utils.isEqual, only the object and the auth token are
        // refreshed, with no logout.
        if (Utils.isEqual(user, this.user)) {
            this.user = user;
            if (user != null) {
                PreferenceUtils.setAuthToken(context, user.getAccessToken());
            }
            return;
        }

        // The Facebook session of the previous user is ended before the new user is stored.
        if (this.user != null) {
            LoginManager.getInstance().logOut();
        }

        this.user = user;
        PreferenceUtils.setUser(context, user);
        if (user == null) {
            PreferenceUtils.setAuthToken(context, null);
        } else if (user.getAccessToken() != null && !user.getAccessToken().isEmpty()) {
            PreferenceUtils.setAuthToken(context, user.getAccessToken());
        }

        if (snappyContext != null) {
            // Rebuilds the context so it carries the new user while keeping the current store and
            // order.
            snappyContext = new SnappyContext(context, snappyContext.getStore(), user, gcmToken, snappyContext.getOrder(), null);
        }
    }

    public static StoreREST getStore() {
        if (getInstance().snappyContext != null) {
            return getInstance().snappyContext.getStore();
        }
        return null;
    }

    public static MenuReference getSharedMenu() {
        if (getInstance().snappyContext != null) {
            // Expects the context to hold a store; the null check covers only the context.
            return getInstance().snappyContext.getStore().getSharedMenu();
        }
        return null;
    }

    public static OrderREST getOrder() {
        if (getInstance().snappyContext != null) {
            return getInstance().snappyContext.getOrder();
        }
        return null;
    }

    /**
     * The saved per-store choice comes first. After that, only for the current store with a
     * non-empty language list, the device language is used if the store lists it, and the store
     * default otherwise. Example: device "fr" with store codes "en" and "FR" returns "fr", the
     * device's spelling.
     */
    public static String getLanguageCodeForStore(Context context, String storeId, boolean returnDefaultIfNotSet) {
        String languageCode = PreferenceUtils.getLanguageForStore(context, storeId);
        if (languageCode != null) {
            return languageCode;
        }

        //only use the default language to try to spot a match
        if (getStore() != null && storeId.equals(getStore().getStoreId())) {
            String defaultLanguage = Locale.getDefault().getLanguage();
            StoreREST currentStore = getStore();

            if (currentStore.getLanguages() != null && currentStore.getLanguages().length > 0) {
                StoreLanguage[] languages = currentStore.getLanguages();

                for (StoreLanguage language : languages) {
                    if (language.code != null && language.code.equalsIgnoreCase(defaultLanguage)) {
                        return defaultLanguage;
                    }
                }

                return currentStore.getDefaultLanguageCode(true);
            }


        }

        return null;
    }

    public static void setLanguageCodeForStore(Context ctx, String storeId, String languageCode) {
        PreferenceUtils.setLanguageForStore(ctx, storeId, languageCode);
    }

    /**
     * Stamps clientSaveTime so that init can drop an order with no order id after 24 hours. With
     * no context, the saved store and order are cleared.
     */
    public static void save(Context ctx) {
        if (gInstance != null) {
            if (gInstance.snappyContext != null) {
                PreferenceUtils.setStore(ctx, gInstance.snappyContext.getStore());
                if (gInstance.snappyContext.getOrder() != null) {
                    gInstance.snappyContext.getOrder().clientSaveTime = new Date();
                }
                PreferenceUtils.setOrder(ctx, gInstance.snappyContext.getOrder());
            } else {
                PreferenceUtils.setStore(ctx, null);
                PreferenceUtils.setOrder(ctx, null);
            }
            PreferenceUtils.setUser(ctx, gInstance.user);
        }
    }
}
