/*
 * Carries one command, meaning its kind plus whichever string arguments that kind needs, so it can
 * pass between Android components inside a Parcel. writeToParcel and the Parcel constructor handle
 * the type and then the five strings in the same fixed order. The type travels as its enum name,
 * and the reader rebuilds it with valueOf.
 */
package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Command handed to SystemTabActivity from a deep link, a notification or another screen.
 */
public class ExternalLinkCommand implements Parcelable {

    public enum COMMAND_TYPE {
        DISH,
        LINEUP,
        PASSWORD_RESET,
        REFER,
        STORE,
        SCAN
    }

    /**
     * Null only when the object was read from a Parcel that carried no type; the one public
     * constructor always sets STORE.
     */
    public COMMAND_TYPE type;
    public String storeId;
    public String lineupCode;
    public String loginHash;
    public String promoCode;
    public String tableId;

    /**
     * Opens the given store.
     */
    public ExternalLinkCommand(String storeId) {
        this.type = COMMAND_TYPE.STORE;
        this.storeId = storeId;
    }

    protected ExternalLinkCommand(Parcel in) {
        String typeName = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a COMMAND_TYPE constant,
        // so renaming a constant breaks Parcels already written with the old name.
        type = typeName != null ? COMMAND_TYPE.valueOf(typeName) : null;
        storeId = in.readString();
        lineupCode = in.readString();
        loginHash = in.readString();
        promoCode = in.readString();
        tableId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing type is written as a null string, which the reader's null check turns back
        // into a null type.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(storeId);
        dest.writeString(lineupCode);
        dest.writeString(loginHash);
        dest.writeString(promoCode);
        dest.writeString(tableId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExternalLinkCommand> CREATOR = new Creator<ExternalLinkCommand>() {
        @Override
        public ExternalLinkCommand createFromParcel(Parcel in) {
            return new ExternalLinkCommand(in);
        }

        @Override
        public ExternalLinkCommand[] newArray(int size) {
            return new ExternalLinkCommand[size];
        }
    };
}
