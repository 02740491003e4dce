package io.dalvimex.snappy.client.model;

/**
 * A reward a customer can redeem at a store by showing a QR code.
 */
public interface StoreRewardItem {

    String getTitle();

    String getDescription();

    /**
     * URL that a store scans to redeem this reward for the given customer.
     */
    String getRedeemURL(String customerId);

    String getImageUrl();
}
