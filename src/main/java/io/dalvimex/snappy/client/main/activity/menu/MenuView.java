/*
 * Shows one store menu as swipeable pages with a tab strip: one page for each menu group the
 * current order may add, plus an optional coupon page in front. The constructor records the
 * requested selection and starts loadMenu. Its callback, displayMenu, builds a fresh pager
 * adapter, wires the tabs and pager together and then applies whichever pending selection was
 * supplied. Page positions shift by one whenever the coupon page is shown, and groupPageIndexes
 * maps group pages back to the full group list so that lookups by code can find their page.
 * Refresh and share calls go to whichever page the adapter last marked as primary.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;

public class MenuView extends LinearLayout implements MenuGroupFragmentListener {

    /**
     * Replaced on every displayMenu call and null until the first menu load gives a result, which
     * is why the refresh, share and selection methods check it first.
     */
    private MenuGroupViewPagerAdaptor fragmentPagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MenuViewListener listener;
    /**
     * Position of this menu within the store's menu array, passed to every group page; stays 0
     * when no menu code matches.
     */
    private int menuIndex = 0;
    /**
     * Only stored and reported back through hasSelectionParent().
     */
    private boolean hasSelectionParent = false;
    FragmentManager fragmentManager;
    /**
     * Item code to show once the menu is loaded; cleared after it is applied so a later reload
     * does not apply it again.
     */
    private String pendingSelectItem;
    private String pendingSelectCategory;
    private MenuReference menu;
    private StoreREST store;
    /**
     * Page to open after loading. When the pending category is found, it is overwritten with the
     * group's position among the added group pages, which does not count the coupon page.
     */
    private int pendingSelectIndex;
    // Index in the menu's full group list of each group page, in page order (coupon page left out).
    private final List<Integer> groupPageIndexes = new ArrayList<>();

    public interface MenuViewListener {
        void onCategorySelected(int index);
        void onMenuLoaded(List<String> menuCategories);
    }

    public MenuView(Context context, StoreREST store, MenuReference menu, boolean hasSelectionParent, String pendingSelectItem, String pendingSelectCategory, FragmentManager fragmentManager, int pendingSelectIndex, MenuViewListener listener) {
        super(context);

        this.listener = listener;
        this.fragmentManager = fragmentManager;
        this.pendingSelectItem = pendingSelectItem;
        this.pendingSelectCategory = pendingSelectCategory;
        this.menu = menu;
        this.store = store;
        this.hasSelectionParent = hasSelectionParent;
        this.pendingSelectIndex = pendingSelectIndex;

        // Without a menu array, menuIndex keeps its default of 0.
        if(store.getMenus() != null) {
            for (int i = 0; i < store.getMenus().length; i++) {
                if (store.getMenus()[i].code.equals(menu.code)) {
                    this.menuIndex = i;
                    break;
                }
            }
        }

        // Loading starts straight from the constructor, so every argument must already be stored
        // above.
        doInit();
    }

    private void doInit() {
        inflate(getContext(), R.layout.menu_view, this);
        setOrientation(LinearLayout.VERTICAL);

        viewPager = findViewById(R.id.menu_group_viewpager);
        tabLayout = findViewById(R.id.menu_group_tabs);
        // The base listener moves the pager to the tapped tab, and the override also tells that
        // page's fragment it became selected; the fragment built by getItem for that position must
        // be a SystemBaseTabFragment for the cast to pass.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                if(fragmentPagerAdapter != null) {
                    SystemBaseTabFragment menuGroupFragment = (SystemBaseTabFragment)fragmentPagerAdapter.getItem(tab.getPosition());
                    menuGroupFragment.onSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        loadMenu();
    }

    private void loadMenu() {
        // displayMenu runs as the callback with the loaded menu; a null result leaves the view
        // without pages.
        this.menu.loadMenu(getContext(), this.store.getStoreId(), this::displayMenu, false);
    }

    private void displayMenu(StoreMenuREST menuREST) {
        if (menuREST == null)
            return;

        // A new adapter is made for each load, so pages from an earlier load are dropped rather
        // than merged.
        MenuGroupViewPagerAdaptor viewPagerAdaptor = fragmentPagerAdapter = new MenuGroupViewPagerAdaptor(fragmentManager);

        List<StoreMenuGroup> menuGroupList = menuREST.getMenuGroups();
        // Cleared together with the new adapter so the stored indexes describe only the current
        // pages.
        groupPageIndexes.clear();
        boolean categoryFound = false;

        // The coupon page goes first, so when it is shown every group page sits one position to
        // the right of its entry in groupPageIndexes.
        boolean couponShown = store.getFeatures().couponSupported && store.settings.cpSettings.showCouponInMenu;
        if (couponShown) {
            MenuCouponViewFragment menuCouponViewFragment = MenuCouponViewFragment.createInstance();
            viewPagerAdaptor.addMenuGroup(menuCouponViewFragment,
                    getContext().getString(R.string.rewards_coupons));
        }

        if(menuGroupList != null) {
            // Skip hidden groups and groups that can't be added to the order
            int index = 0;
            int selectableIndex = 0;
            MenuGroupFragment menuGroupFragment;
            for (StoreMenuGroup menuGroup : menuGroupList) {
                if(menuGroup.isHidden()) {
                    index++;
                    continue;
                }

                // Check available at this store for sale type
                OrderREST order = SnappySingleton.getOrder();
                // With no current order, the remaining groups get no page.
                if (order == null) {
                    continue;
                }

                try {
                    if (!order.canAdd(getContext(), menuGroup.getSaleType())) {
                        // A group whose sale type the order rejects is skipped but still advances
                        // index, so later positions keep matching the full group list.
                        index++;
                        continue;
                    }

                    // selectableIndex counts only groups that get a page, so it is the group's
                    // page position before the coupon offset; the third added group gives 2.
                    if(TextUtils.equals(menuGroup.getCode(), pendingSelectCategory)) {
                        pendingSelectIndex = selectableIndex;
                        categoryFound = true;
                    }

                    // Both branches create the same fragment type; the last flag is false for
                    // list-view groups and true for the rest.
                    if(menuGroup.isListView()) {
                        menuGroupFragment = MenuGroupListViewFragment.createInstance(menuIndex,
                                index, false);
                    }
                    else {
                        menuGroupFragment = MenuGroupListViewFragment.createInstance(menuIndex, index, true);
                    }
                    viewPagerAdaptor.addMenuGroup(menuGroupFragment, menuGroup.getName());
                    groupPageIndexes.add(index);
                    index++;
                    selectableIndex++;
                } catch (Exception ex) {
                    // A group that throws while being checked or built gets no page, but index
                    // still advances so it stays aligned with the full list.
                    index++;
                }



            }
        }

        viewPager.setAdapter(viewPagerAdaptor);

        // Reports each new page position to the listener; the position counts the coupon page when
        // it is shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                if(listener != null) listener.onCategorySelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Tabs take their titles from getPageTitle, so tab order matches the order in which
        // addMenuGroup was called.
        tabLayout.setupWithViewPager(viewPager);

        // Because getItemPosition returns POSITION_NONE, this call makes the pager rebuild every
        // page it already holds.
        viewPagerAdaptor.notifyDataSetChanged();

        // Three cases are checked in order. A found category with an item selects that item on the
        // category's page (selectItem adds the coupon offset). An item alone is located by its
        // code. Otherwise only the page is opened. A pendingSelectIndex of 0 falls through to the
        // later cases.
        if(!TextUtils.isEmpty(pendingSelectCategory) && pendingSelectIndex > 0 && pendingSelectItem != null) {
            selectItem(pendingSelectItem, pendingSelectIndex);
            pendingSelectCategory = null;
            pendingSelectItem = null;
        }
        else if(pendingSelectItem != null) {
            selectItem(pendingSelectItem);
            pendingSelectItem = null;
        }
        else if(pendingSelectIndex > 0 || categoryFound) {
            // Example: with the coupon page shown and the category at group position 2, the pager
            // opens page 3. An index passed in without a matching category is used as a raw page
            // position.
            selectIndex(categoryFound && couponShown ? pendingSelectIndex + 1 : pendingSelectIndex);
        }

        // The title list includes the coupon page title when that page is shown.
        if(listener != null) listener.onMenuLoaded(((MenuGroupViewPagerAdaptor) fragmentPagerAdapter).getTitleList());
    }

    /**
     * Refreshes only the page the adapter last recorded as primary.
     */
    public void onRefresh() {
        if(fragmentPagerAdapter == null) return;

        MenuGroupFragment menuGroupFragment = fragmentPagerAdapter.getCurrentFragment();
        if(menuGroupFragment != null) {
            menuGroupFragment.onRefresh(true);
        }
    }

    public MenuReference getMenu() {
        return menu;
    }

    /**
     * Share details come from the current page, and are null before any page has become primary.
     */
    public String getShareUrl() {
        if(fragmentPagerAdapter == null) return null;

        MenuGroupFragment menuGroupFragment = fragmentPagerAdapter.getCurrentFragment();
        if(menuGroupFragment != null) {
            return menuGroupFragment.getShareUrl(this.store.getStoreId());
        }
        return null;
    }

    public String getShareImageUrl() {
        if(fragmentPagerAdapter == null) return null;

        MenuGroupFragment menuGroupFragment = fragmentPagerAdapter.getCurrentFragment();
        if(menuGroupFragment != null) {
            return menuGroupFragment.getShareImageUrl();
        }
        return null;
    }

    public String getShareTitle() {
        if(fragmentPagerAdapter == null) return null;

        MenuGroupFragment menuGroupFragment = fragmentPagerAdapter.getCurrentFragment();
        if(menuGroupFragment != null) {
            return menuGroupFragment.getShareTitle();
        }
        return null;
    }

    public boolean hasSelectionParent() {
        return hasSelectionParent;
    }

    /**
     * The pager is moved only when the index differs from its current page.
     */
    public void selectCategory(int index) {
        if (index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index);
        }
    }

    private void selectIndex(int index) {
        if (fragmentPagerAdapter == null) return;
        // Out-of-range indexes are ignored without any change.
        if (index >= 0 && index < fragmentPagerAdapter.getCount()) {
            viewPager.setCurrentItem(index);
        }
    }


    public void selectItem(String itemCode) {
        // A null group index means the code was not found, and nothing is selected. The lookup
        // gives the index in the full group list, which becomes the group's page index here
        // (-1, out of range, when the group has no page).
        Integer index = this.menu.getGroupIndexByCode(itemCode);
        if(index != null) selectItem(itemCode, groupPageIndexes.indexOf(index));
    }

    /**
     * index is a group page position that does not count the coupon page. Selecting the tab also
     * moves the pager through the tab listener, and the group fragment is then told which item to
     * show.
     */
    public void selectItem(String itemCode, int index) {
        if(fragmentPagerAdapter == null) return;

        // When the coupon page is shown, both the tab and the fragment lookup add 1 to step past
        // it; index 0 selects tab 1, the first group page.
        if (store.getFeatures().couponSupported && store.settings.cpSettings.showCouponInMenu) {
            if(index >= 0 && index < (fragmentPagerAdapter.mFragmentList.size() + 1)) {
                TabLayout.Tab tab = tabLayout.getTabAt(index + 1);
                if (tab != null) {
                    tab.select();
                }

                ((MenuGroupFragment) fragmentPagerAdapter.mFragmentList.get(index + 1)).selectItem(itemCode);
            }
        } else {
            if(index >= 0 && index < (fragmentPagerAdapter.mFragmentList.size())) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    tab.select();
                }

                ((MenuGroupFragment) fragmentPagerAdapter.mFragmentList.get(index)).selectItem(itemCode);
            }
        }
    }

    public int getCurrentTabIndex() {
        return this.viewPager.getCurrentItem();
    }

    @Override
    public void onAddMenuItem(MenuItem menuItem) {

    }

    /**
     * Keeps pages and titles in two parallel lists in insertion order, so position n in one
     * matches position n in the other. The pager gets each page by position through getItem.
     */
    private class MenuGroupViewPagerAdaptor extends FragmentStatePagerAdapter {

        private MenuGroupFragment mCurrentFragment;
        private final List<MenuGroupFragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        MenuGroupViewPagerAdaptor(FragmentManager manager) {
            super(manager);
        }

        MenuGroupFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * The pager calls this with the page it shows in full; caching it gives onRefresh and the
         * share getters their target. The cast requires each page object to be a
         * MenuGroupFragment.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = (MenuGroupFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addMenuGroup(MenuGroupFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        List<String> getTitleList() {return mFragmentTitleList;}

        /**
         * POSITION_NONE makes the pager treat every page as changed and rebuild it on
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
