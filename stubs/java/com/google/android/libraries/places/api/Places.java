// Stand-in for Google Places' com.google.android.libraries.places.api.Places, which the registry can't serve
// in the version the code is written for (3.x; only 6.x is served, without the widget classes).
// The clients it makes talk to no service: predictions and places are made from the text the user typed.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.TypedTextPlacesClient;

public final class Places {

    private Places() {
    }

    public static PlacesClient createClient(Context context) {
        return new TypedTextPlacesClient();
    }
}
