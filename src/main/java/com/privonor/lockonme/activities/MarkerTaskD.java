package com.privonor.lockonme.activities;

import android.graphics.Bitmap;

/**
 * Runnable that passes its captured arguments unchanged to MapMarkerUpdater.addBitmapMarker. It
 * holds a reference to the bitmap given at construction until it runs.
 */
public final
class MarkerTaskD
        implements Runnable {
    public final GmapActivity.MapMarkerUpdater owner;
    public final String key;
    public final double latitude;
    public final double longitude;
    public final Bitmap bitmap;
    public final String title;
    public final String snippet;

    public MarkerTaskD(GmapActivity.MapMarkerUpdater markerUpdater, String key,
                       double latitude, double longitude, Bitmap bitmap, String title, String snippet) {
        this.owner = markerUpdater;
        this.key = key;
        this.latitude = latitude;
        this.longitude = longitude;
        this.bitmap = bitmap;
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addBitmapMarker(owner, key, latitude, longitude, bitmap, title, snippet);
    }
}
