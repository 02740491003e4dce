/*
 * Declares what any configurable order entry must offer: quantity and special-request access,
 * adding attributes and children, and lookups of a child by uuid and of an attribute or relation
 * by code.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcelable;

import java.util.List;

public interface OrderConfigurableItem extends Parcelable {
    List<OrderItem> getChildItemList();
    OrderItem findChildByUUID(String uuid);
    String getSpecialRequest();
    void setSpecialRequest(String s);
    String getCode();
    String getName();
    int getQuantity();
    void setQuantity(int qty);
    OrderItemAttribute findAttributeByCode(String code);
    OrderItem findRelationByCode(String code);
    void addAttribute(OrderItemAttribute attr);
    void addChild(OrderItem child);
    String getUuid();
}
