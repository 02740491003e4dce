/*
 * Holds one image URL and passes it through a Parcel as a single string; Images keeps arrays of
 * these for each role.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {

    /**
     * May be null; the Parcel string calls write and read a null back as null.
     */
    public String url;

    public Image() {

    }

    protected Image(Parcel in) {
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
