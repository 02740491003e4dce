// Stand-in for Google Places' com.google.android.libraries.places.api.model.Place, which the registry can't
// serve in the version the code needs. A place here is made from an address the user typed: when the address
// components are asked for, they are the text's comma-separated parts (street address, city, province,
// postal code, country, in that order); it has no coordinates (getLatLng is null).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Place implements Parcelable {

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS, ADDRESS_COMPONENTS
    }

    // The address component types of the typed text's comma-separated parts, in order.
    private static final String[] PART_TYPES = {"street_address", "locality", "administrative_area_level_1",
            "postal_code", "country"};

    private final AddressComponents addressComponents;

    private Place(AddressComponents addressComponents) {
        this.addressComponents = addressComponents;
    }

    /**
     * The place for a typed address, with the requested fields that a typed text can fill.
     */
    public static Place fromTypedText(String text, List<Field> fields) {
        if (!fields.contains(Field.ADDRESS_COMPONENTS)) {
            return new Place((AddressComponents) null);
        }
        List<AddressComponent> list = new ArrayList<>();
        String[] parts = (text == null ? "" : text).split(",");
        for (int i = 0; i < parts.length && i < PART_TYPES.length; i++) {
            String part = parts[i].trim();
            if (!part.isEmpty()) {
                list.add(new AddressComponent(part, Collections.singletonList(PART_TYPES[i])));
            }
        }
        return new Place(new AddressComponents(list));
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    public LatLng getLatLng() {
        return null;
    }

    protected Place(Parcel in) {
        int count = in.readInt();
        if (count < 0) {
            addressComponents = null;
        } else {
            List<AddressComponent> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String componentName = in.readString();
                list.add(new AddressComponent(componentName, Arrays.asList(in.createStringArray())));
            }
            addressComponents = new AddressComponents(list);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (addressComponents == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(addressComponents.asList().size());
            for (AddressComponent component : addressComponents.asList()) {
                dest.writeString(component.getName());
                dest.writeStringArray(component.getTypes().toArray(new String[0]));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
