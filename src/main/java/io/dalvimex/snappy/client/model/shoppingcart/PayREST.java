package io.dalvimex.snappy.client.model.shoppingcart;

import io.dalvimex.snappy.client.model.order.OrderREST;

/**
 * Payment request for an order; paymentType is "ONLINE", "MEMBERSHIP" or "OFFLINE".
 */
public class PayREST {

    public double tip;

    /**
     * Tip for the store, next to the tip for the staff.
     */
    public double secondaryTip;

    public String paymentMethodId;

    public String paymentToken;

    public OrderREST order;

    public String orderId;

    public String paymentType;

    public PayREST(double tip, double secondaryTip, String paymentMethodId, String paymentToken, OrderREST order, String orderId, String paymentType) {
        this.tip = tip;
        this.secondaryTip = secondaryTip;
        this.paymentMethodId = paymentMethodId;
        this.paymentToken = paymentToken;
        this.order = order;
        this.orderId = orderId;
        this.paymentType = paymentType;
    }
}
