package io.dalvimex.snappy.client.model.reward;

/**
 * A customer's reward balance at a store, as returned after redeeming points.
 */
public class CustomerRewards {

    public String storeId;

    public int points;

    public double balance;
}
