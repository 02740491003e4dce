// Stand-in for Google Places' com.google.android.libraries.places.api.model.RectangularBounds, which the
// registry can't serve in the version the code needs: a south-west/north-east box used as a location bias.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class RectangularBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }
}
