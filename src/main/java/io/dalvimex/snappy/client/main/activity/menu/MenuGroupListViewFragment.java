/*
 * Shows one menu group of the current store as a one-column list or a two-column grid of item
 * cards. onCreate looks the group up from the menu and group indexes in its arguments, and
 * doViewCreate builds the RecyclerView. Two inner adapters keep only the items whose sale type the
 * host's order accepts, and a shared holder binds each card's name, tags, price, stock state,
 * description, count and image. Add and remove taps go to the host activity through
 * OnFragmentInteractionListener, which onAttach requires. A selectItem call made before the view
 * exists is stored and replayed 100 ms after the view is built.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.GridSpacingItemDecoration;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class MenuGroupListViewFragment extends SystemBaseTabFragment implements MenuGroupFragment {


  /**
   * Argument keys written by createInstance and read back in onCreate; both sides must use the
   * same keys.
   */
  private static final String ARGUMENT_MENU_GROUP_INDEX_KEY = "menuGroupIndex";
  private static final String ARGUMENT_MENU_INDEX_KEY = "menuIndex";
  private static final String ARGUMENT_LAYOUT_GRID = "layoutGrid";

  /**
   * Stays null when the store, menu or group lookup in onCreate fails; doViewCreate then shows an
   * error toast and doSelectItem does nothing.
   */
  private StoreMenuGroup menuGroup;

  /**
   * True selects the two-column grid adapter and card layout, and also hides the group title
   * image.
   */
  private boolean isGrid = false;

  /**
   * Android recreates fragments through this no-argument constructor, so indexes and layout mode
   * must be passed through createInstance rather than constructor parameters.
   */
  public MenuGroupListViewFragment() {
    super(true);
  }

  /**
   * For example, createInstance(0, 2, true) stores menuIndex 0, menuGroupIndex 2 and grid mode, so
   * onCreate later shows the third group of the first menu as a grid.
   */
  public static MenuGroupListViewFragment createInstance(int menuIndex, int menuGroupIndex, boolean isGrid) {
    MenuGroupListViewFragment fragment = new MenuGroupListViewFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT_MENU_GROUP_INDEX_KEY, menuGroupIndex);
    args.putInt(ARGUMENT_MENU_INDEX_KEY, menuIndex);
    args.putBoolean(ARGUMENT_LAYOUT_GRID, isGrid);
    fragment.setArguments(args);
    return fragment;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement the listener; failing fast here is what lets getListener
    // cast mListener from the base class without a type check.
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement" + OnFragmentInteractionListener.class.getName());
    }
  }

  private OnFragmentInteractionListener getListener() {
    return (OnFragmentInteractionListener) mListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes the arguments bundle was set by createInstance; the indexes are read into locals and
    // only the resolved group is kept.
    int menuGroupIndex = getArguments().getInt(ARGUMENT_MENU_GROUP_INDEX_KEY);
    int menuIndex = getArguments().getInt(ARGUMENT_MENU_INDEX_KEY);
    isGrid = getArguments().getBoolean(ARGUMENT_LAYOUT_GRID, false);

    StoreREST store = SnappySingleton.getStore();
    // Guards against a missing store or menu array and an index past the end; with 2 menus,
    // menuIndex 2 fails this check and menuGroup stays null.
    if (store == null || store.getMenus() == null || store.getMenus().length <= menuIndex) {
      Log.e("Menu", "Menu isn't available for the current store for the given menu index of " + menuIndex);
      return;
    }
    // getGroupByIndex returning null means the group index does not exist in this menu.
    StoreMenuGroup group = store.getMenus()[menuIndex].getGroupByIndex(menuGroupIndex);
    if (group == null) {
      Log.e("Menu", "No menu group available for the given group index of " + menuGroupIndex);
      return;
    }
    menuGroup = group;
  }

  private NestedScrollView scrollView;
  private ConstraintLayout noItemView;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;

  @Override public View onCreateView(
      LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  protected View doViewCreate(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_menu_menu_group_tableview, container, false);
    ImageView imageView = view.findViewById(R.id.menu_group_title_image);
    // Without a group the list widgets are never looked up, so scrollView and recyclerView stay
    // null and onRefresh and doSelectItem skip their work.
    if (menuGroup == null) {
      Toast.makeText(getContext(), R.string.error_menu_group, Toast.LENGTH_LONG).show();
      return view;
    } else {
      String url = menuGroup.getImageURL();
      // The title image is shown only in list mode and only when the group has an image URL;
      // otherwise it is hidden so it takes no space.
      if (url != null && !isGrid) {
        ImageLoader.loadImage(getActivity(), imageView, url, 0);
      } else {
        imageView.setVisibility(View.GONE);
      }
    }
    //noinspection ConstantConditions

    scrollView = view.findViewById(R.id.menu_group_sv);
    recyclerView = view.findViewById(R.id.menu_group_rv);
    noItemView = view.findViewById(R.id.menu_group_no_items);
    if (isGrid) {
      // Two columns, with spacing taken from the small_padding dimension.
      layoutManager = new GridLayoutManager(getActivity(), 2);
      final int DIVIDER_WIDTH = getResources().getDimensionPixelSize(R.dimen.small_padding);
      recyclerView.addItemDecoration(
          new GridSpacingItemDecoration(2, DIVIDER_WIDTH, true));
      MenuGroupRecyclerGridViewAdapter adapter = new MenuGroupRecyclerGridViewAdapter(menuGroup);
      recyclerView.setAdapter(adapter);
      // The adapter has already filtered out items the order cannot add, so an empty list here
      // swaps the scroll view for the no-items view.
      if (Utils.isEmpty(adapter.menuItems)) {
        scrollView.setVisibility(View.GONE);
        noItemView.setVisibility(View.VISIBLE);
      } else {
        scrollView.setVisibility(View.VISIBLE);
        noItemView.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
      }
    } else {
      // List mode attaches the adapter only when it has items; with no items the RecyclerView has
      // no adapter and onRefresh does nothing.
      layoutManager = new LinearLayoutManager(getActivity());
      MenuGroupRecyclerLinearViewAdapter adapter = new MenuGroupRecyclerLinearViewAdapter(menuGroup);
      if (Utils.isEmpty(adapter.menuItems)) {
        scrollView.setVisibility(View.GONE);
        noItemView.setVisibility(View.VISIBLE);
      } else {
        scrollView.setVisibility(View.VISIBLE);
        noItemView.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
      }
    }
    // The layout manager is kept in a field because doSelectItem uses it to find row views.
    recyclerView.setLayoutManager(layoutManager);
    // A selection stored before the view existed is replayed 100 ms later on the main thread,
    // giving the RecyclerView time to lay out rows, and is then cleared so it runs once.
    if (selectedItem != null) {
      new Handler(Looper.getMainLooper()).postDelayed(
          () -> {
            doSelectItem(selectedItem);
            selectedItem = null;
          }, 100);
    }
    return view;
  }

  /**
   * This tab has no share content, so the title, image and URL getters all return null.
   */
  @Override
  public String getShareTitle() {
    return null;
  }

  @Override
  public String getShareImageUrl() {
    return null;
  }

  @Override
  public String getShareUrl(String baseUrl) {
    return null;
  }

  @Override public Fragment getFragment() {
    return this;
  }

  @Override
  public boolean hasActionBar() {
    return false;
  }

  @Override
  public void onSelected() {
  }

  /**
   * Item code waiting for the view to be created; set by selectItem and consumed in doViewCreate.
   */
  private String selectedItem;

  /**
   * Finds the item's position among menuGroup.getMenuItems() and scrolls the outer scroll view to
   * that row's top edge. For example, a code matching the third item gives pos 2; if row 2 has no
   * laid-out view, scrollTo stays 0 and the view scrolls to the top. If no code matches, nothing
   * scrolls.
   */
  private void doSelectItem(String menuItemCode) {
    if (menuGroup == null || layoutManager == null || scrollView == null) {
      return;
    }
    int pos = -1;

    // calculate the index
    int index = 0;
    //noinspection ConstantConditions
    for (MenuItem item : menuGroup.getMenuItems()) {
      if (Utils.isEqual(menuItemCode, item.code)) {
        pos = index;
        break;
      }
      index++;
    }

    if (pos >= 0) {
      // Scroll to that position
      int scrollTo = 0;
      View view = layoutManager.findViewByPosition(pos);
      if (view != null) {
        scrollTo = view.getTop();
      }
      scrollView.scrollTo(0, scrollTo);
    }
  }

  /**
   * Scrolls right away when the view exists; otherwise stores the code for doViewCreate to replay.
   */
  @Override
  public void selectItem(String itemCode) {
    if (getView() != null) {
      doSelectItem(itemCode);
    } else {
      selectedItem = itemCode;
    }
  }

  /**
   * Rebinds every visible row so counts and prices follow the current order; the adapter's
   * filtered item list is built once in its constructor and is not recomputed here.
   */
  @Override public void onRefresh(boolean showLoading) {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {

    /**
     * May return null; every caller in this file checks for null before using the order.
     */
    OrderREST getOrder();

    /**
     * isFromCard is true when the whole card was tapped and false when the add button was used.
     */
    void onAddMenuItem(MenuItem menuItem, View view, boolean isFromCard);

    void onRemoveMenuItem(MenuItem menuItem, View view);
  }

  /**
   * Grid adapter using the grid card layout. Its constructor fixes menuItems once, so later
   * changes to what the order allows show up only when a new adapter is built.
   */
  private class MenuGroupRecyclerGridViewAdapter extends RecyclerView.Adapter<MenuGroupListViewFragment.MenuItemHolder> {

    StoreMenuGroup menuGroup;
    List<MenuItem> menuItems;

    MenuGroupRecyclerGridViewAdapter(StoreMenuGroup menuGroup) {
      this.menuGroup = menuGroup;
      OnFragmentInteractionListener listener = getListener();
      if (listener != null) {
        OrderREST order = listener.getOrder();
        Context context = getContext();
        if (order != null && context != null) {
          menuItems = new ArrayList<>();
          // An item is kept only if canAdd returns true for its sale type; an item whose check
          // throws is dropped. For example, if the order accepts the sale types of 3 of 5 items,
          // the grid shows 3 cards.
          for (int i = 0; i < this.menuGroup.getMenuItems().length; i++) {
            try {
              if (order.canAdd(context, this.menuGroup.getMenuItems()[i].saleType)) {
                menuItems.add(this.menuGroup.getMenuItems()[i]);
              }
            } catch (Exception e) {
              // Exception, not added.
            }
          }
          return;
        }
      }
      // With no listener, order or context there is nothing to filter against, so every item in
      // the group is shown, through a fixed-size list backed by the group's array.
      menuItems = Arrays.asList(this.menuGroup.getMenuItems());
    }

    @NonNull @Override public MenuItemHolder onCreateViewHolder(
        @NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menuitem_gridview_card, parent, false);
      return new MenuItemHolder(view, parent.getContext());
    }

    /**
     * Binding needs the order for the price and the in-order count, so the holder is filled only
     * when the listener, order and item are all present.
     */
    @Override public void onBindViewHolder(@NonNull MenuItemHolder holder, int position) {
      MenuItem menuItem = menuItems.get(position);
      OnFragmentInteractionListener listener = getListener();
      if (listener == null) {
        return;
      }
      OrderREST order = listener.getOrder();
      if (order != null && menuItem != null) {
        holder.setMenuItem(menuItem, order);
      }
    }

    @Override
    public int getItemCount() {
      return menuItems == null ? 0 : menuItems.size();
    }
  }

  /**
   * Same filtering and binding as the grid adapter, but it inflates the table-row card layout.
   */
  private class MenuGroupRecyclerLinearViewAdapter extends RecyclerView.Adapter<MenuGroupListViewFragment.MenuItemHolder> {

    StoreMenuGroup menuGroup;
    List<MenuItem> menuItems;

    MenuGroupRecyclerLinearViewAdapter(StoreMenuGroup menuGroup) {
      this.menuGroup = menuGroup;
      OnFragmentInteractionListener listener = getListener();
      if (listener != null) {
        OrderREST order = listener.getOrder();
        Context context = getContext();
        if (order != null && context != null) {
          menuItems = new ArrayList<>();
          for (int i = 0; i < menuGroup.getMenuItems().length; i++) {
            try {
              if (order.canAdd(context, menuGroup.getMenuItems()[i].saleType)) {
                menuItems.add(menuGroup.getMenuItems()[i]);
              }
            } catch (Exception e) {
              // Exception, not added.
            }
          }
          return;
        }
      }
      menuItems = Arrays.asList(menuGroup.getMenuItems());
    }

    @NonNull @Override public MenuItemHolder onCreateViewHolder(
        @NonNull ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menuitem_tableview_card, parent, false);
      return new MenuItemHolder(view, parent.getContext());
    }

    @Override public void onBindViewHolder(@NonNull MenuItemHolder holder, int position) {
      MenuItem menuItem = menuItems.get(position);
      OnFragmentInteractionListener listener = getListener();
      if (listener == null) {
        return;
      }
      OrderREST order = listener.getOrder();
      if (order != null && menuItem != null) {
        holder.setMenuItem(menuItem, order);
      }
    }

    @Override
    public int getItemCount() {
      return menuItems == null ? 0 : menuItems.size();
    }
  }

  /**
   * View holder shared by both adapters. It registers itself as the add/remove listener, and a tap
   * on the whole card counts as an add from the card.
   */
  private class MenuItemHolder extends RecyclerView.ViewHolder implements AddRemoveItemView.AddRemoveItemListener {

    TextView name;
    TextView price;
    TextView description;
    ImageView image;
    final View mView;
    Context context;
    FlexboxLayout tagContainer;
    AddRemoveItemView addRemoveItemView;

    MenuItem menuItem;

    MenuItemHolder(View view, Context context) {
      super(view);
      mView = view;
      this.context = context;
      image = view.findViewById(R.id.menu_item_image);
      name = view.findViewById(R.id.menu_item_name);
      tagContainer = view.findViewById(R.id.menu_item_tag_container);
      price = view.findViewById(R.id.menu_item_price);
      description = view.findViewById(R.id.menu_item_description);

      addRemoveItemView = view.findViewById(R.id.menu_item_add_remove_view);
      addRemoveItemView.setAddRemoveListener(this);
      view.setOnClickListener(v -> onAdd(true));
    }

    /**
     * Holders are recycled, so every visual state set here, such as tag icons, colours, visibility
     * and colour filter, is reset on each bind rather than only set when it applies.
     */
    void setMenuItem(MenuItem item, OrderREST order) {
      menuItem = item;
      name.setText(item.name);
      if (tagContainer != null) {
        // Old tag icons from a previous item are cleared first; null tags and tags with no
        // matching icon are skipped, and each icon is 16dp square with the x_small_padding
        // dimension as its end margin.
        tagContainer.removeAllViews();
        if (!Utils.isEmpty(item.tags)) {
          for (String tag : item.tags) {
            if (tag == null) {
              continue;
            }
            ImageView image = UIUtils.getTagImageView(context, tag);
            if (image == null) continue;
            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = UIUtils.getDpDimen(context, 16);
            layoutParams.height = UIUtils.getDpDimen(context, 16);
            final int MARGIN_END = context.getResources().getDimensionPixelSize(R.dimen.x_small_padding);
            layoutParams.setMarginEnd(MARGIN_END);
            tagContainer.addView(image, layoutParams);
          }
        }
      }
      // The price depends on whether the user is a member and on the order's type.
      Spannable priceSpan = UIUtils.getFormattedPriceString(null, item.getPrice(Utils.isMember(context), order.getOrderType()));
      price.setText(priceSpan);
      // Out-of-stock items are marked sold out and their labels greyed; the else branch restores
      // normal colours for a holder reused from a sold-out item.
      if (menuItem.outOfStock) {
        addRemoveItemView.setSoldOut(true);
        price.setTextColor(getResources().getColor(R.color.disabled_color));
        name.setTextColor(getResources().getColor(R.color.disabled_color));
        description.setTextColor(getResources().getColor(R.color.disabled_color));
      } else {
        addRemoveItemView.setSoldOut(false);
        price.setTextColor(getResources().getColor(R.color.normal_label_color));
        name.setTextColor(getResources().getColor(R.color.normal_label_color));
        description.setTextColor(getResources().getColor(R.color.normal_label));
      }

      if (!Utils.isEmpty(item.description)) {
        description.setText(item.description);
        description.setVisibility(View.VISIBLE);
      } else {
        description.setVisibility(View.GONE);
      }

      // Count of this item code in the order's new items; the control hides itself when the count
      // is 0.
      int count = order.getCountOfItemInNew(item.code);
      addRemoveItemView.setCount(count);
      addRemoveItemView.setHideOnZero(true);

      // Uses the placeholder drawable while loading. Saturation 0 turns the image grey for
      // out-of-stock items, and the filter is cleared otherwise because the ImageView may be
      // reused.
      if (image != null && menuItem.getImageURL() != null && !menuItem.getImageURL().isEmpty()) {
        ImageLoader.loadImage(getContext(), image, menuItem.getImageURL(), R.drawable.food_no_image);
        if (menuItem.outOfStock) {
          ColorMatrix matrix = new ColorMatrix();
          matrix.setSaturation(0);
          ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
          image.setColorFilter(filter);
        } else {
          image.setColorFilter(null);
        }
      } else {
        // With no image URL the placeholder is shown directly.
        if (image != null) {
          image.setImageResource(R.drawable.food_no_image);
        }
      }
    }

    /**
     * canAdd is called only for its exception: if it throws, its message is shown as a toast and
     * the add is not passed to the host.
     */
    private void onAdd(boolean isFromCard) {
      OnFragmentInteractionListener listener = getListener();
      if (listener == null || menuItem == null) return;
      OrderREST order = listener.getOrder();
      if (order == null) return;
      try {
        order.canAdd(this.context, menuItem.saleType);
      } catch (Exception e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        return;
      }
      listener.onAddMenuItem(menuItem, itemView, isFromCard);
    }

    /**
     * Adds made through the add button report isFromCard as false.
     */
    @Override
    public void onAdd(AddRemoveItemView view) {
      onAdd(false);
    }

    /**
     * Removes need a listener, a bound item and an order; the host performs the removal.
     */
    @Override
    public void onRemove(AddRemoveItemView view) {
      OnFragmentInteractionListener listener = getListener();
      if (listener == null || menuItem == null || listener.getOrder() == null) return;
      listener.onRemoveMenuItem(menuItem, itemView);
    }
  }
}
