// Stand-in for Google Play services (maps): the real one needs the Google Play services app and Google's servers.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Shows a blank view and hands its GoogleMap to the callback once the fragment has resumed. */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback pendingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isResumed()) {
            callback.onMapReady(map);
        } else {
            pendingCallback = callback;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingCallback != null) {
            OnMapReadyCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onMapReady(map);
        }
    }
}
