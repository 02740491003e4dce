// Stand-in for Google Places' com.google.android.libraries.places.api.net.PlacesClient, which the registry
// can't serve in the version the code needs. Places.createClient hands out a TypedTextPlacesClient.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
