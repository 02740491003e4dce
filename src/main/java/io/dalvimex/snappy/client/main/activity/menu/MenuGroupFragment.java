package io.dalvimex.snappy.client.main.activity.menu;

import androidx.fragment.app.Fragment;

/**
 * A page of the menu view pager (a menu group, or the coupon tab). The pages are
 * SystemBaseTabFragments; MenuView talks to the current one through this interface.
 */
public interface MenuGroupFragment {

    Fragment getFragment();

    void onRefresh(boolean showLoading);

    String getShareUrl(String storeId);

    String getShareImageUrl();

    String getShareTitle();

    /**
     * Scrolls the page to the item with this code.
     */
    void selectItem(String itemCode);
}
