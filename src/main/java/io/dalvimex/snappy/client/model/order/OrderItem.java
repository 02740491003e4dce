/*
 * Models one order line as a tree: an item holds relation nodes, which are items flagged as
 * relations, and those hold the concrete child items, while attributes hold the chosen option
 * values. Items are built empty from a code and name, or pre-filled from a MenuItem or
 * CatalogItem, with recursion capped at depth 5. Catalog-based items build their children through
 * the MenuItem constructor, so every level below the top follows the menu path. Parcelling writes
 * and reads fields in one fixed order, recursing through children and attributes. Lookups and
 * equality walk the same childItemList that the constructors populate.
 */
package io.dalvimex.snappy.client.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.CatalogItemRelation;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.menu.ItemRelation;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Represents an item on order.
 */
public class OrderItem implements Parcelable, OrderConfigurableItem {
    private String code;// item code
    private int qty = 1;
    private double price = 0f;
    private double itemPrice = 0f;
    /**
     * Holds relation nodes and ordinary children side by side; findRelationByCode only matches
     * entries whose relation flag is set.
     */
    public List<OrderItem> childItemList = new ArrayList<OrderItem>();
    private List<OrderItemAttribute> itemAttributeList = new ArrayList<OrderItemAttribute>();
    /**
     * Set for grouping nodes created from a Contains or Scope relation rather than for a
     * selectable product.
     */
    private boolean relation = false;
    private String name = "";
    private boolean flatten = false;
    private String specialRequest = "";
    private List<ErrorREST> errors = new ArrayList<ErrorREST>();
    private boolean bonusItemFlag = false;
    private boolean taxIncluded = false;
    public boolean useRelationPrice = false;
    /**
     * Parcelled by its ordinal, so the constant order in ORDER_ITEM_STATUS must stay stable.
     */
    public ORDER_ITEM_STATUS status = ORDER_ITEM_STATUS.NORMAL;
    /**
     * Random for each new instance but restored from the parcel, so an item keeps its identity
     * across parcelling; findChildByUUID relies on it, while equals ignores it.
     */
    public String uuid = UUID.randomUUID().toString();

    /**
     * Parcelled as its ordinal, so inserting or reordering constants changes what an already
     * written parcel decodes to.
     */
    public enum ORDER_ITEM_STATUS implements Parcelable{
        CANCELLED,
        NORMAL;

