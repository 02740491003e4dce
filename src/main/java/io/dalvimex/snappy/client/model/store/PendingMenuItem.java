/*
 * Parcelable record of the menu, category and item ids of a menu item, with the constructor
 * setting all three and the Parcel carrying them in the same order.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingMenuItem implements Parcelable {

    public PendingMenuItem(String menuId, String menuCategoryId, String menuItemId) {
        this.menuId = menuId;
        this.menuCategoryId = menuCategoryId;
        this.menuItemId = menuItemId;
    }

    public String menuId;
    public String menuCategoryId;
    public String menuItemId;


    /**
     * Must read the three strings in the order writeToParcel writes them, or the ids would land in
     * the wrong fields.
     */
    protected PendingMenuItem(Parcel in) {
        menuId = in.readString();
        menuCategoryId = in.readString();
        menuItemId = in.readString();
    }

    public static final Creator<PendingMenuItem> CREATOR = new Creator<PendingMenuItem>() {
        @Override
        public PendingMenuItem createFromParcel(Parcel in) {
            return new PendingMenuItem(in);
        }

        @Override
        public PendingMenuItem[] newArray(int size) {
            return new PendingMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(menuId);
        parcel.writeString(menuCategoryId);
        parcel.writeString(menuItemId);
    }
}
