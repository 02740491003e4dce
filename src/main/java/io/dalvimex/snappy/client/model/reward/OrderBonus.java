/*
 * Lottery outcome after an order is paid: either the coupon that was won, or no coupon and a
 * message. It is parcelled as the coupon, possibly null, followed by the message.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;

/**
 * Lottery result after paying an order: the coupon won, or none with a message.
 */
public class OrderBonus implements Parcelable {

    public StoreCouponREST coupon;

    public String message;

    public OrderBonus() {

    }

    protected OrderBonus(Parcel in) {
        // readParcelable returns null when null was written, which is how the no-win case survives
        // the round trip.
        coupon = in.readParcelable(StoreCouponREST.class.getClassLoader());
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The coupon goes first, matching the reading constructor; swapping these writes would
        // make the reader consume the message as a coupon.
        dest.writeParcelable(coupon, flags);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderBonus> CREATOR = new Creator<OrderBonus>() {
        @Override
        public OrderBonus createFromParcel(Parcel in) {
            return new OrderBonus(in);
        }

        @Override
        public OrderBonus[] newArray(int size) {
            return new OrderBonus[size];
        }
    };
}
