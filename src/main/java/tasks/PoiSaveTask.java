package tasks;

import android.app.Dialog;

import com.privonor.lockonme.activities.ExternalTargetsActivity;

/**
 * Saves a new POI off the UI thread: hands its arguments, in the order given, to
 * ExternalTargetsActivity.runTargetAction, which uploads the POI and reports back on the UI thread.
 */
public class PoiSaveTask implements Runnable {

    private final ExternalTargetsActivity activity;
    private final String userId, password, trackingCode, title, note, url, imgUrl;
    /**
     * Coordinates are passed on as given; nothing here checks their range.
     */
    private final double lat, lon;
    private final Dialog dialog;

    public PoiSaveTask(ExternalTargetsActivity activity, String userId, String password, String trackingCode,
                       String title, String note, String url, String imgUrl, double lat, double lon, Dialog dialog) {
        this.activity = activity;
        this.userId = userId;
        this.password = password;
        this.trackingCode = trackingCode;
        this.title = title;
        this.note = note;
        this.url = url;
        this.imgUrl = imgUrl;
        this.lat = lat;
        this.lon = lon;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Seven String arguments of the same type sit side by side, so a swapped pair still
        // compiles. Their order must match runTargetAction's parameters one for one.
        ExternalTargetsActivity.runTargetAction(activity, userId, password, trackingCode, title, note, url, imgUrl,
                lat, lon, dialog);
    }
}
