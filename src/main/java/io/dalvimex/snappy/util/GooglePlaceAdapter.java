/*
 * Feeds an autocomplete list. Text typed into a filtering view goes through the adapter's Filter,
 * which starts a Places prediction request, and the answer replaces the predictions list and
 * refreshes the rows. A request counter shared by all requests lets only the newest answer change
 * the list, so a slow earlier answer cannot overwrite a newer one. Row positions are shifted by
 * one whenever the current-location row is shown.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of Google Places autocomplete predictions for the text given to its filter. With
 * showCurrentLocation, row 0 is a "current location" row (its item is null) and the predictions
 * follow it.
 */
public class GooglePlaceAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final PlacesClient placesClient;
    private final RectangularBounds bounds;
    private final boolean showCurrentLocation;
    /**
     * Replaced whole on each answer and never modified in place. It starts empty, so at first the
     * list shows only the current-location row, if that row is enabled.
     */
    private List<AutocompletePrediction> predictions = new ArrayList<>();
    /**
     * Id of the newest filter publication; each publishResults increments it, and each answer
     * compares its own id against it.
     */
    private int latestRequest;

    /**
     * @param bounds              location bias for the predictions, or null for none
     * @param showCurrentLocation whether row 0 is the "current location" row
     */
    public GooglePlaceAdapter(Context context, PlacesClient placesClient, RectangularBounds bounds, boolean showCurrentLocation) {
        this.context = context;
        this.placesClient = placesClient;
        this.bounds = bounds;
        this.showCurrentLocation = showCurrentLocation;
    }

    /**
     * Number of rows before the first prediction: 1 for the current-location row, otherwise 0.
     */
    private int getOffset() {
        return showCurrentLocation ? 1 : 0;
    }

    @Override
    public int getCount() {
        return predictions.size() + getOffset();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // For example, with the current-location row and 3 predictions, getCount is 4, position 0
        // returns null and position 2 returns predictions.get(1).
        if (position < getOffset()) {
            return null;
        }
        return predictions.get(position - getOffset());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated only when no recycled row is given; a recycled row is reused and its text
            // overwritten.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = view.findViewById(android.R.id.text1);
        AutocompletePrediction prediction = getItem(position);
        if (prediction == null) {
            text.setText(R.string.current_location);
        } else {
            // getFullText(null) returns the prediction text without styling the matched part.
            text.setText(prediction.getFullText(null));
        }
        return view;
    }

    /**
     * The filter only carries the typed text to the main thread; the prediction request is
     * asynchronous and the list updates when it answers. An empty text clears the predictions.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread but does no work here; the request is started in
                // publishResults on the main thread.
                FilterResults results = new FilterResults();
                results.values = constraint;
                // The count is 0 for null text, but publishResults handles null and empty text
                // itself.
                results.count = constraint == null ? 0 : 1;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Incremented before the empty check, so clearing the field also makes any request
                // still running out of date.
                final int requestId = ++latestRequest;
                if (constraint == null || constraint.length() == 0) {
                    predictions = new ArrayList<>();
                    notifyDataSetChanged();
                    return;
                }
                String query = constraint.toString();
                FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                        .setLocationBias(bounds)
                        .setQuery(query)
                        .build();
                placesClient.findAutocompletePredictions(request)
                        .addOnSuccessListener(response -> {
                            // An answer to an older query is dropped, because a newer one has been
                            // sent since.
                            if (requestId != latestRequest) {
                                return;
                            }
                            predictions = new ArrayList<>(response.getAutocompletePredictions());
                            notifyDataSetChanged();
                        })
                        .addOnFailureListener(e -> {
                            // A failure for the newest query empties the list rather than leaving
                            // older predictions on screen.
                            if (requestId != latestRequest) {
                                return;
                            }
                            predictions = new ArrayList<>();
                            notifyDataSetChanged();
                        });
            }
        };
    }
}
