package com.privonor.lockonme.activities;

/**
 * Runnable that passes its captured arguments, including r, g and b as given, unchanged to
 * MapMarkerUpdater.addTargetMarker. Fields are final, so values are fixed at construction.
 */
public final
class MarkerTaskC
        implements Runnable {
    public final GmapActivity.MapMarkerUpdater owner;
    public final String title;
    public final double latitude;
    public final double longitude;
    public final float r;
    public final float g;
    public final float b;
    public final String snippet;
    public final String imgUrl;

    public MarkerTaskC(GmapActivity.MapMarkerUpdater markerUpdater, String title, double latitude,
                       double longitude, float r, float g, float b, String snippet, String imgUrl) {
        this.owner = markerUpdater;
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.r = r;
        this.g = g;
        this.b = b;
        this.snippet = snippet;
        this.imgUrl = imgUrl;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addTargetMarker(owner, title, latitude, longitude, r, g, b, snippet, imgUrl);
    }
}
