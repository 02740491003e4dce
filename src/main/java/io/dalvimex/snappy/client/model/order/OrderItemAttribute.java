/*
 * Holds one configurable attribute of an order item: its code, display name and list of chosen
 * values. Values are found or removed by code, the object is parcelled in code, values, name
 * order, and equality uses code and values but not name.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an attribute of an order item
 */
public class OrderItemAttribute implements Parcelable {
    public String code = "";
    public List<OrderItemAttributeValue> attrValueList = new ArrayList<OrderItemAttributeValue>();
    public String name = "";

    public OrderItemAttribute() {}

    public OrderItemAttribute(String code, String name) {
        // Null code or name become empty strings.
        this.code = code != null ? code : "";
        this.name = name != null ? name : "";

    }

    /**
     * Must read in the same code, values, name order that writeToParcel writes.
     */
    protected OrderItemAttribute(Parcel in) {
        code = in.readString();
        attrValueList = in.createTypedArrayList(OrderItemAttributeValue.CREATOR);
        name = in.readString();
    }

    public static final Creator<OrderItemAttribute> CREATOR = new Creator<OrderItemAttribute>() {
        @Override
        public OrderItemAttribute createFromParcel(Parcel in) {
            return new OrderItemAttribute(in);
        }

        @Override
        public OrderItemAttribute[] newArray(int size) {
            return new OrderItemAttribute[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeTypedList(attrValueList);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public OrderItemAttributeValue getAttributeValueByCode(String code) {
        // Returns the first value with a matching code; the argument must be non-null.
        for (OrderItemAttributeValue attr : attrValueList) {
            if (code.equals(attr.getCode())) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Remove if found, otherwise do nothing
     */
    public void removeAttributeByCode(String code) {
        // Removes only the first matching value and returns at once, so the loop never continues
        // over indices shifted by the removal.
        for (int i = 0; i < attrValueList.size(); i++) {
            if (code.equals(attrValueList.get(i).getCode())) {
                attrValueList.remove(i);
                return;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OrderItemAttribute) {
            OrderItemAttribute that = (OrderItemAttribute)o;
            // Value lists compare element by element in order, so the same values in a different
            // order make two attributes unequal.
            return TextUtils.equals(this.code, that.code) && this.attrValueList.equals(that.attrValueList);
        }
        return false;
    }
}
