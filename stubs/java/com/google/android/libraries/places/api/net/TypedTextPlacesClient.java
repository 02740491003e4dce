// Part of the Google Places stand-in (the registry can't serve the version the code needs): a PlacesClient
// that asks no service. The prediction for a query is the query itself, and fetchPlace makes the place from
// that text (Place.fromTypedText: no coordinates). Results come as completed play-services tasks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public class TypedTextPlacesClient implements PlacesClient {

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        if (!query.isEmpty()) {
            predictions.add(new AutocompletePrediction(query));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return Tasks.forResult(new FetchPlaceResponse(Place.fromTypedText(request.getPlaceId(), request.getPlaceFields())));
    }
}
