/*
 * Keeps its own copy of the reward options and of the customer's points, and hands both to one
 * RedeemItemView per row on each bind. setData and setCustomerPoints can be called in any order.
 * Each call refreshes every row, so the views always show the latest list together with the latest
 * points. A click on a row is passed to the adapter's listener as the option bound to that row.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.client.model.reward.StoreRewardOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewards list of redeem options, one RedeemItemView per option. The customer's points, once
 * known, colour each option's cost by whether it is affordable.
 */
public class RewardsRedeemOptionAdapter extends RecyclerView.Adapter<RewardsRedeemOptionAdapter.RedeemOptionViewHolder> {

    public interface RewardsRedeemOptionAdapterListener {
        void onRedeemOption(StoreRewardOption option);
    }

    private final Context context;
    private final RewardsRedeemOptionAdapterListener listener;
    private final List<StoreRewardOption> options = new ArrayList<>();
    /**
     * Stays null until setCustomerPoints is first called, and is passed on unchanged, so rows
     * bound before that receive null points.
     */
    private Integer customerPoints;

    public RewardsRedeemOptionAdapter(Context context, RewardsRedeemOptionAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<StoreRewardOption> options) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not reach the rows. A null argument leaves the list empty.
        this.options.clear();
        if (options != null) {
            this.options.addAll(options);
        }
        notifyDataSetChanged();
    }

    public void setCustomerPoints(int customerPoints) {
        this.customerPoints = customerPoints;
        // A full refresh is used because the points change every row, not one position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RedeemOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RedeemItemView itemView = new RedeemItemView(context);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener goes on before any bind: RedeemItemView attaches its click only when a
        // listener is already set.
        itemView.setListener(o -> {
            // With no listener, clicks are silently dropped.
            if (listener != null) {
                listener.onRedeemOption((StoreRewardOption) o);
            }
        });
        return new RedeemOptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RedeemOptionViewHolder holder, int position) {
        // The position indexes the copied list, which getItemCount sizes, so it stays in range.
        holder.view.setData(options.get(position), customerPoints);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class RedeemOptionViewHolder extends RecyclerView.ViewHolder {
        final RedeemItemView view;

        RedeemOptionViewHolder(RedeemItemView itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
