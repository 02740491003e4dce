package io.dalvimex.snappy.client.model.order;

/**
 * One page of the order history; pageNumber is 1-based.
 */
public class OrderHistoryResponseREST {

    public OrderHistoryREST[] currentPage;

    public int pageNumber;

    public int pageSize;

    public int totalSize;
}
