/*
 * The library's Place also gives a name, address and id, not only a position.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the place picked by places-compat's PlacePicker (the library is not served). A
 * place is only its position.
 */
public class Place {
    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
