package com.privonor.lockonme.activities;

/**
 * Runnable that passes its captured arguments unchanged to MapMarkerUpdater.addPlaceIconMarker
 * (the blue user POI marker). Fields are final, so a queued task always uses the values given at
 * construction.
 */
public final
class MarkerTaskA
        implements Runnable {
    public final GmapActivity.MapMarkerUpdater owner;
    public final int iconCode;
    public final String key;
    public final double latitude;
    public final double longitude;
    public final String title;
    public final String snippet;

    public MarkerTaskA(GmapActivity.MapMarkerUpdater markerUpdater, int iconCode,
                       String key, double latitude, double longitude,
                       String title, String snippet) {
        this.owner = markerUpdater;
        this.iconCode = iconCode;
        this.key = key;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addPlaceIconMarker(owner, iconCode, key, latitude, longitude, title, snippet);
    }
}
