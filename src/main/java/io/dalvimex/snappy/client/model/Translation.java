package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Text in several languages, keyed by language code; in JSON a plain object such as
 * {"en": "Burger", "fr": "Hamburger"}.
 */
public class Translation extends HashMap<String, String> implements Parcelable {

    private static final String DEFAULT_LANGUAGE = "en";

    public Translation() {

    }

    protected Translation(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            put(in.readString(), in.readString());
        }
    }

    /**
     * The text for the language; falls back to English, then to any entry. Null when empty.
     */
    public String getStringForLang(String lang) {
        String text = lang != null ? get(lang) : null;
        if (text == null) {
            text = get(DEFAULT_LANGUAGE);
        }
        if (text == null) {
            for (String value : values()) {
                if (value != null) {
                    return value;
                }
            }
        }
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (Map.Entry<String, String> entry : entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel in) {
            return new Translation(in);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };
}
