// Stand-in for Google Places' com.google.android.libraries.places.api.model.AddressComponents, which the
// registry can't serve in the version the code needs: the parts of a place's address.
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public class AddressComponents {

    private final List<AddressComponent> components;

    AddressComponents(List<AddressComponent> components) {
        this.components = Collections.unmodifiableList(components);
    }

    public List<AddressComponent> asList() {
        return components;
    }
}
