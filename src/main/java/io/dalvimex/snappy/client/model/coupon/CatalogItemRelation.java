/*
 * Describes one relation of a catalog item: a set of item codes to choose from, with a minimum and
 * maximum count and an optional price. It exposes these through ConfigurableRelation so it can be
 * handled like other configurable relations. Names and descriptions come from Translation maps and
 * use their language fallback. The object crosses a Parcel field by field, and the constructor
 * must read in exactly the order writeToParcel writes.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Relation of a catalog item, with translated name and description.
 */
public class CatalogItemRelation implements ConfigurableRelation, Parcelable {

    public String code;
    public Translation name;
    public Translation description;
    public int minCardinality;
    public int maxCardinality;
    public double price;
    /**
     * Says whether price applies at all, so a price of 0.0 with hasPrice false is a different
     * state from 0.0 with hasPrice true.
     */
    public boolean hasPrice = false;
    public String[] menuItemCodes;
    /**
     * Stays Scope unless something else sets it.
     */
    public RelationType type = RelationType.Scope;

    public CatalogItemRelation() {

    }

    protected CatalogItemRelation(Parcel in) {
        code = in.readString();
        name = in.readParcelable(Translation.class.getClassLoader());
        description = in.readParcelable(Translation.class.getClassLoader());
        minCardinality = in.readInt();
        maxCardinality = in.readInt();
        price = in.readDouble();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        hasPrice = in.readByte() != 0;
        menuItemCodes = in.createStringArray();
        // The type is read back with readParcelable and its own class loader, so it must stay
        // written with writeParcelable in the last position.
        type = in.readParcelable(RelationType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeParcelable(name, flags);
        dest.writeParcelable(description, flags);
        dest.writeInt(minCardinality);
        dest.writeInt(maxCardinality);
        dest.writeDouble(price);
        dest.writeByte((byte) (hasPrice ? 1 : 0));
        dest.writeStringArray(menuItemCodes);
        dest.writeParcelable(type, flags);
    }

    @Override
    public int getMinCardinality() {
        return minCardinality;
    }

    @Override
    public int getMaxCardinality() {
        return maxCardinality;
    }

    @Override
    public String getName(String locale) {
        // Returns null when there is no translation map. Otherwise Translation tries the locale,
        // then English, then any entry.
        return name != null ? name.getStringForLang(locale) : null;
    }

    /**
     * A fresh list of the member item codes, empty when there are none.
     */
    @Override
    public List<String> getItemCodes(StoreREST storeRest) {
        // Copying into a new ArrayList lets callers add or remove entries without changing
        // menuItemCodes. With codes {"A","B"} the result is [A, B]; with no codes it is an empty
        // list.
        List<String> productCodes = new ArrayList<String>();
        if (menuItemCodes != null) {
            Collections.addAll(productCodes, menuItemCodes);
        }
        return productCodes;
    }

    @Override
    public String getDescription(String locale) {
        return description != null ? description.getStringForLang(locale) : null;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public boolean hasPrice() {
        return hasPrice;
    }

    @Override
    public RelationType getType() {
        return type;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CatalogItemRelation> CREATOR = new Creator<CatalogItemRelation>() {
        @Override
        public CatalogItemRelation createFromParcel(Parcel in) {
            return new CatalogItemRelation(in);
        }

        @Override
        public CatalogItemRelation[] newArray(int size) {
            return new CatalogItemRelation[size];
        }
    };
}
