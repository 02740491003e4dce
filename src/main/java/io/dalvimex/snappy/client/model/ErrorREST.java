package io.dalvimex.snappy.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error body sent by the server, or built locally for a failure that has no usable body.
 */
public class ErrorREST implements Parcelable {

    public String errorCode;

    private String message;

    /**
     * HTTP status; set by the client after parsing, since the body does not carry it.
     */
    public int statusCode;

    public ErrorREST() {

    }

    public ErrorREST(String errorCode, String message, int statusCode) {
        this.errorCode = errorCode;
        this.message = message;
        this.statusCode = statusCode;
    }

    protected ErrorREST(Parcel in) {
        errorCode = in.readString();
        message = in.readString();
        statusCode = in.readInt();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorCode);
        dest.writeString(message);
        dest.writeInt(statusCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ErrorREST> CREATOR = new Creator<ErrorREST>() {
        @Override
        public ErrorREST createFromParcel(Parcel in) {
            return new ErrorREST(in);
        }

        @Override
        public ErrorREST[] newArray(int size) {
            return new ErrorREST[size];
        }
    };
}
