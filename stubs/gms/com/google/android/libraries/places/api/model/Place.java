// Stand-in for Google Play services (Places): the real one needs the Google Play services app and Google's servers.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/** A found place: its name and position. Serializable so it can travel in an Intent. */
public final class Place implements Serializable {
    public enum Field { ID, NAME, LAT_LNG }

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() { return name; }

    public LatLng getLatLng() { return latLng; }
}
