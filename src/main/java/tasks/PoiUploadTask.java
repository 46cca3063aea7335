package tasks;

import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.maps.model.Marker;
import com.privonor.lockonme.activities.GmapActivity;

/**
 * Runs off the UI thread and hands its arguments, in order, to GmapActivity.createPoiFromDialog,
 * which uploads the new POI and reports back on the UI thread.
 */
public class PoiUploadTask implements Runnable {
    private final GmapActivity activity;
    private final String userID, password, trackCode, poiTitle, poiNote, poiUrl, poiImgUrl;
    private final double lat, lon;
    private final Dialog poiAddDetailDialog;
    /**
     * Passed on unchanged; despite the name, it holds the map Marker itself.
     */
    private final Marker markerID;
    private final AlertDialog loadingDialog;

    public PoiUploadTask(GmapActivity activity, String userID, String password, String trackCode, String poiTitle,
                         String poiNote, String poiUrl, String poiImgUrl, double lat, double lon,
                         Dialog poiAddDetailDialog, Marker markerID, AlertDialog loadingDialog) {
        this.activity = activity;
        this.userID = userID;
        this.password = password;
        this.trackCode = trackCode;
        this.poiTitle = poiTitle;
        this.poiNote = poiNote;
        this.poiUrl = poiUrl;
        this.poiImgUrl = poiImgUrl;
        this.lat = lat;
        this.lon = lon;
        this.poiAddDetailDialog = poiAddDetailDialog;
        this.markerID = markerID;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void run() {
        // The seven String arguments must follow createPoiFromDialog's parameter order exactly. A
        // swap compiles and silently sends a field to the wrong place.
        GmapActivity.createPoiFromDialog(activity, userID, password, trackCode, poiTitle, poiNote, poiUrl, poiImgUrl,
                lat, lon, poiAddDetailDialog, markerID, loadingDialog);
    }
}
