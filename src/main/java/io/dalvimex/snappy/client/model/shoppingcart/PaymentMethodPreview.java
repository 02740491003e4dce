package io.dalvimex.snappy.client.model.shoppingcart;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.util.UIUtils;

public class PaymentMethodPreview implements Parcelable {

    public static final String SNAPPY_BRAND = "snappy";
    public static final String OFFLINE_PAY = "offline";

    private String paymentMethodId;
    /**
     * Card brands are compared against SNAPPY_BRAND and OFFLINE_PAY with case-sensitive equals, so
     * a brand such as "Snappy" counts as a card.
     */
    private String brand;           // Card brand, or "snappy" / "offline"
    private String last4;           // If card brand it's the last 4 digit of the card
                                    // if Snappy it's the balance
    private String expired;

    /**
     * Used only by the factory methods below; the pseudo methods built this way have no
     * paymentMethodId or expired value.
     */
    private PaymentMethodPreview(String brand) {
        this.brand = brand;
    }

    /**
     * The read order must match writeToParcel: id, brand, last4, expired.
     */
    private PaymentMethodPreview(Parcel in) {
        paymentMethodId = in.readString();
        brand = in.readString();
        last4 = in.readString();
        expired = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodId);
        dest.writeString(brand);
        dest.writeString(last4);
        dest.writeString(expired);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public String getExpired() {
        return expired;
    }

    /**
     * Utility method to create a pseudo payment method that parts of the UI can query
     * for representation. The UI can simply display the last4 as it's already formatted
     * for displaying.
     *
     * @param balance Snappy's balance of the user
     * @param currency to format the balance into the correct currency.
     * @return a PaymentMethodPreview object with a hard-coded brand of "snappy"
     */
    public static PaymentMethodPreview createSnappyBrand(double balance, String currency) {
        PaymentMethodPreview snappy = new PaymentMethodPreview(SNAPPY_BRAND);
        // last4 holds text that is ready to show, such as a formatted balance, so it is not a
        // card's last four digits here.
        snappy.last4 = UIUtils.getPriceString(balance, currency);
        return snappy;
    }

    /**
     * The balance string is stored as it is, with no formatting, unlike the overload above that
     * takes a number and currency.
     */
    public static PaymentMethodPreview createSnappyBrand(String balance) {
        PaymentMethodPreview snappy = new PaymentMethodPreview(SNAPPY_BRAND);
        snappy.last4 = balance;
        return snappy;
    }

    /**
     * last4 carries the payment detail text shown for offline payment.
     */
    public static PaymentMethodPreview createOfflinePay(String paymentDetail) {
        PaymentMethodPreview offline = new PaymentMethodPreview(OFFLINE_PAY);
        offline.last4 = paymentDetail;
        return offline;
    }

    public static final Parcelable.Creator<PaymentMethodPreview> CREATOR = new Parcelable.Creator<PaymentMethodPreview>() {
        public PaymentMethodPreview createFromParcel(Parcel in) {
            return new PaymentMethodPreview(in);
        }

        public PaymentMethodPreview[] newArray(int size) {
            return new PaymentMethodPreview[size];
        }
    };

    public boolean isSnappyBrand() {
        return SNAPPY_BRAND.equals(getBrand());
    }

    public boolean isOfflinePay() {
        return OFFLINE_PAY.equals(getBrand());
    }

    /**
     * Utility method to display the **** **** **** prefix depending if it's an offline pay,
     * Snappy or full card.
     *
     * @return String to display in UI.
     */
    public String getDisplayString() {
        // Pseudo brands show last4 as it is; real cards get the masked prefix, for example last4
        // "4242" gives "**** **** **** 4242".
        if (isSnappyBrand() || isOfflinePay()) {
            // It's Snappy hard-coded brand or Offline pay
            return last4;
        } else {
            // It's an actual payment method
            return "**** **** **** " + last4;
        }
    }
}
