/*
 * Lists punch cards in a RecyclerView, each with an optional nested list of order items applied to
 * it. Two parallel lists are indexed by adapter position. punchCards sets the item count, and
 * appliedOrderItems holds the items for the card at the same index; it may be shorter, in which
 * case the extra cards show no items. Each holder owns a nested OrderItemAdapter and forwards card
 * deletes and item edit or delete events to the single listener. The pastOrder flag, fixed at
 * construction, decides whether cards can be swiped open to reveal a delete button.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardView;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PunchCardViewAdapter extends RecyclerView.Adapter<PunchCardViewAdapter.PunchCardViewViewHolder> {
    private Context context;
    private Locale locale;
    private OrderREST.ORDER_TYPE orderType;
    List<OrderPunchCardItem> punchCards = new ArrayList<>();
    /**
     * Parallel to punchCards by index. Positions past its end, or empty entries, bind with no
     * order items.
     */
    List<List<OrderItem>> appliedOrderItems = new ArrayList<>();
    private PunchCardViewAdapterListener listener;

    /**
     * Passed to every holder at creation. When true, swiping and the delete button are not set up.
     */
    boolean pastOrder = false;

    public PunchCardViewAdapter(Context context, PunchCardViewAdapterListener listener, Locale locale,
                                boolean pastOrder) {
        this.context = context;
        this.listener = listener;
        this.locale = locale;
        this.pastOrder = pastOrder;
    }

    /**
     * Copies the elements into the adapter's own lists, so a null or empty argument simply leaves
     * that list empty. notifyDataSetChanged then rebinds every visible row.
     */
    public void setData(List<OrderPunchCardItem> punchCards, List<List<OrderItem>> appliedOrderItems,
                        OrderREST.ORDER_TYPE orderType) {
        this.punchCards.clear();
        this.appliedOrderItems.clear();

        if (!Utils.isEmpty(punchCards))
            this.punchCards.addAll(punchCards);
        if (!Utils.isEmpty(appliedOrderItems))
            this.appliedOrderItems.addAll(appliedOrderItems);

        this.orderType = orderType;

        notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes are ignored. The applied-items entry at the same index is removed too,
     * keeping both lists aligned; if that list is shorter, only the card is removed.
     */
    public void removePunchCardAt(int index) {
        if (index < punchCards.size() && index >= 0) {
            punchCards.remove(index);
            if (index < appliedOrderItems.size())
                appliedOrderItems.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    @NonNull
    @Override
    public PunchCardViewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.shopping_cart_punch_card_item_card, parent, false);
        return new PunchCardViewViewHolder(itemView, context, listener, locale, pastOrder);
    }

    @Override
    public void onBindViewHolder(@NonNull PunchCardViewViewHolder holder, int position) {
        // When the applied list has no entry for this position, the card binds with no order
        // items.
        if (position >= appliedOrderItems.size() || Utils.isEmpty(appliedOrderItems.get(position))) {
            // Passes null rather than an empty list. holder.setData hides the nested list for
            // either case.
            holder.setData(punchCards.get(position), null, orderType);
        }
        else {
            holder.setData(punchCards.get(position), appliedOrderItems.get(position),
                    orderType);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from punchCards alone, so a longer appliedOrderItems list never creates
        // extra rows.
        return punchCards.size();
    }

    /**
     * Built once per recycled view. The punchCard field is replaced on every bind, so the delete
     * click always reports the card currently shown.
     */
    static class PunchCardViewViewHolder extends RecyclerView.ViewHolder {
        PunchCardView punchCardContainer;
        SwipeLayout itemCard;
        RecyclerView orderItemContainer;
        OrderItemAdapter orderItemAdapter;

        OrderPunchCardItem punchCard;

        PunchCardViewAdapterListener listener;

        PunchCardViewViewHolder(View itemView, Context context, PunchCardViewAdapterListener listener,
                                Locale locale, boolean pastOrder) {
            super(itemView);
            this.listener = listener;
            itemCard = itemView.findViewById(R.id.punch_card_swipe_layout);
            punchCardContainer = itemCard.findViewById(R.id.punch_card_view);

            // Editable orders get a left-edge drag that uncovers the back view holding the delete
            // button. Right swipe is disabled, and tapping the surface toggles the card between
            // open and closed.
            if (!pastOrder) {
                itemCard.setShowMode(SwipeLayout.ShowMode.LayDown);
                itemCard.setRightSwipeEnabled(false);
                itemCard.addDrag(SwipeLayout.DragEdge.Left, itemCard.findViewById(R.id.punch_card_back_view));
                itemCard.findViewById(R.id.punch_card_surface_view).setOnClickListener(view -> {
                    // Only the Close and Open states are acted on; a tap in any other state leaves
                    // the card as it is.
                    if(itemCard.getOpenStatus() == SwipeLayout.Status.Close) {
                        itemCard.open(SwipeLayout.DragEdge.Left);
                    }
                    else if(itemCard.getOpenStatus() == SwipeLayout.Status.Open) {
                        itemCard.close();
                    }
                });
                ((ImageView)itemCard.findViewById(R.id.punch_card_delete)).setOnClickListener(view -> {
                    // Null before the first bind; the click is then ignored.
                    if (punchCard == null)
                        return;
                    if (listener != null) {
                        listener.onDelete(punchCard);
                    }
                });
            }
            else {
                itemCard.setSwipeEnabled(false);
            }
            orderItemContainer = itemView.findViewById(R.id.punch_card_order_item_container);
            // Nested edit and delete events are forwarded to the outer listener, which is
            // null-checked on each event.
            orderItemAdapter = new OrderItemAdapter(context,
                    new OrderItemAdapter.OrderItemAdapterListener() {
                        @Override
                        public void onEdit(OrderItem orderItem) {
                            if (listener != null) {
                                listener.onOrderItemEdit(orderItem);
                            }
                        }

                        @Override
                        public void onDelete(OrderItem orderItem) {
                            if (listener != null) {
                                listener.onOrderItemDelete(orderItem);
                            }
                        }
                    }, locale);
            orderItemContainer.setLayoutManager(new LinearLayoutManager(context,
                    RecyclerView.VERTICAL, false));
            orderItemContainer.setAdapter(orderItemAdapter);
        }

        /**
         * An empty or null list hides the nested RecyclerView without updating its adapter, so the
         * adapter keeps its earlier items while hidden.
         */
        void setData(OrderPunchCardItem punchCard, List<OrderItem> orderItemList,
                     OrderREST.ORDER_TYPE orderType) {
            this.punchCard = punchCard;
            punchCardContainer.setData(punchCard);
            if (Utils.isEmpty(orderItemList))
                orderItemContainer.setVisibility(View.GONE);
            else {
                orderItemContainer.setVisibility(View.VISIBLE);
                orderItemAdapter.setData(orderItemList, orderType);
            }
        }
    }

    public interface PunchCardViewAdapterListener {
        void onDelete(OrderPunchCardItem punchCard);
        void onOrderItemEdit(OrderItem orderItem);
        void onOrderItemDelete(OrderItem orderItem);
    }
}
