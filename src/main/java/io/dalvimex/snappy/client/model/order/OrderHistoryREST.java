package io.dalvimex.snappy.client.model.order;

/**
 * Summary of a past order, one row of the order history.
 */
public class OrderHistoryREST {

    public String orderId;
    public String displayId;
    public String storeId;
    public String storeName;
    public String storeImage;
    public String orderStatus;
    /**
     * Epoch millis.
     */
    public long createTime;
    public double totalAmount;
}
