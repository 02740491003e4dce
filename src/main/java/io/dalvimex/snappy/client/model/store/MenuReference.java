/*
 * Holds a link to one store menu by URL, code and sort position, and loads that menu over REST and
 * caches it in memory. loadMenu picks the store's language and decides whether to fetch again,
 * checkChanged asks the server whether the cached copy has expired, and doActualLoad does the
 * fetch and records the result. The lookup getters read from the cached menu and return null until
 * a fetch has succeeded. Only url, code and sequence go into a Parcel, so a copy rebuilt from one
 * has no cached menu, language or store id.
 */
package io.dalvimex.snappy.client.model.store;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class MenuReference implements Comparable<MenuReference>, Parcelable {

    public String url;

    public String code;

    public int sequence;

    /**
     * Language of the cached menu, set only after a successful fetch and compared in loadMenu to
     * decide on a reload.
     */
    public transient String languageCode;

    /**
     * Set by loadMenu and read by checkChanged, so checkChanged needs loadMenu to have run first.
     */
    public transient String storeId;

    // transient fields
    private transient boolean loaded = false;

    /**
     * Stays null until a fetch returns a non-null menu, and a later failed fetch does not clear
     * it.
     */
    private transient StoreMenuREST loadedMenu;


    public MenuReference() {

    }


    /**
     * Reads in the same order writeToParcel writes: url, code, sequence.
     */
    protected MenuReference(Parcel in) {
        url = in.readString();
        code = in.readString();
        sequence = in.readInt();
    }

    public static final Creator<MenuReference> CREATOR = new Creator<MenuReference>() {
        @Override
        public MenuReference createFromParcel(Parcel in) {
            return new MenuReference(in);
        }

        @Override
        public MenuReference[] newArray(int size) {
            return new MenuReference[size];
        }
    };

    /**
     * Reports false when no menu is cached, and also when the expiry check fails, so a network
     * error never forces a reload.
     */
    public void checkChanged(Context context, final AsyncTaskCallback<Boolean> callback) {
        if (loadedMenu == null) {
            callback.onCallback(Boolean.FALSE);
            return;
        }
        SnappyRESTClient.checkMenuExpired(context, url, loadedMenu.getLastUpdateDate(), storeId, new AsyncTaskCallback<Boolean>() {
            @Override
            public void onCallback(Boolean expired) {
                callback.onCallback(expired);
            }
        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST errorREST) {
                callback.onCallback(Boolean.FALSE);
            }
        });
    }


    /**
     * Falls back to the device language when the store has none. It fetches when nothing is
     * cached, when forceLoad is set, or when the language differs from the cached menu's; for
     * example, cached "en" with the store now set to "fr" reloads. Otherwise it asks the server
     * whether the cached copy expired.
     */
    public void loadMenu(final Context context, String storeId, final AsyncTaskCallback<StoreMenuREST> callback, boolean forceLoad) {
        this.storeId = storeId;

        String languageCode = SnappySingleton.getLanguageCodeForStore(context, storeId, true);
        if (languageCode == null) {
            // use to default language
            languageCode = Locale.getDefault().getLanguage();
        }
        final String finalLanguageCode = languageCode;

        if (loadedMenu == null || forceLoad) {
            doActualLoad(context, storeId, languageCode, callback);
        } else if (!Utils.isEqual(languageCode, this.languageCode)) {
            // store language has changed, so need to reload
            doActualLoad(context, storeId, languageCode, callback);
        } else {
            // check for update
            checkChanged(context, new AsyncTaskCallback<Boolean>() {
                @Override
                public void onCallback(Boolean r) {
                    // Only a TRUE result reloads; FALSE returns the cached menu without a fetch.
                    if (r == Boolean.TRUE) {
                        doActualLoad(context, storeId, finalLanguageCode, callback);
                    } else {
                        if (callback != null) {
                            callback.onCallback(loadedMenu);
                        }
                    }
                }
            });
        }
    }


    /**
     * Clears loaded for the length of the request and sets it again on both success and error.
     * postLoad runs only after the menu has been stored.
     */
    public void doActualLoad(final Context context, final String storeId, final String languageCode, final AsyncTaskCallback<StoreMenuREST> callback) {
        loaded = false;
        SnappyRESTClient.getStoreMenu(context, storeId, url, languageCode, new AsyncTaskCallback<StoreMenuREST>() {
            @Override
            public void onCallback(StoreMenuREST menu) {
                loaded = true;
                // Record the language only on success so a failed fetch does not mark the old menu
                // as being in the new language.
                // An empty body gives a null menu, which keeps the cached one.
                if (menu != null) {
                    MenuReference.this.languageCode = languageCode;
                    MenuReference.this.loadedMenu = menu;
                    menu.postLoad();
                }
                if (callback != null) {
                    callback.onCallback(menu);
                }
            }
        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST error) {
                // On error the caller gets null, while the cached menu and its language stay as
                // they were.
                loaded = true;

                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public MenuItem getItemByCode(String itemCode) {
        if (loadedMenu != null) {
            return loadedMenu.getItemByCode(itemCode);
        } else {
            return null;
        }
    }

    public Integer getGroupIndexByCode(String groupCode) {
        if (loadedMenu != null) {
            return loadedMenu.getGroupByCode(groupCode);
        } else {
            return null;
        }
    }


    public StoreMenuREST getLoadedMenu() {
        return loadedMenu;
    }

    public StoreMenuGroup getGroupByIndex(int index) {
        if (loadedMenu != null) {
            return loadedMenu.getGroupByIndex(index);
        } else {
            return null;
        }
    }


    @Override
    public int compareTo(MenuReference another) {
        // Sorts in ascending sequence; for example, 2 against 5 gives -3, so sequence 2 comes
        // first.
        return sequence - another.sequence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(code);
        dest.writeInt(sequence);
    }
}
