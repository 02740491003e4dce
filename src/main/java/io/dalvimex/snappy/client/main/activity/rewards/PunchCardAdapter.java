package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewards list of the customer's punch cards, one PunchCardView per card. Only cards that are full
 * forward taps; PunchCardView answers the others with its own error dialog.
 */
public class PunchCardAdapter extends RecyclerView.Adapter<PunchCardAdapter.PunchCardViewHolder> {

    public interface PunchCardAdapterListener {
        void onPunchCard(StorePunchCardREST punchCard);
    }

    private final Context context;
    private final PunchCardAdapterListener listener;
    private final List<StorePunchCardREST> punchCards = new ArrayList<>();

    public PunchCardAdapter(Context context, PunchCardAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<StorePunchCardREST> punchCards) {
        this.punchCards.clear();
        if (punchCards != null) {
            this.punchCards.addAll(punchCards);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PunchCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PunchCardView itemView = new PunchCardView(context);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Set before any bind, because PunchCardView attaches the click of a full card only when
        // a listener is already set.
        itemView.setListener(o -> {
            if (listener != null) {
                listener.onPunchCard((StorePunchCardREST) o);
            }
        });
        return new PunchCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PunchCardViewHolder holder, int position) {
        holder.view.setData(punchCards.get(position));
    }

    @Override
    public int getItemCount() {
        return punchCards.size();
    }

    static class PunchCardViewHolder extends RecyclerView.ViewHolder {
        final PunchCardView view;

        PunchCardViewHolder(PunchCardView itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
