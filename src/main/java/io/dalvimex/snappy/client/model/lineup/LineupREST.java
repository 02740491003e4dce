package io.dalvimex.snappy.client.model.lineup;

/**
 * Request to join a store's waiting list (waitinglist/).
 */
public class LineupREST {

    public String storeId;

    public String name;

    public String telephone;

    /**
     * Party size.
     */
    public int size;

    /**
     * Code of the chosen TableCategorySetting, if the store has table categories.
     */
    public String tableCategoryCode;

    public String cpAdditionalRequest;

    public LineupREST() {

    }
}
