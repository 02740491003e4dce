/*
 * Holds one chosen value of an order item attribute: code, display name, price and quantity. It is
 * created empty or from a selected menu attribute value, parcelled in code, name, price, quantity
 * order, and matched against other values by code alone.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;

/**
 * Represents a value of an order item attribute
 */
public class OrderItemAttributeValue implements Parcelable {
    private String code = "";
    private String name = "";
    private double price = 0f;
    /**
     * Starts at 1, so a value created from a menu selection counts once.
     */
    public int qty = 1;

    public OrderItemAttributeValue() {}

    public OrderItemAttributeValue(MenuAttributeValue mav) {
        // Takes the menu value's code and its value text as the name; price stays 0, and unlike
        // setCode a null code is stored as null.
        this.code = mav.code;
        this.name = mav.value;
    }

    /**
     * Must read in the same order writeToParcel writes: code, name, price, then quantity.
     */
    protected OrderItemAttributeValue(Parcel in) {
        code = in.readString();
        name = in.readString();
        price = in.readDouble();
        qty = in.readInt();
    }

    public static final Creator<OrderItemAttributeValue> CREATOR = new Creator<OrderItemAttributeValue>() {
        @Override
        public OrderItemAttributeValue createFromParcel(Parcel in) {
            return new OrderItemAttributeValue(in);
        }

        @Override
        public OrderItemAttributeValue[] newArray(int size) {
            return new OrderItemAttributeValue[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeInt(qty);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public void setCode(String code) {
        this.code = code != null ? code : "";
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OrderItemAttributeValue) {
            OrderItemAttributeValue that = (OrderItemAttributeValue)o;
            // Only codes are compared, so values with the same code but different price, quantity
            // or name are equal, which in turn makes OrderItemAttribute.equals depend only on
            // value codes.
            return TextUtils.equals(this.code, that.code);
        }
        return false;
    }
}
