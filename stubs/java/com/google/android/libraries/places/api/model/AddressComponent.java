// Stand-in for Google Places' com.google.android.libraries.places.api.model.AddressComponent, which the
// registry can't serve in the version the code needs: one part of an address with its types.
package com.google.android.libraries.places.api.model;

import java.util.List;

public class AddressComponent {

    private final String name;
    private final List<String> types;

    AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
