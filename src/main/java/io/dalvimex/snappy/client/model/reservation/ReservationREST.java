/*
 * Table reservation as exchanged with the server and passed between screens as a Parcel. It holds
 * the store's identity and logo, the guest's name, phone and party size, the reserved time, an
 * extra request and tag codes. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, with tagList last as a string list.
 */
package io.dalvimex.snappy.client.model.reservation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A table reservation; reservedTime is an ISO-8601 date-time.
 */
public class ReservationREST implements Parcelable {

    public String uuId;
    public String storeId;
    public String storeName;
    public String storeLogoUrl;
    public String customerName;
    public String telephone;
    public int numberOfGuests;
    public String reservedTime;
    public String cpAdditionalRequest;
    /**
     * Codes of the chosen guest tags; may be null.
     */
    public List<String> tagList;

    public ReservationREST() {

    }

    protected ReservationREST(Parcel in) {
        // Reads must match writeToParcel field for field; adding a field in only one of the two
        // places would shift every later read.
        uuId = in.readString();
        storeId = in.readString();
        storeName = in.readString();
        storeLogoUrl = in.readString();
        customerName = in.readString();
        telephone = in.readString();
        numberOfGuests = in.readInt();
        reservedTime = in.readString();
        cpAdditionalRequest = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a null
        // tagList stays null after the round trip.
        tagList = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuId);
        dest.writeString(storeId);
        dest.writeString(storeName);
        dest.writeString(storeLogoUrl);
        dest.writeString(customerName);
        dest.writeString(telephone);
        dest.writeInt(numberOfGuests);
        dest.writeString(reservedTime);
        dest.writeString(cpAdditionalRequest);
        dest.writeStringList(tagList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReservationREST> CREATOR = new Creator<ReservationREST>() {
        @Override
        public ReservationREST createFromParcel(Parcel in) {
            return new ReservationREST(in);
        }

        @Override
        public ReservationREST[] newArray(int size) {
            return new ReservationREST[size];
        }
    };
}
