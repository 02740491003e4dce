/*
 * Lists the order items in a RecyclerView and binds each one to a swipeable card. The card's
 * hidden left edge holds edit and delete buttons. The adapter keeps its own copy of the items and
 * the order type, and setData replaces both and redraws the whole list. Edit and delete taps are
 * handed to the listener with the bound item, and removal from the list is left to the caller
 * through removeItemAt.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.OrderItemViewHolder> {
    /**
     * A private copy: setData copies into it, so later changes to the caller's list do not reach
     * the adapter.
     */
    List<OrderItem> items = new ArrayList<>();
    Locale locale;
    private OrderItemAdapterListener listener;
    private Context context;
    private OrderREST.ORDER_TYPE orderType;

    public OrderItemAdapter(Context context, OrderItemAdapterListener listener, Locale locale) {
        this.context = context;
        this.listener = listener;
        this.locale = locale;
    }

    /**
     * A null list empties the adapter. The order type is stored for every holder bound afterwards.
     */
    public void setData(List<OrderItem> newItems, OrderREST.ORDER_TYPE orderType) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }

        this.orderType = orderType;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. notifyItemRemoved animates only that row, so the caller
     * must remove the same position it saw on screen.
     */
    public void removeItemAt(int position) {
        if (position < items.size() && position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public OrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.shopping_cart_order_item_card, parent, false);
        return new OrderItemViewHolder(itemView, listener, locale);
    }

    @Override
    public void onBindViewHolder(OrderItemViewHolder holder, int position) {
        OrderItem item = items.get(position);
        holder.setData(item, orderType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one card. Its item field is reassigned on every bind, so the click lambdas created
     * once in the constructor always act on the currently bound item.
     */
    static class OrderItemViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout itemCard;
        OrderItemView itemContainer;
        ImageView edit;
        Locale locale;
        OrderItemAdapterListener listener;
        OrderItem item;

        OrderItemViewHolder(View itemView, OrderItemAdapterListener listener, Locale locale) {
            super(itemView);

            this.locale = locale;
            this.listener = listener;

            itemCard = itemView.findViewById(R.id.root_view);
            itemContainer = itemCard.findViewById(R.id.shopping_cart_order_item_container);
            // Only the left edge is draggable, revealing the edit section underneath the surface
            // in LayDown mode. Right swipes are disabled.
            itemCard.setShowMode(SwipeLayout.ShowMode.LayDown);
            itemCard.setRightSwipeEnabled(false);
            itemCard.addDrag(SwipeLayout.DragEdge.Left, itemCard.findViewById(R.id.shopping_cart_order_edit_section));
            // Tapping the surface toggles the card between open and closed. Taps while it is
            // mid-swipe, in neither state, are ignored.
            itemCard.findViewById(R.id.order_item_surface_view).setOnClickListener(v -> {
                if (itemCard.getOpenStatus() == SwipeLayout.Status.Close) {
                    itemCard.open(SwipeLayout.DragEdge.Left);
                } else if (itemCard.getOpenStatus() == SwipeLayout.Status.Open) {
                    itemCard.close();
                }
            });

            edit = itemCard.findViewById(R.id.shopping_cart_order_edit);
            edit.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEdit(item);
                }
            });

            ImageView delete = itemCard.findViewById(R.id.shopping_cart_order_delete);
            delete.setOnClickListener(v -> {
                if (item == null) return;

                if (listener != null) {
                    listener.onDelete(item);
                }
            });
        }

        /**
         * The edit button is shown only when the current store's menu has an item with this item's
         * code, so items with no store loaded or no matching menu entry cannot be edited.
         */
        void setData(OrderItem item, OrderREST.ORDER_TYPE orderType) {
            this.item = item;
            StoreREST store = SnappySingleton.getStore();
            MenuItem menuItem = (store != null) ? store.getItemByCode(item.getCode()) : null;
            edit.setVisibility((menuItem != null) ? View.VISIBLE : View.GONE);

            itemContainer.setData(item, null, locale, false, orderType);
        }
    }

    public interface OrderItemAdapterListener {
        void onEdit(OrderItem item);
        void onDelete(OrderItem item);
    }
}
