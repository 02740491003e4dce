/*
 * Request body for buying a gift card, with store, sender, receiver mobile, message, design index,
 * amount and billing details, and a payment type preset to "ONLINE" until a caller replaces it.
 */
package io.dalvimex.snappy.client.model.reward;

public class GiftcardSelfcareRequest {
    public String returnUrl;

    public String transactionId;

    public String storeId;

    public String customMessage;

    public String senderName;

    public String receiverMobile;

    public String paymentType = "ONLINE";

    public String paymentToken;

    public String paymentMethodId;

    public String billingEmail;

    public String billingName;

    public String billingTelephone;

    public String billingPostalCode;

    public int designIndex;

    public double amount;

}
