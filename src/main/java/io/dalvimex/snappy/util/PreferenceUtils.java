/*
 * Persists app state in one private SharedPreferences file: plain strings, an int, search
 * histories and Gson-serialized objects. Most public getters and setters delegate to the private
 * getPref, setPref, getIntPref, setIntPref and getObjectPref helpers. Every method opens the same
 * file by name, so all keys share one namespace. Writes go through Editor.apply. Setters that go
 * through the helpers clear a key instead of storing null, an empty string or zero, so the
 * matching getter then returns null or 0. Some keys are built per store by appending a store id to
 * a prefix.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceUtils {
    /**
     * Delivery form state, stored as one JSON value under DELIVERY_INFO; the two maps are created
     * with the instance so callers can put into them without a null check.
     */
    public static class DeliveryInfo {
        public String address1;
        public String address2;
        public String city;
        public String province;
        public String postalCode;

        public Map<String, String> deliverySelectionMap = new HashMap<>();

        public Map<String, String> deliveryNotes = new HashMap<>();
    }

    /**
     * Search address entry that is identified by its place id when it has one and by its display
     * name otherwise; List.remove relies on this equality to drop duplicates from the address
     * history.
     */
    public static class AddressInfo {
        public final String placeId;
        public final String name;

        public AddressInfo(final String name, final String placeId) {
            this.name = name;
            this.placeId = placeId;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof AddressInfo)) return false;
            // The branch depends only on this object's placeId. For example, an entry with placeId
            // "p1" and name "Main" equals one with placeId "p1" and name "Other", because names
            // are compared only when this placeId is null.
            if (placeId != null)
                return placeId.equals(((AddressInfo) obj).placeId);
            else
                return name.equals(((AddressInfo) obj).name);
        }

        @Override
        public String toString() {
            // Returns the display name alone, so anything that shows the entry through toString
            // shows just its name.
            return name;
        }
    }

    /**
     * Name of the single preferences file that every method here opens in private mode.
     */
    private static final String SNAPPY_SHARED_PREFERENCE = "SNAPPY_CP_SHARED_PREFERENCE";

    private static final String SHARED_PREFERENCE_AUTH_TOKEN = "SnappyAuthToken";

    private static final String NAME = "NAME";
    private static final String PARTY_SIZE = "PARTY_SIZE";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String REFER_CODE = "REFER_CODE";

    private static final String STORE_SEARCH_HISTORY = "STORE_SEARCH_HISTORY";
    private static final String STORE_ID = "STORE_ID";
    private static final String SHARE_STORE_ID = "SHARE_STORE_ID";
    private static final String SHARE_LINEUP = "SHARE_LINEUP";
    private static final String SHARE_MENU_GROUP = "SHARE_MENU_GROUP";
    private static final String SHARE_MENU_ITEM = "SHARE_MENU_ITEM";
    private static final String LOGIN_MOBILE = "LOGIN_MOBILE";
    private static final String ORDER = "Order";
    private static final String SHARE_DEEP_LINK = "SHARE_DEEP_LINK";
    private static final String DELIVERY_INFO = "DELIVERY_INFO";
    private static final String MENU_SEARCH_HISTORY = "MENU_SEARCH_HISTORY";
    private static final String SEARCH_ADDRESS_HISTORY = "SEARCH_ADDRESS_HISTORY";
    private static final String SAVED_SEARCH_ADDRESS = "SAVED_SEARCH_ADDRESS";

    /**
     * Prefix joined with a store id, so one language is kept per store, for example "LANGUAGE_42"
     * for store id "42".
     */
    private static final String LANGUAGE_KEY = "LANGUAGE_";
    private static final String USER = "USER";
    //dynamic
    private static final String ORDER_ID = "OrderId_";

    private static final String LINE_UP_PREFIX = "LINE_UP_";
    private static final String STORE = "Store";

    /**
     * Splits the comma-joined string back into a list, in the order updateMenuSearchHistory stored
     * it with the newest first. A missing key returns the immutable Collections.emptyList, and
     * otherwise a new ArrayList is returned.
     */
    public static List<String> getMenuSearchHistory(final Context context) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(MENU_SEARCH_HISTORY, null);
        if (temp != null) {
            final ArrayList<String> result = new ArrayList<>();
            Collections.addAll(result, temp.split(","));
            return result;
        } else
            return Collections.emptyList();
    }

    /**
     * Moves one term to the front or removes it. Any earlier copy is dropped first, so a term
     * appears once. For example, stored "pizza,sushi" with search "sushi" and add true becomes
     * "sushi,pizza", and with add false it becomes "pizza".
     */
    public static void updateMenuSearchHistory(final Context context, final String search, final boolean add) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(MENU_SEARCH_HISTORY, null);

        final List<String> items = new ArrayList<>();
        if (temp != null) {
            Collections.addAll(items, temp.split(","));
            // remove that a previous occurrence if found
            items.remove(search);
        }

        if (add)
            items.add(0, search); // add to front of the list

        final SharedPreferences.Editor editor = shared.edit();
        // When every entry is removed, the key is deleted, so a later read gives an empty list.
        if (items.isEmpty())
            editor.remove(MENU_SEARCH_HISTORY);
        else
            editor.putString(MENU_SEARCH_HISTORY, TextUtils.join(",", items));
        editor.apply();
    }

    public static List<String> getStoreSearchHistory(final Context context) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(STORE_SEARCH_HISTORY, null);
        if (temp != null) {
            final ArrayList<String> result = new ArrayList<>();
            Collections.addAll(result, temp.split(","));
            return result;
        } else
            return Collections.emptyList();
    }

    /**
     * Same move-to-front update as the menu history, applied to the store history key; when the
     * list becomes empty the key is deleted, so getStoreSearchHistory returns an empty list.
     */
    public static void updateStoreSearchHistory(final Context context, final String search, final boolean add) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(STORE_SEARCH_HISTORY, null);

        final List<String> items = new ArrayList<>();
        if (temp != null) {
            Collections.addAll(items, temp.split(","));
            // remove that a previous occurrence if found
            items.remove(search);
        }

        if (add)
            items.add(0, search); // add to front of the list

        final SharedPreferences.Editor editor = shared.edit();
        if (items.isEmpty())
            editor.remove(STORE_SEARCH_HISTORY);
        else
            editor.putString(STORE_SEARCH_HISTORY, TextUtils.join(",", items));
        editor.apply();
    }

    /**
     * Address history is a JSON array of AddressInfo, not a comma list. Missing, empty or
     * unparseable text all yield an empty list.
     */
    public static List<AddressInfo> getAddressSearchHistory(final Context context) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(SEARCH_ADDRESS_HISTORY, null);
        if (!TextUtils.isEmpty(temp)) {
            try {
                final Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type ArrayList<AddressInfo>,
                // so Gson builds AddressInfo elements for the list.
                return gson.fromJson(temp, new TypeToken<ArrayList<AddressInfo>>() {
                }.getType());
            } catch (final JsonSyntaxException ignored) {
                return Collections.emptyList();
            }
        } else
            return Collections.emptyList();
    }

    public static void updateAddressSearchHistory(final Context context, final AddressInfo addressInfo, final boolean add) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(SEARCH_ADDRESS_HISTORY, null);

        // If parsing throws, items stays this new empty list, so the stored value is replaced by a
        // list that holds at most the new entry.
        List<AddressInfo> items = new ArrayList<>();
        if (temp != null) {
            try {
                final Gson gson = new Gson();
                items = gson.fromJson(temp, new TypeToken<ArrayList<AddressInfo>>() {
                }.getType());
            } catch (final JsonSyntaxException ignored) {
            }
        }

        // remove that a previous occurrence if found
        items.remove(addressInfo);

        // Dedup and ordering match the string histories, with equality decided by
        // AddressInfo.equals on place id or name.
        if (add)
            items.add(0, addressInfo); // add to front of the list

        final SharedPreferences.Editor editor = shared.edit();
        final Gson gson = new Gson();
        // The key is always rewritten, even when the list is empty. An emptied history is stored
        // as "[]", which getAddressSearchHistory reads back as an empty list.
        editor.putString(SEARCH_ADDRESS_HISTORY, gson.toJson(items));
        editor.apply();
    }

    /**
     * A null address goes through setPref, which removes the key, so getSavedSearchAddress then
     * returns null. Any other address is stored as JSON.
     */
    public static void saveSearchAddress(final Context context, final AddressInfo addressInfo) {
        if (addressInfo == null) {
            setPref(context, SAVED_SEARCH_ADDRESS, null);
        } else {
            final Gson gson = new Gson();
            setPref(context, SAVED_SEARCH_ADDRESS, gson.toJson(addressInfo));
        }
    }

    /**
     * Returns null when the value is missing, empty or cannot be parsed as an AddressInfo.
     */
    public static AddressInfo getSavedSearchAddress(final Context context) {
        final String temp = getPref(context, SAVED_SEARCH_ADDRESS);
        if (TextUtils.isEmpty(temp))
            return null;
        else {
            try {
                final Gson gson = new Gson();
                return gson.fromJson(temp, AddressInfo.class);
            } catch (final JsonSyntaxException ignored) {
                return null;
            }
        }
    }

    public static String getOrderId(final Context context,
                                    final String store_id) {
        final String key = ORDER_ID + store_id;
        return getPref(context, key);
    }

    /**
     * Passing a null or empty orderId removes only that store's entry, because setPref clears the
     * key.
     */
    public static void setOrderId(final Context context,
                                  final String store_id,
                                  final String orderId) {
        final String key = ORDER_ID + store_id;
        setPref(context, key, orderId);
    }

    /**
     * Returns null when no order has been stored; otherwise the stored JSON is rebuilt as an
     * OrderREST.
     */
    public static OrderREST getOrder(final Context context) {
        return getObjectPref(context, ORDER, OrderREST.class);
    }

    /**
     * Uses the generic setPref overload, which stores the order as JSON or removes the key when
     * order is null.
     */
    public static void setOrder(final Context context, final OrderREST order) {
        setPref(context, ORDER, order);
    }

    public static UserREST getUser(final Context context) {
        return getObjectPref(context, USER, UserREST.class);
    }

    public static void setUser(final Context context, final UserREST user) {
        setPref(context, USER, user);
    }

    public static StoreREST getStore(final Context context) {
        return getObjectPref(context, STORE, StoreREST.class);
    }

    public static void setStore(final Context context, final StoreREST store) {
        setPref(context, STORE, store);
    }

    public static String getAuthToken(final Context context) {
        return getPref(context, SHARED_PREFERENCE_AUTH_TOKEN);
    }

    public static void setAuthToken(final Context context, final String token) {
        setPref(context, SHARED_PREFERENCE_AUTH_TOKEN, token);
    }

    public static String getTelephone(final Context context) {
        return getPref(context, PHONE_NUMBER);
    }

    public static void setTelephone(final Context context, final String phoneNumber) {
        setPref(context, PHONE_NUMBER, phoneNumber);
    }

    public static String getCustomerName(final Context context) {
        return getPref(context, NAME);
    }

    public static void setCustomerName(final Context context, final String customerName) {
        setPref(context, NAME, customerName);
    }

    /**
     * Returns 0 both when no size was set and when the size was cleared, because setIntPref
     * removes the key for 0 and getIntPref defaults to 0.
     */
    public static int getPartySize(final Context context) {
        return getIntPref(context, PARTY_SIZE);
    }

    public static void setPartySize(final Context context, final int partySize) {
        setIntPref(context, PARTY_SIZE, partySize);
    }

    public static String getStoreId(final Context context) {
        return getPref(context, STORE_ID);
    }

    public static void setStoreId(final Context context, final String storeId) {
        setPref(context, STORE_ID, storeId);
    }

    public static String getShareStoreId(final Context context) {
        return getPref(context, SHARE_STORE_ID);
    }

    public static void setShareStoreId(final Context context, final String storeId) {
        setPref(context, SHARE_STORE_ID, storeId);
    }

    public static String getShareLineup(final Context context) {
        return getPref(context, SHARE_LINEUP);
    }

    public static void setShareLineup(final Context context, final String lineUpId) {
        setPref(context, SHARE_LINEUP, lineUpId);
    }

    public static String getShareMenuGroup(final Context context) {
        return getPref(context, SHARE_MENU_GROUP);
    }

    public static void setShareMenuGroup(final Context context, final String menuGroup) {
        setPref(context, SHARE_MENU_GROUP, menuGroup);
    }

    public static String getShareMenuItem(final Context context) {
        return getPref(context, SHARE_MENU_ITEM);
    }

    public static void setShareMenuItem(final Context context, final String menuItem) {
        setPref(context, SHARE_MENU_ITEM, menuItem);
    }

    /**
     * Returns true until disableDeepLink writes a value under SHARE_DEEP_LINK; no method in this
     * class clears that key again.
     */
    public static boolean isFirstOpen(final Context context) {
        return getPref(context, SHARE_DEEP_LINK) == null;
    }

    public static void disableDeepLink(final Context context) {
        setPref(context, SHARE_DEEP_LINK, "disable");
    }

    public static String getLanguageForStore(final Context context, final String storeId) {
        return getPref(context, LANGUAGE_KEY + storeId);
    }

    public static void setLanguageForStore(final Context context, final String storeId, final String language) {
        setPref(context, LANGUAGE_KEY + storeId, language);
    }

    private static String getPref(final Context context, final String key) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return shared.getString(key, null);
    }

    private static int getIntPref(final Context context, final String key) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return shared.getInt(key, 0);
    }

    /**
     * Null and empty strings both delete the key, so getPref cannot tell a cleared value from one
     * that was never set.
     */
    private static void setPref(final Context context, final String key, final String value) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();
        if (value == null || value.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /*
    Gson Object Utilities
     */
    private static <T> void setPref(final Context context, final String key, final T object) {
        // Serializes any non-null object with Gson. A String argument selects the more specific
        // String overload above instead.
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();
        if (object == null) {
            editor.remove(key);
        } else {
            final Gson gson = new Gson();
            editor.putString(key, gson.toJson(object));
        }
        editor.apply();
    }

    /**
     * Returns null for a missing key; otherwise Gson builds an instance of clazz from the stored
     * JSON.
     */
    private static <T> T getObjectPref(final Context context, final String key, final Class<T> clazz) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final String temp = shared.getString(key, null);
        if (temp == null)
            return null;
        else {
            final Gson gson = new Gson();
            return gson.fromJson(temp, clazz);
        }
    }

    private static void setIntPref(final Context context, final String key, final int value) {
        final SharedPreferences shared =
                context.getSharedPreferences(SNAPPY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();
        // Zero clears the key, which matches the default of 0 that getIntPref returns.
        if (value == 0) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        editor.apply();
    }

    public static void setDeliveryInfo(final Context context, final DeliveryInfo deliveryInfo) {
        // Serializes first, then stores the text through the String setPref. A null deliveryInfo
        // becomes the text "null", which getDeliveryInfo reads back as null.
        setPref(context, DELIVERY_INFO, new Gson().toJson(deliveryInfo));
    }

    public static DeliveryInfo getDeliveryInfo(final Context context) {
        final String temp = getPref(context, DELIVERY_INFO);
        if (temp != null)
            return new Gson().fromJson(temp, DeliveryInfo.class);
        else
            return null;
    }

    public static String getLoginMobile(final Context context) {
        return getPref(context, LOGIN_MOBILE);
    }

    public static void setLoginMobile(final Context context, final String loginMobile) {
        setPref(context, LOGIN_MOBILE, loginMobile);
    }

    public static void setReferCode(final Context context, final String referCode) {
        setPref(context, REFER_CODE, referCode);
    }

    public static String getReferCode(final Context context) {
        return getPref(context, REFER_CODE);
    }
}
