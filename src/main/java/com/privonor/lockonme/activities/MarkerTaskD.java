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
    public final String title;
    public final double latitude;
    public final double longitude;
    public final Bitmap bitmap;
    public final String snippet;
    public final String imgUrl;

    public MarkerTaskD(GmapActivity.MapMarkerUpdater markerUpdater, String title,
                       double latitude, double longitude, Bitmap bitmap, String snippet, String imgUrl) {
        this.owner = markerUpdater;
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.bitmap = bitmap;
        this.snippet = snippet;
        this.imgUrl = imgUrl;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addBitmapMarker(owner, title, latitude, longitude, bitmap, snippet, imgUrl);
    }
}
