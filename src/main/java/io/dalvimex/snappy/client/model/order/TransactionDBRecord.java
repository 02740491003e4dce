package io.dalvimex.snappy.client.model.order;

/**
 * State of a payment transaction (cp/payment/{id}).
 */
public class TransactionDBRecord {

    public static final String STATUS_FAILED = "FAILED";

    public String status;

    /**
     * Processor message; shown when the charge failed.
     */
    public String responseMsg;

    public boolean isFailedCharge() {
        return STATUS_FAILED.equals(status);
    }
}
