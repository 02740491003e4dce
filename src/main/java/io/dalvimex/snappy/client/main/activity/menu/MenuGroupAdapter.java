/*
 * Binds the menu items of one StoreMenuGroup to cards in a card roulette, leaving order access and
 * the add and detail actions to subclasses. getView fills a card with image, name, position and
 * price. updateCountLabel then shows how many of that item the current order holds, and
 * refreshViewAt reruns only that label. canUp asks the order whether an item's sale type may be
 * added, while onUp and onMenuItemDetail turn positions into MenuItem calls on the abstract hooks.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.card_roulette.MenuCardAdapter;

abstract class MenuGroupAdapter extends MenuCardAdapter {

    /**
     * Used to inflate cards, load images, check membership for pricing, and ask the order whether
     * an item can be added.
     */
    private Context context;

    MenuGroupAdapter(Context context, StoreMenuGroup group) {
        super(group);
        this.context = context;
    }

    @Override
    public View getView(int i, View old, ViewGroup vg) {

        // Out-of-range positions wrap around the group: with 5 items, -1 becomes 4 and 5 becomes
        // 0.
        if (i < 0) {
            i = getCount() - 1;
        } else if (i >= getCount()) {
            i = 0;
        }

        // A recycled card is reused as is; when an item is found, each field below is written
        // again so the card shows nothing from its earlier item.
        if (old == null) {
            old = LayoutInflater.from(context).inflate(R.layout.menuitem_card_roulette_card, vg, false);

        }

        MenuItem menuItem = getMenuItem(i);
        if (menuItem != null) {
            View itemView = old.findViewById(R.id.roulette_card_view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setClipToOutline(false);
            }
            itemView.setTag(menuItem);

            ImageView menuItemImage = old.findViewById(R.id.menu_item_card_image);
            io.dalvimex.snappy.util.ImageLoader.loadImage(context, menuItemImage, menuItem.getImageURL(), 0);

            TextView menuItemName = old.findViewById(R.id.menu_item_card_name);
            menuItemName.setText(menuItem.name);
            TextView menuItemCount = old.findViewById(R.id.menu_item_card_count);
            // Shows a 1-based position, e.g. "3/8" for index 2 of 8 items.
            menuItemCount.setText((i + 1) + "/" + getCount());

            TextView menuItemPrice = old.findViewById(R.id.menu_item_card_price);
            // The price depends on whether the user is a member and, when an order exists, on its
            // order type; with no order, null is passed as the type.
            menuItemPrice
                    .setText(UIUtils.getFormattedPriceString(null, menuItem.getPrice(Utils.isMember(context), getOrder() == null ? null : getOrder().getOrderType())));

            updateCountLabel(menuItem, old);
        }

        return old;
    }

    @Override
    public void refreshViewAt(int i, View v) {
        MenuItem menuItem = getMenuItem(i);
        if (menuItem != null) {
            updateCountLabel(menuItem, v);
        }
    }

    private void updateCountLabel(MenuItem itemP, View v) {
        TextView countLabel = (TextView) v.findViewById(R.id.roulette_card_view_item_count);
        // With no order the label is hidden, so a recycled card does not keep an earlier count.
        if (countLabel != null) {
            OrderREST order = getOrder();
            if (order != null) {
                // Counted by item code; only a count above zero shows the badge.
                int count = order.getCountOfItem(itemP.code);
                if (count > 0) {
                    countLabel.setVisibility(View.VISIBLE);
                    countLabel.setText(Integer.toString(count));
                } else {
                    countLabel.setVisibility(View.GONE);
                }
            } else {
                countLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean canUp(int position) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem == null) {
            return false;
        }

        boolean res = false;
        try {
            OrderREST order = getOrder();
            if (order != null){
                res = order.canAdd(context, menuItem.saleType);
            }
        } catch (Exception ignore){ }

        return res;
    }

    @Override
    public void onUp(int position, View v) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem != null) {
            onAddMenuItem(menuItem, v);
        }
    }

    @Override
    public void onMenuItemDetail(int position, View v) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem != null) {
            onMenuItemDetail(menuItem, v);
        }
    }

    @Override
    public void greyoutCard(View card, boolean b) {
        ImageView menu_item_card_image = (ImageView) card.findViewById(R.id.menu_item_card_image);
        // A false b makes the image greyscale by setting saturation to 0; a true b clears the
        // filter and restores colour.
        if (!b) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            menu_item_card_image.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            menu_item_card_image.setColorFilter(null);
        }
    }

    protected abstract void onMenuItemDetail(MenuItem items, View v);

    protected abstract void onAddMenuItem(MenuItem itemP, View v);

    /**
     * May return null; getView, updateCountLabel and canUp each handle a missing order.
     */
    abstract OrderREST getOrder();
}
