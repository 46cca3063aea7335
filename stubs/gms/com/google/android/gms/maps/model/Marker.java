// Stand-in for Google Play services (maps): the real one needs the Google Play services app and Google's servers.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker as added to a GoogleMap; equal only to itself. remove() takes it off that map. */
public final class Marker {
    private final List<Marker> shownOn;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float rotation;
    private String snippet;
    private boolean visible = true;

    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        rotation = options.rotation;
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public BitmapDescriptor getIcon() { return icon; }

    public float getRotation() { return rotation; }

    public boolean isVisible() { return visible; }

    public void remove() {
        shownOn.remove(this);
        visible = false;
    }
}
