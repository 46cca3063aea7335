package com.privonor.lockonme.activities;

/**
 * Runnable that passes its captured arguments unchanged to MapMarkerUpdater.addFixedIconMarker
 * (the red target POI marker). Fields are final, so a queued task always uses the values given at
 * construction.
 */
public final
class MarkerTaskB
        implements Runnable {
    public final GmapActivity.MapMarkerUpdater owner;
    public final int n;
    public final String title;
    public final double latitude;
    public final double longitude;
    public final String snippet;
    public final String imgUrl;

    public MarkerTaskB(GmapActivity.MapMarkerUpdater markerUpdater, int n,
                       String title, double latitude, double longitude, String snippet, String imgUrl) {
        this.owner = markerUpdater;
        this.n = n;
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.snippet = snippet;
        this.imgUrl = imgUrl;
    }

    @Override
    public final void run() {
        GmapActivity.MapMarkerUpdater.addFixedIconMarker(owner, n, title, latitude, longitude, snippet, imgUrl);
    }
}
