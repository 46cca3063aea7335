// Stand-in for Google Play services (Places): the real one needs the Google Play services app and Google's servers.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLngBounds;

/** A search bias; there is no search here, so the bounds are not kept. */
public final class RectangularBounds {
    private RectangularBounds() {}

    public static RectangularBounds newInstance(LatLngBounds bounds) {
        return new RectangularBounds();
    }
}
