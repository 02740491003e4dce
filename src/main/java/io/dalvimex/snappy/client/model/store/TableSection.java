/*
 * Groups tables under a section name and parcels them: the name first, then the tables as a typed
 * array rebuilt through Table.CREATOR.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A section of the store's floor with its tables.
 */
public class TableSection implements Parcelable {

    public String name;

    private Table[] tables;

    public TableSection() {

    }

    protected TableSection(Parcel in) {
        name = in.readString();
        // createTypedArray returns null when a null array was written, so getTables may return
        // null.
        tables = in.createTypedArray(Table.CREATOR);
    }

    public Table[] getTables() {
        return tables;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedArray(tables, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TableSection> CREATOR = new Creator<TableSection>() {
        @Override
        public TableSection createFromParcel(Parcel in) {
            return new TableSection(in);
        }

        @Override
        public TableSection[] newArray(int size) {
            return new TableSection[size];
        }
    };
}
