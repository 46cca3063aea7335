package com.privonor.lockonme.activities;

/**
 * Runnable that passes its captured arguments, including anchorX, anchorY and heading as given, unchanged to
 * MapMarkerUpdater.addTargetMarker. Fields are final, so values are fixed at construction.
 */
public final
class MarkerTaskC
        implements Runnable {
    public final GmapActivity.MapMarkerUpdater owner;
    public final String key;
    public final double latitude;
    public final double longitude;
    public final float anchorX;
    public final float anchorY;
    public final float heading;
    public final String title;
    public final String snippet;

    public MarkerTaskC(GmapActivity.MapMarkerUpdater markerUpdater, String key, double latitude,
                       double longitude, float anchorX, float anchorY, float heading, String title, String snippet) {
        this.owner = markerUpdater;
        this.key = key;
        this.latitude = latitude;
        this.longitude = longitude;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.heading = heading;
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addTargetMarker(owner, key, latitude, longitude, anchorX, anchorY, heading, title, snippet);
    }
}
