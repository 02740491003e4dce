/*
 * Lists reward redemption items in a RecyclerView of swipeable cards. Each card shows its item
 * through a RedeemItemView and offers edit and delete buttons on a back view revealed by dragging
 * from the left edge. setData copies the caller's list into the adapter and rebinds everything,
 * while removeRedeemableItemAt removes a single row. Button clicks go to the one listener with the
 * redemption item currently bound to that holder; edit also needs the item's order item and
 * catalog item.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemItemView;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RedeemOptionViewAdapter extends RecyclerView.Adapter<RedeemOptionViewAdapter.RedeemOptionViewViewHolder> {
    private Context context;
    private OrderREST.ORDER_TYPE orderType;
    /**
     * The only data source; its size is the item count.
     */
    private List<OrderRedemptionItem> redemptionItems = new ArrayList<>();
    private RedeemOptionViewAdapterListener listener;

    public RedeemOptionViewAdapter(Context context, RedeemOptionViewAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null or empty list leaves the adapter empty. orderType is stored and passed to every
     * holder on bind.
     */
    public void setData(List<OrderRedemptionItem> redemptionItemList, OrderREST.ORDER_TYPE orderType) {
        this.redemptionItems.clear();

        if (!Utils.isEmpty(redemptionItemList))
            this.redemptionItems.addAll(redemptionItemList);

        this.orderType = orderType;

        notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes are ignored. notifyItemRemoved animates just that row instead of
     * rebinding all of them.
     */
    public void removeRedeemableItemAt(int index) {
        if (index < redemptionItems.size() && index >= 0) {
            redemptionItems.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    @NonNull
    @Override
    public RedeemOptionViewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.shopping_cart_redemption_item_card, parent, false);
        return new RedeemOptionViewViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RedeemOptionViewViewHolder holder, int position) {
        holder.setData(redemptionItems.get(position), orderType);
    }

    @Override
    public int getItemCount() {
        return redemptionItems.size();
    }

    /**
     * Created once per recycled view. redemptionItem is replaced on each bind so the button clicks
     * act on the item currently shown.
     */
    static class RedeemOptionViewViewHolder extends RecyclerView.ViewHolder {
        RedeemItemView redeemItemContainer;
        SwipeLayout itemCard;
        ImageView edit;

        OrderRedemptionItem redemptionItem;

        RedeemOptionViewAdapterListener listener;

        RedeemOptionViewViewHolder(View itemView, RedeemOptionViewAdapterListener listener) {
            super(itemView);
            this.listener = listener;
            itemCard = itemView.findViewById(R.id.redemption_item_swipe_layout);
            redeemItemContainer = itemView.findViewById(R.id.redemption_item_view);

            // Right swipe is disabled; the back view with edit and delete is uncovered by a
            // left-edge drag or by tapping the surface, which toggles open and closed.
            itemCard.setShowMode(SwipeLayout.ShowMode.LayDown);
            itemCard.setRightSwipeEnabled(false);
            itemCard.addDrag(SwipeLayout.DragEdge.Left,
                    itemCard.findViewById(R.id.redemption_item_back_view));
            itemCard.findViewById(R.id.redemption_item_surface_view).setOnClickListener(view -> {
                if(itemCard.getOpenStatus() == SwipeLayout.Status.Close) {
                    itemCard.open(SwipeLayout.DragEdge.Left);
                }
                else if(itemCard.getOpenStatus() == SwipeLayout.Status.Open) {
                    itemCard.close();
                }
            });

            edit = itemCard.findViewById(R.id.redemption_item_edit);
            edit.setOnClickListener(view -> {
                if (redemptionItem == null)
                    return;
                // Edit is reported only when the item has both an order item and a catalog item
                // and a listener exists; otherwise the tap does nothing.
                if (redemptionItem.orderItem != null && redemptionItem.catalogItem != null && listener != null) {
                    listener.onOrderItemEdit(redemptionItem.orderItem, redemptionItem.catalogItem);
                }
            });
            ((ImageView)itemCard.findViewById(R.id.redemption_item_delete)).setOnClickListener(view -> {
                // Null before the first bind; the click is then ignored.
                if (redemptionItem == null)
                    return;
                if (listener != null) {
                    listener.onDelete(redemptionItem);
                }
            });
        }

        void setData(OrderRedemptionItem redemptionItem,
                     OrderREST.ORDER_TYPE orderType) {
            this.redemptionItem = redemptionItem;
            redeemItemContainer.setData(this.redemptionItem, orderType);
            // The edit button is hidden for items with no order item, matching the edit click's
            // requirement above.
            if (this.redemptionItem.orderItem == null)
                edit.setVisibility(View.GONE);
            else
                edit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onDelete receives the whole redemption item, while onOrderItemEdit receives its order item
     * and catalog item separately.
     */
    public interface RedeemOptionViewAdapterListener {
        void onDelete(OrderRedemptionItem redemptionItem);
        void onOrderItemEdit(OrderItem orderItem, CatalogItem catalogItem);
    }
}
