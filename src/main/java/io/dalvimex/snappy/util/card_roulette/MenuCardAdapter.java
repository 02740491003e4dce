package io.dalvimex.snappy.util.card_roulette;

import android.view.View;
import android.widget.BaseAdapter;

import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;

/**
 * Adapter of SnappyRouletteCardView: one card per item of a menu group. The card view passes its
 * raw positions to the hooks, so positions outside the group give no item.
 */
public abstract class MenuCardAdapter extends BaseAdapter {

    private final StoreMenuGroup group;

    public MenuCardAdapter(StoreMenuGroup group) {
        this.group = group;
    }

    @Override
    public int getCount() {
        if (group == null || group.getMenuItems() == null) {
            return 0;
        }
        return group.getMenuItems().length;
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public MenuItem getMenuItem(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return group.getMenuItems()[position];
    }

    /**
     * Position of the item with this code, or -1 when the group has none.
     */
    public int getPositionByItemCode(String itemCode) {
        for (int i = 0; i < getCount(); i++) {
            if (itemCode != null && itemCode.equals(group.getMenuItems()[i].code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinds the changing parts (such as the count in the order) of the card at this position.
     */
    public void refreshViewAt(int position, View view) {
    }

    /**
     * Whether the card at this position may be swiped up to add it to the order.
     */
    public boolean canUp(int position) {
        return false;
    }

    /**
     * The card at this position was swiped up.
     */
    public void onUp(int position, View view) {
    }

    /**
     * The card at this position was tapped.
     */
    public void onMenuItemDetail(int position, View view) {
    }

    /**
     * Shows the card normally (enabled) or greyed out.
     */
    public void greyoutCard(View card, boolean enabled) {
    }
}
