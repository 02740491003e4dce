/*
 * RecyclerView adapter over its own list of StoreREST, filled from arrays. setData replaces the
 * whole list along with the location used for distances; addData appends a further page and keeps
 * that location. onBindViewHolder fills each cached StoreViewHolder from the store at its position
 * and binds a click that passes that store to the listener, which may be null.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of stores from a search: image, name, address, distance from the search location, open
 * state and hours, and rating. A tap reports the store to the listener.
 */
public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.StoreViewHolder> {

    private final Context context;
    private final StoreListAdapterListener listener;
    private final List<StoreREST> stores = new ArrayList<>();
    /**
     * Origin of the search; when null, every row hides its distance.
     */
    private Location location;

    public StoreListAdapter(Context context, StoreListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the rows. A null array empties the list; a null location hides the distances.
     */
    public void setData(StoreREST[] stores, Location location) {
        this.stores.clear();
        if (stores != null) {
            // The elements are copied into the adapter's own list, so later changes to the array
            // do not affect the rows.
            Collections.addAll(this.stores, stores);
        }
        this.location = location;
        // Full refresh, since both the rows and the location may have changed.
        notifyDataSetChanged();
    }

    public void addData(StoreREST[] stores) {
        // A null page is ignored; the location is kept, so new rows measure from the same origin.
        if (stores == null) {
            return;
        }
        int start = this.stores.size();
        Collections.addAll(this.stores, stores);
        // Only the new range is announced; for example, 20 rows plus a page of 10 gives an insert
        // at 20 for 10 rows.
        notifyItemRangeInserted(start, stores.length);
    }

    @NonNull
    @Override
    public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.store_list_item, parent, false);
        return new StoreViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StoreViewHolder holder, int position) {
        StoreREST store = stores.get(position);

        // With an empty thumb URL the placeholder icon is shown instead.
        if (!TextUtils.isEmpty(store.getStoreThumb())) {
            ImageLoader.loadImage(context, holder.image, store.getStoreThumb(), R.drawable.restaurant_40);
        } else {
            holder.image.setImageResource(R.drawable.restaurant_40);
        }
        holder.name.setText(store.getName());
        holder.address.setText(store.getAddress());

        if (location != null) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(store.getDistance(context, location));
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        boolean open = store.isOpen();
        // Open shows in green and closed in red, both taken from the store's current state.
        holder.status.setText(open ? R.string.store_open : R.string.store_closed);
        holder.status.setTextColor(ContextCompat.getColor(context, open ? R.color.green : R.color.red));
        holder.hours.setText(store.getOpenHours(context));
        holder.rating.setRating(store.getUserRating());

        // Set on every bind because holders are reused for other stores; the lambda captures the
        // store bound now.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStoreSelected(store);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    /**
     * Finds the row's child views once, at creation, so binding does not search the layout again.
     */
    static class StoreViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView address;
        TextView distance;
        TextView status;
        TextView hours;
        RatingBar rating;

        StoreViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.store_list_item_image);
            name = itemView.findViewById(R.id.store_list_item_name);
            address = itemView.findViewById(R.id.store_list_item_address);
            distance = itemView.findViewById(R.id.store_list_item_distance);
            status = itemView.findViewById(R.id.store_list_item_status);
            hours = itemView.findViewById(R.id.store_list_item_hours);
            rating = itemView.findViewById(R.id.store_list_item_rating);
        }
    }

    public interface StoreListAdapterListener {
        void onStoreSelected(StoreREST store);
    }
}