        public static final Creator<ORDER_ITEM_STATUS> CREATOR = new Creator<ORDER_ITEM_STATUS>() {
            public ORDER_ITEM_STATUS createFromParcel(Parcel in) {
                // An int outside 0..1 read here throws ArrayIndexOutOfBoundsException instead of
                // yielding a status.
                return ORDER_ITEM_STATUS.values()[in.readInt()];
            }

            public ORDER_ITEM_STATUS[] newArray(int size) {
                return new ORDER_ITEM_STATUS[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

    }

    /**
     * No-arg construction
     */
    public OrderItem() {

    }

    /**
     * Also used by createTypedArrayList to rebuild nested child items recursively.
     */
    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    /**
     * Create an empty item, or an empty relation if isRelation is set.
     */
    public OrderItem(String code, String name, boolean isRelation) {
        // Null code or name are stored as empty strings, so later code reads and comparisons never
        // see null from this path.
        this.code = code != null ? code : "";
        this.name = name != null ? name : "";
        this.relation = isRelation;
    }

    /**
     * Create an order item based on a menu item
     */
    public OrderItem(MenuItem menuItem, int recursionDepth) {
        // Code and name are copied before the depth check, so an item reached at depth 5 or more
        // is a bare leaf; a chain of relations that loops back is therefore cut off after five
        // levels, e.g. top level 0, children 1, down to leaves at 5.
        code = menuItem.code;
        name = menuItem.name;
        if (recursionDepth >= 5) {
            return;
        }
        // Only attributes under Configurable are taken; each value marked selected becomes an
        // OrderItemAttributeValue, and an attribute whose values are null is still added with an
        // empty value list.
        if (menuItem.attributes != null && menuItem.attributes.Configurable != null) {
            List<OrderItemAttribute> attributes = new ArrayList<OrderItemAttribute>();
            for (MenuAttribute ma : menuItem.attributes.Configurable) {
                OrderItemAttribute newAttr = new OrderItemAttribute(ma.code, ma.name);
                attributes.add(newAttr);
                if (ma.values == null) {
                    continue;
                }
                for (MenuAttributeValue mav: ma.values) {
                    if (mav.selected)
                        newAttr.attrValueList.add(new OrderItemAttributeValue(mav));
                }

            }
            //Set attributes on revised item if not empty.
            if (attributes.size() > 0) {
                // When Configurable is present but empty, the field keeps its default empty list.
                this.itemAttributeList = attributes;
            }
        }
        //Setup dummy relations (which we will populate)
        if (menuItem.relations != null && menuItem.relations.size() > 0) {
            // Each Contains relation always yields a relation node; a Scope relation yields one
            // only when minCardinality is above zero, and relation types not named in the switch
            // add nothing.
            List<OrderItem> relations = new ArrayList<OrderItem>();
            for (ItemRelation r : menuItem.relations) {
                OrderItem relation;
                switch (r.type) {
                    case Contains:
                        relation = new OrderItem(r.code, r.name, true);
                        relations.add(relation);
                        //Now recursively add nested child items
                        List<OrderItem> childItems = new ArrayList<OrderItem>();
                        // With several codes, one child is built for each code found in the parent
                        // menu, ignoring cardinality; codes A, B and C give three children, and a
                        // code the menu cannot resolve is logged and skipped.
                        if (r.menuItemCodes != null && r.menuItemCodes.length > 1) {
                            for (int i = 0; i < r.menuItemCodes.length; i++) {
                                MenuItem childMenuItem = menuItem.parentMenu.getItemByCode(r.menuItemCodes[i]);
                                if (childMenuItem != null) {
                                    OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                    childItems.add(childItem);
                                }
                                else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + r.menuItemCodes[i]);
                                }
                            }
                        }
                        else if (r.menuItemCodes != null && r.menuItemCodes.length == 1) {
                            // A single code is taken as a fixed choice and repeated minCardinality
                            // times; for example, minCardinality 3 gives three identical children.
                            // An empty array adds no children.
                            MenuItem childMenuItem = menuItem.parentMenu.getItemByCode(r.menuItemCodes[0]);
                            if (childMenuItem != null) {
                                for (int i = 0; i < r.minCardinality; i++) {
                                    OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                    childItems.add(childItem);
                                }
                            }
                            else {
                                Log.e("Order", "Unable to obtain related item from menu item relations for code: " + r.menuItemCodes[0]);
                            }
                        }
                        // A relation with no resolved children keeps its default empty list.
                        if (childItems.size() > 0) {
                            relation.childItemList = childItems;
                        }
                        break;
                    case Scope:
                        //Only add scope if relation mandatory, in addition to related items.
                        if (r.minCardinality > 0) {
                            relation = new OrderItem(r.code, r.name, true);
                            relations.add(relation);
                            List<OrderItem> scopedItems = new ArrayList<OrderItem>();
                            if (r.menuItemCodes != null) {
                                // Scope relations pre-fill the first min(minCardinality, codes
                                // length) codes: minCardinality 2 with codes A, B, C gives
                                // children A and B, and minCardinality 5 with two codes gives two
                                // children.
                                for (int i = 0; i < Math.min(r.minCardinality, r.menuItemCodes.length); i++) {
                                    MenuItem childMenuItem = menuItem.parentMenu.getItemByCode(r.menuItemCodes[i]);
                                    if (childMenuItem != null) {
                                        OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                        scopedItems.add(childItem);
                                    }
                                    else {
                                        Log.e("Order", "Unable to obtain related item from menu item relations for code: " + r.menuItemCodes[i]);
                                    }
                                }
                            }
                            if (scopedItems.size() > 0) {
                                relation.childItemList = scopedItems;
                            }
                        }
                        break;
                }
            }
            //Set relations on revised item if not empty.
            if (relations.size() > 0) {
                this.childItemList = relations;
            }
        }

    }

