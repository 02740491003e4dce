package io.dalvimex.snappy.client.model.reward;

/**
 * One entry of the rewards history.
 */
public class RewardTransaction {

    /**
     * Epoch millis.
     */
    public long transactionDate;

    public double amount;

    public int pointAmount;

    public String name;

    public String storeName;
}
