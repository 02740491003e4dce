// Stand-in for Google Places' com.google.android.libraries.places.api.net.FetchPlaceResponse, which the
// registry can't serve in the version the code needs: the fetched place.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public class FetchPlaceResponse {

    private final Place place;

    FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
