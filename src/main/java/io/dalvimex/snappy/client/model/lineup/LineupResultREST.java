/*
 * Holds a customer's place in a store's waiting list and passes it between components as a Parcel.
 * The Parcel constructor reads six strings, three ints and one boolean byte in exactly the order
 * writeToParcel writes them. A new field has to be added at the same position on both sides.
 */
package io.dalvimex.snappy.client.model.lineup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place in a store's waiting list.
 */
public class LineupResultREST implements Parcelable {

    /**
     * Uuid of the entry, used to leave the line.
     */
    public String id;
    public String code;
    public String storeId;
    public String storeName;
    public String name;
    public String cpAdditionalRequest;
    /**
     * 1 means first in line.
     */
    public int position;
    /**
     * Party size.
     */
    public int size;
    /**
     * Expected wait in minutes.
     */
    public int waitTime;
    /**
     * Carried in the Parcel as one byte, 1 for true and 0 for false.
     */
    public boolean allowCancel;

    public LineupResultREST() {

    }

    protected LineupResultREST(Parcel in) {
        id = in.readString();
        code = in.readString();
        storeId = in.readString();
        storeName = in.readString();
        name = in.readString();
        cpAdditionalRequest = in.readString();
        position = in.readInt();
        size = in.readInt();
        waitTime = in.readInt();
        allowCancel = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(storeId);
        dest.writeString(storeName);
        dest.writeString(name);
        dest.writeString(cpAdditionalRequest);
        dest.writeInt(position);
        dest.writeInt(size);
        dest.writeInt(waitTime);
        dest.writeByte((byte) (allowCancel ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LineupResultREST> CREATOR = new Creator<LineupResultREST>() {
        @Override
        public LineupResultREST createFromParcel(Parcel in) {
            return new LineupResultREST(in);
        }

        @Override
        public LineupResultREST[] newArray(int size) {
            return new LineupResultREST[size];
        }
    };
}
