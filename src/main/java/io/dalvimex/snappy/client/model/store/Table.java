/*
 * Carries a table's internal number and its display number as two nullable strings that cross
 * components as a Parcel.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

public class Table implements Parcelable {

    public String tableNo;
    public String displayTableNo;

    /**
     * Reads the two strings in the order writeToParcel writes them, tableNo first.
     */
    protected Table(Parcel in) {
        tableNo = in.readString();
        displayTableNo = in.readString();
    }

    public Table() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableNo);
        dest.writeString(displayTableNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Table> CREATOR = new Creator<Table>() {
        @Override
        public Table createFromParcel(Parcel in) {
            return new Table(in);
        }

        @Override
        public Table[] newArray(int size) {
            return new Table[size];
        }
    };
}
