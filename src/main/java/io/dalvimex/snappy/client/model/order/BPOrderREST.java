package io.dalvimex.snappy.client.model.order;

/**
 * An order as a bill (cp/bill/{id}): the order plus its totals.
 */
public class BPOrderREST extends OrderREST {

    /**
     * Negative when a discount applies.
     */
    public double discountTotal;

    public double deliveryCharge;

    public double taxTotal;

    public double tip;

    public double totalAmount;

    public BPOrderREST() {

    }
}
