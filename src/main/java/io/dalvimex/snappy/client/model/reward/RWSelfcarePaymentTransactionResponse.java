package io.dalvimex.snappy.client.model.reward;

/**
 * Result of a self-service membership deposit; same shape as a gift card purchase result.
 */
public class RWSelfcarePaymentTransactionResponse extends GiftcardPaymentResponse {
}
