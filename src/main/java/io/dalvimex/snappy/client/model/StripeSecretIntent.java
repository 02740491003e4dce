package io.dalvimex.snappy.client.model;

/**
 * Client secret of a Stripe setup intent.
 */
public class StripeSecretIntent {

    private String secret;

    public String getSecret() {
        return secret;
    }
}
