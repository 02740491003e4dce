package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A punch card redeemed on a sub-order; appliedItemUuids are the uuids of the order items it
 * pays for.
 */
public class OrderPunchCardItem implements Parcelable {

    public String uuid;
    /**
     * The card's definition code (StorePunchCardREST.definitionCode), which tells the server which
     * of the customer's cards is redeemed.
     */
    public String code;
    public String name;
    public String description;
    public String imageUrl;
    /**
     * Set by the server when the card can't be applied.
     */
    public String error;
    public int qty = 1;
    public List<String> appliedItemUuids = new ArrayList<>();

    public OrderPunchCardItem() {

    }

    protected OrderPunchCardItem(Parcel in) {
        uuid = in.readString();
        code = in.readString();
        name = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        error = in.readString();
        qty = in.readInt();
        appliedItemUuids = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(error);
        dest.writeInt(qty);
        dest.writeStringList(appliedItemUuids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderPunchCardItem> CREATOR = new Creator<OrderPunchCardItem>() {
        @Override
        public OrderPunchCardItem createFromParcel(Parcel in) {
            return new OrderPunchCardItem(in);
        }

        @Override
        public OrderPunchCardItem[] newArray(int size) {
            return new OrderPunchCardItem[size];
        }
    };
}
