package io.dalvimex.snappy.client.model.menu;

/**
 * Holds a coupon code and the quantity it grants, as public fields.
 */
public class BonusCoupon {

    /**
     * Coupon Code for bonus
     */
    public String code;

    /**
     * Quantity
     */
    public int qty;


}
