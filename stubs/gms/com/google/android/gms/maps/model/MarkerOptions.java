// Stand-in for Google Play services (maps): the real one needs the Google Play services app and Google's servers.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float rotation;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }

    /** Nothing is drawn here, so the anchors are not kept. */
    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions infoWindowAnchor(float u, float v) { return this; }
}
