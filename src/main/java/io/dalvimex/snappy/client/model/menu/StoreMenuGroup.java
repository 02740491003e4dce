/*
 * Holds one menu category as read from the server, with read-only getters that turn missing images
 * or items into null or empty results. saleType starts as ALL unless something sets it.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.Images;
import io.dalvimex.snappy.client.model.order.ScheduleREST;

/**
 * One group (category) of a store menu.
 */
public class StoreMenuGroup {

    private String code;

    private String name;

    private Images images;

    private MenuItem[] menuItems;

    private MenuItem.SALE_TYPE saleType = MenuItem.SALE_TYPE.ALL;

    private ScheduleREST schedule;

    private boolean hidden;

    private boolean listView;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The first MAIN image, or null.
     */
    public String getImageURL() {
        // Each check guards one missing level, so a group with no images, no MAIN array or an
        // empty MAIN array yields null. Otherwise the url of the first MAIN entry is returned.
        if (images != null && images.MAIN != null && images.MAIN.length > 0) {
            return images.MAIN[0].url;
        }
        return null;
    }

    /**
     * Never null; an empty array when the group has no items.
     */
    public MenuItem[] getMenuItems() {
        // A new empty array is made on each call when items are missing, so callers can loop
        // without a null check.
        return menuItems != null ? menuItems : new MenuItem[0];
    }

    public MenuItem.SALE_TYPE getSaleType() {
        return saleType;
    }

    public ScheduleREST getSchedule() {
        return schedule;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isListView() {
        return listView;
    }
}
