/*
 * Parcelable pair of a language code and whether it is selected.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreLanguage implements Parcelable{

    public String code;

    public boolean selected;

    public StoreLanguage(){

    }

    protected StoreLanguage(Parcel in) {
        code = in.readString();
        // The boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreLanguage> CREATOR = new Creator<StoreLanguage>() {
        @Override
        public StoreLanguage createFromParcel(Parcel in) {
            return new StoreLanguage(in);
        }

        @Override
        public StoreLanguage[] newArray(int size) {
            return new StoreLanguage[size];
        }
    };

}
