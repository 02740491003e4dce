/*
 * Settings shared by a group of stores, with each sharing flag on by default and features starting
 * as StoreFeatures.EMPTY.
 */
package io.dalvimex.snappy.client.model.store;

import java.util.ArrayList;
import java.util.List;

public class StoreGroup {

    public boolean giftCardShared = true;
    public boolean dataShared = true;
    public boolean couponShared = true;

    public String wechatKey;

    public StoreFeatures features = StoreFeatures.EMPTY;

    public StoreSettings settings = new StoreSettings();

    String groupId;

    private List<String> storeIds = new ArrayList<>();

}
