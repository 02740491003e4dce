package io.dalvimex.snappy.client.model.reward;

/**
 * Result of a self-service purchase; a non-empty intentSecret means a 3DS step is still needed.
 */
public class GiftcardPaymentResponse {

    public String intentSecret;

    public String stripeAccountId;
}
