/*
 * A store suggested after payment. It has no setters, so once its private fields are filled they
 * are read only through the getters.
 */
package io.dalvimex.snappy.client.model.reward;

import io.dalvimex.snappy.client.model.store.StoreGPSCoordinate;

/**
 * A store suggested after payment.
 */
public class RecommendedStore {

    private String storeId;
    private String storeName;
    private String address;
    private String storeImgUrl;
    private StoreGPSCoordinate gpsCoordinate;
    /**
     * Starts at 0 when no rating was ever filled in.
     */
    private double userRating;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getAddress() {
        return address;
    }

    public String getStoreImgUrl() {
        return storeImgUrl;
    }

    public StoreGPSCoordinate getGpsCoordinate() {
        return gpsCoordinate;
    }

    public double getUserRating() {
        return userRating;
    }
}
