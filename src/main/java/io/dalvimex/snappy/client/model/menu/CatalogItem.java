package io.dalvimex.snappy.client.model.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.coupon.CatalogItemRelation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An item of the store catalog, as carried by coupons and reward options; it brings its own
 * attributes and relations instead of pointing into a loaded menu.
 */
public class CatalogItem implements Parcelable, MenuConfigurableItem {

    public String code;

    public Translation name;

    /**
     * Relations keyed by relation code.
     */
    public Map<String, CatalogItemRelation> itemRelations;

    public MenuAttributeGroup attributes;

    public CatalogItem() {

    }

    /**
     * The attribute group is not Parcelable, so it travels as its JSON text; relations are written
     * as a count followed by key/value pairs, -1 standing for null.
     */
    protected CatalogItem(Parcel in) {
        code = in.readString();
        name = in.readParcelable(Translation.class.getClassLoader());
        int relationCount = in.readInt();
        if (relationCount >= 0) {
            itemRelations = new HashMap<>();
            for (int i = 0; i < relationCount; i++) {
                itemRelations.put(in.readString(), in.readParcelable(CatalogItemRelation.class.getClassLoader()));
            }
        }
        String attributesJson = in.readString();
        attributes = attributesJson != null ? new Gson().fromJson(attributesJson, MenuAttributeGroup.class) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeParcelable(name, flags);
        if (itemRelations != null) {
            dest.writeInt(itemRelations.size());
            for (Map.Entry<String, CatalogItemRelation> entry : itemRelations.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        } else {
            dest.writeInt(-1);
        }
        dest.writeString(attributes != null ? new Gson().toJson(attributes) : null);
    }

    @Override
    public MenuAttributeGroup getAttributes() {
        return attributes;
    }

    @Override
    public Collection<CatalogItemRelation> getRelations() {
        return itemRelations != null ? itemRelations.values() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CatalogItem> CREATOR = new Creator<CatalogItem>() {
        @Override
        public CatalogItem createFromParcel(Parcel in) {
            return new CatalogItem(in);
        }

        @Override
        public CatalogItem[] newArray(int size) {
            return new CatalogItem[size];
        }
    };
}
