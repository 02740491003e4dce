package io.dalvimex.snappy.client.model.menu;

import android.text.TextUtils;

import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.order.ScheduleREST;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store menu as fetched from the server: groups of items plus the menu-wide schedule.
 */
public class StoreMenuREST {

    private String code;

    private String name;

    private Image[] images;

    private List<StoreMenuGroup> menuGroups;

    private ScheduleREST schedule;

    /**
     * Epoch millis of the last change on the server.
     */
    private long lastUpdateDate;

    /**
     * Item code to item, built by postLoad.
     */
    private transient Map<String, MenuItem> itemsByCode = new HashMap<>();

    public String getName() {
        return name;
    }

    public Image[] getImages() {
        return images;
    }

    public List<StoreMenuGroup> getMenuGroups() {
        return menuGroups;
    }

    public ScheduleREST getSchedule() {
        return schedule;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Links every item to this menu and to its group, and indexes the items by code. Called once
     * after the menu is fetched.
     */
    public void postLoad() {
        itemsByCode = new HashMap<>();
        if (menuGroups == null) {
            return;
        }
        for (StoreMenuGroup group : menuGroups) {
            for (MenuItem item : group.getMenuItems()) {
                item.parentMenu = this;
                item.parentGroup = group;
                // The first group listing an item owns it.
                if (item.code != null && !itemsByCode.containsKey(item.code)) {
                    itemsByCode.put(item.code, item);
                }
            }
        }
    }

    /**
     * The item with that code in any group, or null.
     */
    public MenuItem getItemByCode(String itemCode) {
        if (itemsByCode == null || itemsByCode.isEmpty()) {
            postLoad();
        }
        return itemsByCode.get(itemCode);
    }

    /**
     * Index into getMenuGroups() of the group with that code, or else of the first group that
     * holds an item with that code (MenuView passes item codes); null when neither exists.
     */
    public Integer getGroupByCode(String code) {
        if (menuGroups == null || code == null) {
            return null;
        }
        for (int i = 0; i < menuGroups.size(); i++) {
            if (TextUtils.equals(code, menuGroups.get(i).getCode())) {
                return i;
            }
        }
        for (int i = 0; i < menuGroups.size(); i++) {
            for (MenuItem item : menuGroups.get(i).getMenuItems()) {
                if (code.equals(item.code)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * The group at that index of getMenuGroups(), or null when out of range.
     */
    public StoreMenuGroup getGroupByIndex(int index) {
        if (menuGroups == null || index < 0 || index >= menuGroups.size()) {
            return null;
        }
        return menuGroups.get(index);
    }
}