    /**
     * Creates an order item based on the catalog item provided
     */
    public OrderItem(CatalogItem item, int recursionDepth, StoreREST storeDetails, Context context) {
        // Names are resolved in the store's language when one is returned, otherwise in the
        // device's default language; a null catalog name becomes an empty string.
        String lang = SnappySingleton.getLanguageCodeForStore(context, storeDetails.getStoreId(), true);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        code = item.code;
        name = item.name != null ? item.name.getStringForLang(lang) : "";
        // Same depth cap as the menu constructor; the cap is checked after code and name are set,
        // so a capped item is a bare leaf.
        if (recursionDepth >= 5) {
            return;
        }

        //Add any item relations
        if (item.itemRelations != null && item.itemRelations.size() > 0) {
            List<OrderItem> relations = new ArrayList<OrderItem>();
            // Relations come from a map's values, so the order of relation nodes follows that
            // map's iteration order.
            for (CatalogItemRelation r : item.itemRelations.values()) {
                OrderItem relation;
                switch (r.type) {
                    case Contains:
                        relation = new OrderItem(r.code, (r.name != null ? r.name.getStringForLang(lang) : ""), true);
                        relations.add(relation);

                        //Now recursively add nested child items
                        List<OrderItem> childItems = new ArrayList<OrderItem>();
                        // Child codes come from the relation resolved against the store, and each
                        // child is built from the store's MenuItem through the menu constructor at
                        // depth plus one.
                        List<String> relatedItemCodes = r.getItemCodes(storeDetails);
                        // Several codes give one child each, regardless of minCardinality;
                        // unresolved codes are logged and skipped.
                        if (relatedItemCodes.size() > 1) { //Add all values
                            for (String code : relatedItemCodes) {
                                MenuItem childMenuItem = storeDetails.getItemByCode(code);
                                if (childMenuItem != null) {
                                    OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                    childItems.add(childItem);
                                }
                                else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + code);
                                }
                            }

                        }
                        else if (relatedItemCodes.size() == 1) { //only one selection available: assume choice, and add minCardinality number of items
                            MenuItem childMenuItem = storeDetails.getItemByCode(relatedItemCodes.get(0));
                            if (childMenuItem != null) {
                                for (int i = 0; i < r.minCardinality; i++) {
                                    OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                    childItems.add(childItem);
                                }
                            }
                            else {
                                Log.e("Order", "Unable to obtain related item from menu item relations for code: " + relatedItemCodes.get(0));
                            }
                        }
                        if (childItems.size() > 0) {
                            relation.childItemList = childItems;
                        }
                        break;
                    case Scope:
                        //Only add scope if relation mandatory, in addition to related items.
                        if (r.minCardinality > 0) {
                            relation = new OrderItem(r.code, (r.name != null ? r.name.getStringForLang(lang) : ""), true);
                            relations.add(relation);
                            // This reuses the variable declared in the Contains case, which is in
                            // scope because all cases of a switch share one block; it is assigned
                            // here before use.
                            relatedItemCodes = r.getItemCodes(storeDetails);
                            List<OrderItem> scopedItems = new ArrayList<OrderItem>();
                            // Bounded by both minCardinality and the number of codes, so
                            // minCardinality 3 with two codes builds two children.
                            for (int i = 0; i < r.minCardinality && i < relatedItemCodes.size(); i++) {
                                MenuItem childMenuItem = storeDetails.getItemByCode(relatedItemCodes.get(i));
                                if (childMenuItem != null) {
                                    OrderItem childItem = new OrderItem(childMenuItem, recursionDepth + 1);
                                    scopedItems.add(childItem);
                                }
                                else {
                                    Log.e("Order", "Unable to obtain related item from menu item relations for code: " + relatedItemCodes.get(i));
                                }
                            }
                            if (scopedItems.size() > 0) {
                                relation.childItemList = scopedItems;
                            }
                        }
                        break;
                    // Relation types other than Contains and Scope add no node.
                    default:
                        break;
                }
            }
            //Set relations on revised item if not empty.
            if (relations.size() > 0) {
                this.childItemList = relations;
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other, or every later field is read wrongly.
     */
    protected OrderItem(Parcel in) {
        code = in.readString();
        qty = in.readInt();
        price = in.readDouble();
        itemPrice = in.readDouble();
        childItemList = in.createTypedArrayList(OrderItem.CREATOR);
        itemAttributeList = in.createTypedArrayList(OrderItemAttribute.CREATOR);
        // Booleans travel as single bytes, with any non-zero byte read as true.
        relation = in.readByte() != 0;
        name = in.readString();
        flatten = in.readByte() != 0;
        specialRequest = in.readString();
        errors = in.createTypedArrayList(ErrorREST.CREATOR);
        bonusItemFlag = in.readByte() != 0;
        taxIncluded = in.readByte() != 0;
        useRelationPrice = in.readByte() != 0;
        uuid = in.readString();
        status = in.readParcelable(ORDER_ITEM_STATUS.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(qty);
        dest.writeDouble(price);
        dest.writeDouble(itemPrice);
        // Each child is written through its own writeToParcel, so the whole subtree is serialised
        // recursively.
        dest.writeTypedList(childItemList);
        dest.writeTypedList(itemAttributeList);
        dest.writeByte((byte) (relation ? 1 : 0));
        dest.writeString(name);
        dest.writeByte((byte) (flatten ? 1 : 0));
        dest.writeString(specialRequest);
        dest.writeTypedList(errors);
        dest.writeByte((byte) (bonusItemFlag ? 1 : 0));
        dest.writeByte((byte) (taxIncluded ? 1 : 0));
        dest.writeByte((byte) (useRelationPrice ? 1 : 0));
        dest.writeString(uuid);
        // Written as a nested parcelable, so ORDER_ITEM_STATUS.writeToParcel stores its ordinal
        // and the enum CREATOR reads it back.
        dest.writeParcelable(status, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<OrderItemAttribute> getItemAttributeList() {
        return itemAttributeList;
    }

    boolean isSimple() {
        // True only for an item with neither attributes nor children, such as one made by the code
        // and name constructor.
        return itemAttributeList.size() == 0 && childItemList.size() == 0;
    }

    public void setQuantity(int qty) {
        this.qty = qty;
    }

    void addQuantity(int qty) {
        // Adds to the current quantity without bounds: a negative argument lowers it, and a sum
        // past Integer.MAX_VALUE wraps negative.
        this.qty += qty;
    }

    public int getQuantity() {
        return qty;
    }

    public List<OrderItem> getChildItemList() {
        return childItemList;
    }

    public String getCode() {
        return code;
    }

    public double getPrice() {
        return price;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public boolean isRelation() {
        return relation;
    }

    public String getName() {
        return name;
    }

    public boolean isFlatten() {
        return flatten;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public String getSpecialRequest() {
        return specialRequest;
    }

    public void setSpecialRequest(String specialRequest) {
        // Null is stored as an empty string, matching the field's default.
        this.specialRequest = specialRequest != null ? specialRequest : "";
    }

    boolean isBonus() {
        return bonusItemFlag;
    }

    public boolean isTaxIncluded() {
        return taxIncluded;
    }

    /*==============================================
            Common methods
    ==============================================*/

    @Override
    public OrderItemAttribute findAttributeByCode(String code) {
        // Returns the first attribute whose code matches; the argument must be non-null because
        // equals is called on it.
        for (OrderItemAttribute attribute : itemAttributeList) {
            if (code.equals(attribute.code)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public OrderItem findRelationByCode(String code) {
        // Searches direct children only and skips entries not flagged as relations, returning the
        // first match.
        for (OrderItem relation : childItemList) {
            if (relation.relation && code.equals(relation.code)) {
                return relation;
            }
        }
        return null;
    }

    @Override
    public void addAttribute(OrderItemAttribute attribute) {
        itemAttributeList.add(attribute);
    }

    @Override
    public void addChild(OrderItem child) {
        // Appends without checking for duplicates or whether the child is a relation node.
        childItemList.add(child);
    }

    @Override
    public OrderItem findChildByUUID(String uuid) {
        // Depth-first pre-order search that checks this item before its children, so a grandchild
        // is found by descending through its relation node; the argument must be non-null.
        if (uuid.equals(this.uuid)) {
            return this;
        }
        for (OrderItem childItem : childItemList) {
            OrderItem found = childItem.findChildByUUID(uuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Callers get a read-only view and cannot add or remove errors through it.
     */
    public List<ErrorREST> getErrors() { return Collections.unmodifiableList(errors); }

    @Override
    public boolean equals(Object o) {
        // Compares code, special request and, recursively, the child and attribute lists;
        // quantity, name, prices, flags, status and uuid are ignored, so two items built from the
        // same menu item with different quantities are equal.
        if (o instanceof OrderItem) {
            OrderItem that = (OrderItem)o;
            return TextUtils.equals(this.code, that.code) &&
                this.childItemList.equals(that.childItemList) &&
                this.itemAttributeList.equals(that.itemAttributeList) &&
                TextUtils.equals(this.specialRequest, that.specialRequest);
        }
        return false;
    }
}
