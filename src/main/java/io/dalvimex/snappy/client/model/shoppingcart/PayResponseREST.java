package io.dalvimex.snappy.client.model.shoppingcart;

import io.dalvimex.snappy.client.model.reward.OrderBonus;

/**
 * Result of paying an order. A non-empty intentSecret needs a Stripe confirmation; paymentType
 * "GLOBAL_PAYMENTS" needs the redirectUrl flow.
 */
public class PayResponseREST {

    public String orderId;

    public String displayId;

    public String intentSecret;

    public String stripeAccountId;

    public String paymentType;

    public String redirectUrl;

    /**
     * Lottery result, when the store runs one.
     */
    public OrderBonus orderBonus;
}
