/*
 * Model of a news post for a store or group, with a layout, an action and the stores it applies
 * to, plus a shared placeholder instance.
 */
package io.dalvimex.snappy.client.model.store;

import java.util.ArrayList;

public class StoreNewsREST {
    public static final StoreNewsREST PLACE_HOLDER = new StoreNewsREST();

    /**
     * Compares by identity, so only the shared PLACE_HOLDER instance counts, not another object
     * with the same field values.
     */
    public boolean isPlaceHolder(){
        return this == PLACE_HOLDER;
    }
    public enum NEWS_TYPE {
        STANDARD,
        HORIZONTAL1;
    }

    public enum NEWS_ACTION_TYPE {
        STORE_NEWS,
        DISH_NEWS,
        UNKNOWN,
        SHARE,
        COUPON,
        EXTERNAL_URL;
    }

    public static class NewsAction {
        public String actionTitle;

        public String actionUrl;

        public String actionDescription;

        /**
         * Starts as UNKNOWN, so an action whose type was never set still has a non-null type.
         */
        public NEWS_ACTION_TYPE actionType = NEWS_ACTION_TYPE.UNKNOWN;

    }

    public String uuId;

    public String storeId;

    public String groupId;

    public String title;

    public String imgUrl;

    public NEWS_TYPE layout;

    public NEWS_ACTION_TYPE type;

    public NewsAction action;

    public ArrayList<String> applicableStores;

    public String content;

    public String couponCode;

}
