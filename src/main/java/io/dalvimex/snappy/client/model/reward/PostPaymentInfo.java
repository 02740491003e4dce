package io.dalvimex.snappy.client.model.reward;

import java.util.List;

/**
 * What to show after a payment: stores to try next.
 */
public class PostPaymentInfo {

    private List<RecommendedStore> storeList;

    public List<RecommendedStore> getStoreList() {
        return storeList;
    }
}
