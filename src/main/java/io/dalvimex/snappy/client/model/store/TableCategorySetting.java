/*
 * Describes a lineup category by its code, optional name and party-size bounds, and produces the
 * label shown for it. It is passed between components as a Parcel: code, name, min, max, in the
 * same order in the constructor and in writeToParcel.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A lineup category by party size, e.g. "1-2" or a named category.
 */
public class TableCategorySetting implements Parcelable {

    public String code;

    public String name;

    public int minPartySize;

    public int maxPartySize;

    public TableCategorySetting() {

    }

    protected TableCategorySetting(Parcel in) {
        code = in.readString();
        name = in.readString();
        minPartySize = in.readInt();
        maxPartySize = in.readInt();
    }

    /**
     * The name when set, else the party-size range.
     */
    public String getDisplayString() {
        // TextUtils.isEmpty treats both null and "" as unset, so an empty name also falls back to
        // the range.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // Equal bounds give a single number, so min 4 and max 4 yield "4", while min 1 and max 2
        // yield "1-2".
        return minPartySize == maxPartySize ? String.valueOf(minPartySize) : minPartySize + "-" + maxPartySize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(minPartySize);
        dest.writeInt(maxPartySize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TableCategorySetting> CREATOR = new Creator<TableCategorySetting>() {
        @Override
        public TableCategorySetting createFromParcel(Parcel in) {
            return new TableCategorySetting(in);
        }

        @Override
        public TableCategorySetting[] newArray(int size) {
            return new TableCategorySetting[size];
        }
    };
}
