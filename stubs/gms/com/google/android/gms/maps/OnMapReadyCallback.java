// Stand-in for Google Play services (maps): the real one needs the Google Play services app and Google's servers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
