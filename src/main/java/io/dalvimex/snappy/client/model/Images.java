/*
 * Groups images into four role arrays and parcels each one as a typed array through Image.CREATOR.
 * The constructor reads the arrays in the same order that writeToParcel writes them: MAIN, LOGO,
 * THUMB, REWARD. Reordering only one side would mix up the roles.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Images by role; the upper-case field names are the JSON keys.
 */
public class Images implements Parcelable {

    public Image[] MAIN;
    public Image[] LOGO;
    public Image[] THUMB;
    public Image[] REWARD;

    public Images() {

    }

    protected Images(Parcel in) {
        // createTypedArray returns null for an array that was written as null, so a missing role
        // stays null rather than becoming an empty array.
        MAIN = in.createTypedArray(Image.CREATOR);
        LOGO = in.createTypedArray(Image.CREATOR);
        THUMB = in.createTypedArray(Image.CREATOR);
        REWARD = in.createTypedArray(Image.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(MAIN, flags);
        dest.writeTypedArray(LOGO, flags);
        dest.writeTypedArray(THUMB, flags);
        dest.writeTypedArray(REWARD, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Images> CREATOR = new Creator<Images>() {
        @Override
        public Images createFromParcel(Parcel in) {
            return new Images(in);
        }

        @Override
        public Images[] newArray(int size) {
            return new Images[size];
        }
    };
}
