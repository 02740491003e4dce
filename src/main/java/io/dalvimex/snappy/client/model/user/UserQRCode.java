package io.dalvimex.snappy.client.model.user;

/**
 * Short-lived token that identifies the customer in a rewards QR code.
 */
public class UserQRCode {

    public String qrCodeToken;

    public int expiredTimeInSeconds;
}
