/*
 * Shows one group of a store menu as a card roulette in which each card is a menu item, and
 * exposes the current card for sharing. createInstance stores the menu and group indexes as
 * arguments, and onCreate resolves them against the store in SnappySingleton. doViewCreate wires
 * an anonymous MenuGroupAdapter whose order access and add and detail actions go to the hosting
 * activity through OnFragmentInteractionListener. The share getters build a title, link and image
 * address from whichever card is current.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.card_roulette.SnappyRouletteCardView;

public class MenuGroupCardRouletteViewFragment extends SystemBaseTabFragment implements MenuGroupFragment {

    /**
     * Argument keys written by createInstance and read back in onCreate.
     */
    private static final String ARGUMENT_MENU_GROUP_INDEX_KEY = "menuGroupIndex";
    private static final String ARGUMENT_MENU_INDEX_KEY = "menuIndex";

    /**
     * Stays null when onCreate cannot find the menu or group, and is passed to the adapter as is.
     */
    private StoreMenuGroup menuGroup;

    private MenuGroupAdapter adapter;

    /**
     * Created in doViewCreate; selectItem, getMenuItem and onRefresh rely on it.
     */
    SnappyRouletteCardView cardRoulette;

    public MenuGroupCardRouletteViewFragment() {
        super(true);
    }

    public static MenuGroupCardRouletteViewFragment createInstance(int menuIndex, int menuGroupIndex) {
        MenuGroupCardRouletteViewFragment fragment = new MenuGroupCardRouletteViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_MENU_GROUP_INDEX_KEY, menuGroupIndex);
        args.putInt(ARGUMENT_MENU_INDEX_KEY, menuIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement this fragment's listener; attaching to any other
        // context throws, so the cast in getListener holds for the value set here.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement" + OnFragmentInteractionListener.class.getName());
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    private OnFragmentInteractionListener getListener() {
        return (OnFragmentInteractionListener) mListener;
    }

    @Override
    public void selectItem(String itemCode) {
        if (adapter != null && cardRoulette != null) {
            int position = adapter.getPositionByItemCode(itemCode);
            if (position > 0) {
                cardRoulette.setSelection(position);
            }
        }
    }

    /**
     * Extends the base tab listener with the order and the add and detail actions that the card
     * adapter forwards.
     */
    public interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {
        void onAddMenuItem(MenuItem menuItem, View v, boolean showConfiguration);

        void onMenuItemDetail(MenuItem menuItem, View v);

        OrderREST getOrder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments that createInstance sets.
        int menuGroupIndex = getArguments().getInt(ARGUMENT_MENU_GROUP_INDEX_KEY);
        int menuIndex = getArguments().getInt(ARGUMENT_MENU_INDEX_KEY);
        StoreREST store = SnappySingleton.getStore();
        // The menu index is checked against the menu array length; the group index is left to
        // getGroupByIndex, whose null result is logged.
        if (store != null && store.getMenus() != null && store.getMenus().length > menuIndex) {

            StoreMenuGroup menuGroup = store.getMenus()[menuIndex].getGroupByIndex(menuGroupIndex);
            if (menuGroup != null) {
                this.menuGroup = menuGroup;
            } else {
                Log.e("Menu", "No menu group available for the given group index of " + menuGroupIndex);
            }
        } else {
            Log.e("Menu", "Menu isn't available for the current store for the given menu index of " + menuIndex);
        }
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each hook checks getListener for null before calling the activity; getOrder then returns
        // null, which the adapter treats as no order.
        adapter = new MenuGroupAdapter(getContext(), menuGroup) {
            @Override
            OrderREST getOrder() {
                return getListener() == null ? null : getListener().getOrder();
            }

            @Override
            protected void onAddMenuItem(MenuItem itemP, View v) {
                // Cards added from the roulette pass false for showConfiguration.
                if (getListener() != null)
                    getListener().onAddMenuItem(itemP, v, false);
            }

            @Override
            protected void onMenuItemDetail(MenuItem itemP, View v) {
                if (getListener() != null)
                    getListener().onMenuItemDetail(itemP, v);
            }
        };

        cardRoulette = new SnappyRouletteCardView(getContext());
        cardRoulette.setAdapter(adapter);

        // The roulette fills a RelativeLayout that is given a fixed id as the fragment's root
        // view.
        RelativeLayout rootView = new RelativeLayout(getContext());
        rootView.setId(R.id.snappy_view_root);
        rootView.addView(cardRoulette, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    /**
     * Reads the item at the roulette's current position; only valid after doViewCreate has set
     * adapter and cardRoulette.
     */
    public MenuItem getMenuItem() {
        return (MenuItem) adapter.getItem(cardRoulette.getCurrentPosition());
    }

    @Override
    public String getShareImageUrl() {
        String imageUrl = null;
        MenuItem item = getMenuItem();
        if (item != null && item.getImageURL() != null) {
            // The item's image path is appended to a fixed base address; the result is null when
            // there is no item or no image.
            imageUrl = "http://menuapp.example/v1" + getMenuItem().getImageURL();
        }

        return imageUrl;
    }

    @Override
    public String getShareUrl(String storeTypePathParam) {
        String companyId = null;

        MenuItem item = getMenuItem();
        if (item != null) {
            companyId = AppConstants.SHARE_URL + "/" + storeTypePathParam + "/" + menuGroup.getCode() + "/" + item.code;
        }

        return companyId;
    }

    @Override
    public String getShareTitle() {
        String shareTitle = null;
        MenuItem item = getMenuItem();
        if (item != null) {
            // The item name fills the placeholder of the share_menu_title string.
            shareTitle = String.format(getContext().getString(R.string.share_menu_title), item.name);
        }

        return shareTitle;
    }

    @Override
    public void onRefresh(boolean fromNetwork) {
        // fromNetwork is not read; the refresh is handed to the roulette as is.
        cardRoulette.onRefresh();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean hasActionBar() {
        // The roulette tab shows no action bar.
        return false;
    }

    @Override
    public void onSelected() {

    }
}
