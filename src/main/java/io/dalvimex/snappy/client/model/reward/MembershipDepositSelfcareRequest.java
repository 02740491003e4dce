/*
 * Request body for a membership deposit by telephone, with store, amount, payment token or method
 * and billing details, and paymentType starting as "ONLINE".
 */
package io.dalvimex.snappy.client.model.reward;

public class MembershipDepositSelfcareRequest {
    public String transactionId;

    public String storeId;

    public String telephone;

    public String paymentType = "ONLINE";

    public String paymentToken;

    public String paymentMethodId;

    public String billingEmail;

    public String billingName;

    public String billingTelephone;

    public String billingPostalCode;

    public double amount;
}
