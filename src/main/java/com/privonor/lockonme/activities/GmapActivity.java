/*
 * Displays a Google map of the targets and points of interest kept in BaseActivity.targetInfo, and
 * lets the user create, inspect and remove their own POIs through TargetServerClient. onCreate
 * loads the views and the parallel icon code and resource arrays. onMapReady wires the map
 * listeners and starts background threads: a location loop that runs until a location is found, a
 * marker updater that every 3 s syncs the markers map with targetInfo and fits the camera once,
 * and a compass updater that rotates the compass and bearing needle. Server calls run off the UI
 * thread with retries and report back through runOnUiThread. All three loops stop once running
 * turns false in onDestroy.
 */
package com.privonor.lockonme.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.privonor.lockonme.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tasks.PoiUploadTask;
import app.server.CoordinateConverter;
import app.server.ImageLoadTask;
import app.server.TargetServerClient;

public class GmapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Status labels: opsStatusText is set by handleBroadcast, xmsnStatusText and northRefText by
     * updateStatusLabels, and tmsStatusText and headingText by updateHeadingDisplay after every
     * marker pass.
     */
    private TextView opsStatusText, xmsnStatusText, tmsStatusText, headingText, northRefText;
    private Button addPoiButton;
    private ImageView locationSearchImage, layersImage, compassImage, bearingNeedleImage;
    /**
     * Container whose right margin showPanel, hidePanel and the delayed panel steps change as the
     * side panel slides in or out.
     */
    private RelativeLayout mapLayout;
    private View hiddenPanel;
    /**
     * Slide-in and slide-out animations for hiddenPanel, loaded once in onCreate and reused for
     * every panel toggle.
     */
    private Animation panelInAnimation, panelOutAnimation;
    /**
     * Loop guard for locationLoop, CompassUpdater and MapMarkerUpdater; it is true from onResume
     * until onDestroy, and onPause leaves it as it is.
     */
    private boolean running;
    /**
     * Stays true until requestLocation obtains a last known location and sets userLocation;
     * locationLoop polls while it is true, and the marker updater fits the camera only once it is
     * false.
     */
    private boolean awaitingLocation = true;
    /**
     * While true, each marker pass collects every visible target into the camera bounds; it is
     * cleared after the first pass that runs with a known user location.
     */
    private boolean fitMapToTargets = true;
    /**
     * Last timestamp parsed from a targetInfo entry's field 6; written by the marker updater
     * thread while it formats that entry's age text.
     */
    private Date lastUpdateDate = new Date();
    /**
     * Title of the last tapped userPOI marker, set in onMarkerClick; removal builds both the
     * server request and the targetInfo key from it.
     */
    private String selectedPoiTitle = "";
    /**
     * Looked up in onCreate; onMapReady reads its view to move the my-location button.
     */
    private MapFragment mapFragment = null;
    private GoogleMap map;
    /**
     * Own position taken from the last known location; it is only set together with
     * awaitingLocation = false, so it is non-null whenever the camera fit includes it.
     */
    private LatLng userLocation;
    /**
     * ConcurrentHashMap is used because the updater thread and the UI thread both access this map,
     * and each one goes through it while the other may add or remove markers.
     */
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();
    /**
     * Cycles 2, 1, 0, 2 … once per marker pass; a visible target marker that moved is re-created
     * only on a pass that reads 0. It starts at 1, and onMarkerClick resets it to 2.
     */
    private int markerRefreshCountdown = 1;
    /**
     * Set by confirmPoiInstruction so that the next map tap starts a new POI; a map tap in that
     * mode, any marker click, and the layer and search buttons clear it.
     */
    private boolean addPoiOnMapTap;
    /**
     * Set together with addPoiOnMapTap; while it is true, a tap on a marker that is not a userPOI
     * opens the add-POI dialog at that marker's position. Any map tap clears it, and so does the
     * end of onMarkerClick.
     */
    private boolean addPoiOnMarkerClick = false;
    /**
     * Grey temporary pointer shown for 1.5 s where the user tapped in add mode; finishNewPoi
     * removes it after opening the details dialog.
     */
    private Marker newPoiMarker;
    /**
     * Bearing in degrees, 0 to 360, to the selected marker; CompassUpdater rotates the needle by
     * this value minus the device azimuth. A map tap resets it to 0.
     */
    private float targetBearing = 0;
    /**
     * Per-pass counts of visible fixed-position and moving targets; they are reset at the start of
     * each marker pass and read by updateHeadingDisplay for the TMS label.
     */
    private int fixedCount;
    private int lockedCount;
    /**
     * Icon code of the POI being created, kept as a string; it defaults to miscCodes[0] whenever
     * the add dialog opens, is sent with the upload and is stored in field 12 of the new entry.
     */
    private String selectedIconCode;
    /**
     * The open icon-picker dialog; each category click handler dismisses it after recording the
     * choice.
     */
    private static Dialog iconPickerDialog;
    /**
     * Screen size comes from onCreate and sizes the POI image web view; the sound IDs and volumes
     * are reloaded in every onResume.
     */
    private static int screenHeight, screenWidth, buttonSoundId, errorSoundId, panelSoundId;
    private static float buttonVolume, errorVolume, panelVolume;
    /**
     * Six icon categories, each a codes array with parallel blue and red drawable ID arrays: index
     * i of the codes matches index i of both icon arrays. Blue icons fill the picker and
     * placePlaceIconMarker, red ones placeFixedIconMarker.
     */
    private static int[] placesCodes, placesBlueIcons, placesRedIcons, navigationCodes, navigationBlueIcons, navigationRedIcons,
            transportCodes, transportBlueIcons, transportRedIcons, natureCodes, natureBlueIcons, natureRedIcons,
            tacticalCodes, tacticalBlueIcons, tacticalRedIcons, miscCodes, miscBlueIcons, miscRedIcons;
    /**
     * Created in onCreate and started on their own threads in onMapReady; both loop while running
     * is true.
     */
    private static Runnable markerUpdater, compassUpdater;
    /**
     * Request code for the Places autocomplete activity, matched in onActivityResult.
     */
    int placesRequestCode = 1;

    /**
     * Runs on a worker thread. TargetServerClient.removePoi is retried while it returns a value
     * below -10, up to 20 tries with a 400 ms pause after each failure, so a server that never
     * answers costs about 8 s of sleep plus the call time. A value of -10 or more ends the loop
     * and goes to onTargetRemoved on the UI thread, which treats only 2 as success.
     */
    private void removePoiOnServer(String userID, String password, String trackCode, AlertDialog poiDetailsDialog, final AlertDialog waitDialog) {
        // Overwritten by the first call, since the loop always runs at least once.
        int result = -50;
        for(int i = 0; i < 20; i++) {
            result = TargetServerClient.removePoi(userID, password, trackCode, selectedPoiTitle);
            if (result >= -10) {
                break;
            } else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        final int finalResult = result;
        // Dialogs and markers may only be touched on the UI thread, so the result is handed over
        // there.
        runOnUiThread(() -> onTargetRemoved(finalResult, userID, trackCode, poiDetailsDialog, waitDialog));
    }

    /**
     * Shows a non-cancelable wait dialog, then runs the removal on a new thread so the blocking
     * retries stay off the UI thread; onTargetRemoved dismisses the wait dialog.
     */
    private void confirmRemovePoi(String userID, String password, String trackCode, AlertDialog poiDetailsDialog, DialogInterface dialogInterface, int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.checking_target_on_server)
                .setMessage(R.string.wait)
                .setCancelable(false);

        AlertDialog waitDialog = builder.create();

        // The wait dialog is not shown on a finishing or destroyed activity; the removal thread
        // still starts.
        if(!isFinishing()&&!isDestroyed()) {
            waitDialog.show();
        }
        new Thread(() -> removePoiOnServer(userID, password, trackCode, poiDetailsDialog, waitDialog)).start();
    }

    /**
     * Asks for confirmation before removing the selected userPOI. The credentials come from the
     * first connected target; with none connected, all three stay empty strings and are still
     * passed on.
     */
    private void onRemovePoiClick(final AlertDialog poiDetailsDialog, View v) {
        BaseActivity.soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);
        String userID = "";
        String trackCode = "";
        String password = "";
        Iterator<Map.Entry<String, String[]>> targets = BaseActivity.targets.entrySet().iterator();
        while (targets.hasNext()) {
            Map.Entry<String, String[]> target = targets.next();
            // A target whose field 0 is "2" counts as the connected one, and the first such target
            // is used. Its key must contain "/" and is split into the user ID and the
            // tracking code.
            if (target.getValue()[0].equals("2")) {
                userID = target.getKey().substring(0, target.getKey().indexOf("/"));
                trackCode = target.getKey().substring(target.getKey().indexOf("/") + 1);
                password = target.getValue()[1];
                break;
            }
        }
        final String finalUserID = userID;
        final String finalTrackCode = trackCode;
        final String finalPassword = password;
        // The message is HTML so the POI title and the user/track pair show in bold; Remove is the
        // negative button and leads to confirmRemovePoi.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_removePOI_part1) + " <b><i> " + selectedPoiTitle + " </i></b> "
                + getResources().getString(R.string.dialog_message_removePOI_part2) + "<b>" + userID + " </b>/<b> " + trackCode + "</b>)?"))

                .setCancelable(true)
                .setNeutralButton(R.string.cancel, (dialog, id) -> cancelDialogOnly(dialog, id))

                .setNegativeButton(R.string.Remove, (dialog, id) -> confirmRemovePoi(finalUserID, finalPassword, finalTrackCode, poiDetailsDialog, dialog, id));
        builder.create();
        builder.show();
    }

    /**
     * Opens the details dialog behind a marker's info window. It finds the marker's key in
     * markers, then the targetInfo entry with that key whose type (field 7) is userPOI or
     * targetPOI; other markers, such as moving targets or search results, open nothing. Fields
     * used: 0 and 1 lat/lon, 2 distance in metres, 3 bearing, 8 owner, 13 note as HTML, 14 image
     * URL, 15 link.
     */
    private void showPoiDetails(final Marker marker) {
        // Search and temporary markers are not in markers and return here at once.
        if(!markers.containsValue(marker)) return;
        for (Map.Entry<String, Marker> entry : markers.entrySet()) {
            if (entry.getValue().equals(marker) && BaseActivity.targetInfo.containsKey(entry.getKey())) {
                String clientName;
                for (Map.Entry<String, String[]> client : BaseActivity.targetInfo.entrySet()) {
                    if(client.getKey().equals(entry.getKey())
                            && (client.getValue()[7].equals("userPOI") || client.getValue()[7].equals("targetPOI"))) {
                        final AlertDialog poiDetailsDialog;
                        View poiDetailsView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_poi_detailed_info, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                                .setTitle(marker.getTitle())
                                .setView(poiDetailsView)
                                .setCancelable(false)
                                .setNeutralButton(getResources().getString(R.string.close), (dialog, id) -> cancelPoiDetails(dialog, id));
                        poiDetailsDialog = builder.create();
                        // The owner is stored as user/track; spaces are added around the slash, so
                        // "u1/T1" becomes "u1 / T1".
                        clientName = client.getValue()[8].replace("/", " / ");
                        final SpannableString ownerText = new SpannableString(clientName);
                        ownerText.setSpan(new StyleSpan(Typeface.BOLD), 0, clientName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ownerText.setSpan(new StyleSpan(Typeface.ITALIC), 0, clientName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        CharSequence seenBy;
                        // A userPOI gets an extra bold italic part whose inner characters, from
                        // index 1 to length-1, are coloured LOMblue; a targetPOI line ends after
                        // the owner.
                        if(client.getValue()[7].equals("userPOI")) {
                            final Spanned partB = Html.fromHtml(getResources().getString(R.string.dialog_poi_detinfo_line1partb));
                            final SpannableString partBText = new SpannableString(partB);
                            partBText.setSpan(new StyleSpan(Typeface.BOLD), 0, partB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            partBText.setSpan(new StyleSpan(Typeface.ITALIC), 0, partB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            partBText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 1, (partB.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seenBy = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.dialog_poi_detinfo_line1part)), " ", ownerText, " ", partBText);
                        } else {
                            seenBy = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.dialog_poi_detinfo_line1part)), " ", ownerText);
                        }
                        final TextView seenByTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_line1);
                        seenByTV.setText(seenBy);
                        // Field 13 holds the note as HTML; with an empty note the layout's own
                        // text stays.
                        if(!client.getValue()[13].equals("")) {
                            final Spanned poiNoteSpanned = Html.fromHtml(client.getValue()[13]);
                            final TextView poiNote = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_note);
                            poiNote.setText(poiNoteSpanned);
                        }
                        final ImageView openPOIurl = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_POIurl);
                        // The link and image icons become fully opaque and clickable only when
                        // fields 15 and 14 are non-empty; otherwise they keep the layout's alpha
                        // and get no listener.
                        if (!client.getValue()[15].equals("")) {
                            openPOIurl.setAlpha(1f);
                            openPOIurl.setOnClickListener(view -> openPoiUrl(client, view));
                        }
                        final ImageView openPOIimg = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_POIimg);
                        if (!client.getValue()[14].equals("")) {
                            openPOIimg.setAlpha(1f);
                            openPOIimg.setOnClickListener(view -> showPoiImage(client, view));
                        }
                        double dst;
                        // Field 2 is in metres: below 1000 it shows whole metres, otherwise
                        // rounded kilometres, so 532.4 gives "532 m" and 2500 gives "3 km",
                        // because Math.round rounds halves up.
                        String DistanceStr = "Distance: N/A";
                        if(!client.getValue()[2].equals("")) {
                            dst = Double.parseDouble(client.getValue()[2]);
                            DistanceStr = dst < 1000 ? "Distance: " + Math.round(dst) + " m" : "Distance: " + Math.round((dst / 1000)) + " km";
                        }
                        final TextView distanceTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_distance);
                        distanceTV.setText(DistanceStr);
                        String bearingStr = "N/A";
                        if(!client.getValue()[3].equals("")) {
                            // The bearing is padded to three digits, and the degree sign is only
                            // kept from 100 up: 7.4 gives "007", 45 gives "045" and 245.6 gives
                            // "246°".
                            int bearing = Math.round(Float.parseFloat(client.getValue()[3]));
                            bearingStr = String.valueOf(bearing).concat("\u00B0");
                            if(bearing < 10) {
                                bearingStr = "00".concat(String.valueOf(bearing));
                            } else if (bearing < 100) {
                                bearingStr = "0".concat(String.valueOf(bearing));
                            }
                        }
                        final TextView bearingTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_bearing);
                        bearingTV.setText("Bearing: " + bearingStr);
                        String lat = client.getValue()[0];
                        String lon = client.getValue()[1];
                        // The display rounds to 5 decimals, so 48.8583701 becomes 48.85837; UTM
                        // and MGRS use the full-precision values.
                        double latSHRT = Math.round(Double.parseDouble(lat) * 100000d) / 100000d;
                        double lonSHRT = Math.round(Double.parseDouble(lon) * 100000d) / 100000d;
                        String utmStr = CoordinateConverter.toUtm(Double.parseDouble(lat), Double.parseDouble(lon));
                        String mgrsStr = CoordinateConverter.toMgrs(Double.parseDouble(lat), Double.parseDouble(lon));
                        final TextView posTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_latlon);
                        posTV.setText("Lat,lon: " + latSHRT + "," + lonSHRT);
                        final TextView utmTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_utm);
                        utmTV.setText("UTM: " + utmStr);
                        final TextView mgrsTV = poiDetailsView.findViewById(R.id.dialog_poi_detinfo_mgrs);
                        mgrsTV.setText("MGRS: " + mgrsStr);
                        final Button removeTarget = poiDetailsView.findViewById(R.id.button_removePOI);
                        // Only userPOI entries get a visible remove button; for a targetPOI the
                        // button is hidden but keeps its layout space.
                        if(client.getValue()[7].equals("userPOI")) {
                            removeTarget.setVisibility(View.VISIBLE);
                            removeTarget.setOnClickListener(view -> onRemovePoiClick(poiDetailsDialog, view));
                        } else {
                            removeTarget.setVisibility(View.INVISIBLE);
                        }
                        poiDetailsDialog.show();
                        // Stops after the first matching entry, so only one dialog opens.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets mapLayout to wrap content with a right margin of toPx(190), the margin used while the
     * side panel is open.
     */
    private void resetPanelMargin() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, toPx(190), 0);
        mapLayout.setLayoutParams(params);
    }

    /**
     * Runs on a worker thread: waits 1 s after onMapReady starts the slide-in, then applies the
     * open-panel margin on the UI thread.
     */
    private void delayedPanelReset() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::resetPanelMargin);
    }

    /**
     * Called on the UI thread from delayedStatusUpdate. A true OWNPOSITIONOK preference sets the
     * ops label to ON through handleBroadcast(10, …). The XMSN label is chosen next, and after a 1
     * s pause the north reference is set: MN when BaseActivity.declination is exactly 0, TN for
     * any other value.
     */
    private void updateStatusLabels() {
        if(BaseActivity.prefs.getBoolean("OWNPOSITIONOK", false)) {
            handleBroadcast(10, 0, 0);
        }
        boolean connected = false;
        // Looks for any connected target, with the same field-0 test as onRemovePoiClick and
        // onAddPoiClick.
        Iterator<Map.Entry<String, String[]>> targets = BaseActivity.targets.entrySet().iterator();
        while(targets.hasNext()) {
            Map.Entry<String, String[]> target = targets.next();
            if(target.getValue()[0].equals("2")) {
                connected = true;
                break;
            }
        }
        // The status label shows BRD while the position service broadcasts, CONN when a target has
        // field 0 set to "2", and STBY otherwise.
        if (positionService.isBroadcasting()) {
            xmsnStatusText.setTextColor(getResources().getColor(R.color.myGreen));
            xmsnStatusText.setText(" BRD");
        } else if (connected) {
            xmsnStatusText.setTextColor(getResources().getColor(R.color.myOrange));
            xmsnStatusText.setText(" CONN");
        } else {
            xmsnStatusText.setTextColor(getResources().getColor(R.color.myRed));
            xmsnStatusText.setText(" STBY");
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (BaseActivity.declination == 0) {
            northRefText.setText("MN");
        } else {
            northRefText.setText("TN");
        }
        northRefText.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the add-POI details dialog for an already rounded position. markerID is the marker to
     * drop once the POI is created (a tapped untracked marker), or null. The first connected
     * target's credentials are captured now, so the upload uses the target that was connected when
     * the dialog opened.
     */
    private void showAddPoiDialog(final double lat, final double lon, Marker markerID) {
        String userID = "";
        String trackCode = "";
        String password = "";
        Iterator<Map.Entry<String, String[]>> targets = BaseActivity.targets.entrySet().iterator();
        while(targets.hasNext()) {
            Map.Entry<String, String[]> target = targets.next();
            if(target.getValue()[0].equals("2")) {
                userID = target.getKey().substring(0, target.getKey().indexOf("/"));
                trackCode = target.getKey().substring(target.getKey().indexOf("/") + 1);
                password = target.getValue()[1];
                break;
            }
        }
        final String finalUserID = userID;
        final String finalTrackCode = trackCode;
        final String finalPassword = password;
        View poiIconView = LayoutInflater.from(this).inflate(R.layout.dialog_addpoi_details, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        final ImageView poiImg = poiIconView.findViewById(R.id.POI_icon_selected);
        final Button poiIcons = poiIconView.findViewById(R.id.button_changePOIicon);
        // Each new dialog starts with the first misc icon; picking an icon overwrites
        // selectedIconCode and the preview image.
        selectedIconCode = Integer.toString(miscCodes[0]);
        poiIcons.setOnClickListener(view -> showIconPicker(poiImg, view));

        // Neutral: cancel the new POI
        builder.setCancelable(false)
                .setTitle(R.string.dialog_addPOI_details_title)
                .setView(poiIconView)
                .setNeutralButton(R.string.cancel, GmapActivity::cancelAddPoiDialog)
                // Negative: create the POI
                .setNegativeButton(R.string.create, (dialog,id) -> confirmNewPoi(finalUserID, finalTrackCode, finalPassword, lat, lon, markerID, dialog, id));

        // An AlertDialog closes itself after any button click, which is why confirmNewPoi shows
        // this same dialog again after a validation error.
        builder.show();

    }

    /**
     * Worker-thread step from onMapReady: waits 3 s, then runs updateStatusLabels on the UI
     * thread.
     */
    private void delayedStatusUpdate() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::updateStatusLabels);
    }
    /**
     * Tab content factory body: returns the frame child captured for that tab and ignores the tag.
     */
    private static View tabContent(View v, String s) { return v; }

    /**
     * Maps the list position from R.array.dialog_select_layers_list to a map type: 0 normal, 1
     * satellite, 2 hybrid, 3 terrain, and any other value none. The order of that array has to
     * match these indices.
     */
    private void onLayerSelected(DialogInterface dialog, int which) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        if (which == 0) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (which == 1) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (which == 2) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if(which == 3) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }

    /**
     * The position indexes the parallel placesCodes and placesBlueIcons arrays; the code is stored
     * as a string for the upload.
     */
    private void onPlaceIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(placesCodes[position]);
        selectedIconIV.setImageResource(placesBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Opening the layer list leaves add-POI mode, so a later tap does not create a POI.
     */
    private void onLayersClick(View v) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        addPoiOnMarkerClick = false;
        addPoiOnMapTap = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setCancelable(true)
                .setOnCancelListener(DialogInterface::cancel)
                .setItems(R.array.dialog_select_layers_list, (dialog, which) -> onLayerSelected(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Same as onPlaceIconPicked, reading the navigation arrays.
     */
    private void onNavigationIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(navigationCodes[position]);
        selectedIconIV.setImageResource(navigationBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Starts the full-screen Places autocomplete, asking for ID, name and position, biased to the
     * map's visible region; the result comes back to onActivityResult under placesRequestCode. map
     * must already be set.
     */
    private void onSearchClick(View v) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        addPoiOnMarkerClick = false;
        addPoiOnMapTap = false;
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        startActivityForResult(new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setLocationBias(RectangularBounds.newInstance(map.getProjection().getVisibleRegion().latLngBounds)).build(getApplicationContext()), placesRequestCode);
    }

    /**
     * Same as onPlaceIconPicked, reading the transport arrays.
     */
    private void onTransportIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(transportCodes[position]);
        selectedIconIV.setImageResource(transportBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Posted to the UI thread once a second by locationLoop. Without either location permission it
     * only asks for fine location. Otherwise it turns on the my-location layer and reads the last
     * known GPS location, falling back to the best enabled provider with coarse accuracy. A
     * location sets userLocation, centres the camera at zoom 13 and ends the loop; without one,
     * the next second tries again.
     */
    private void requestLocation() {
        if (map != null) {
            if((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // ASK LOCATION PERMISSION
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                try {
                    map.setMyLocationEnabled(true);
                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location == null){
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        // getBestProvider can return null when no provider is enabled, and
                        // getLastKnownLocation then throws the IllegalArgumentException caught
                        // below.
                        location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
                    }
                    if (location != null) {
                        userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 13));
                        awaitingLocation = false;
                    }
                } catch (IllegalArgumentException e) {
                    // awaitingLocation stays true here, so the next loop iteration tries again.
                    postToast(getResources().getString(R.string.map_cannot_location_user));
                }
            }
        }
    }

    /**
     * Same as onPlaceIconPicked, reading the nature arrays.
     */
    private void onNatureIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(natureCodes[position]);
        selectedIconIV.setImageResource(natureBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Worker thread started by startLocationLoop: each second it posts requestLocation until a
     * location clears awaitingLocation or running turns false.
     */
    private void locationLoop() {
        // The non-short-circuit & evaluates both flags; the result equals that of &&.
        while (awaitingLocation & running) {
            runOnUiThread(this::requestLocation);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static entry that runs checkAndAddPoi on the given activity. checkAndAddPoi blocks with
     * retries and sleeps, so the caller should be on a worker thread, such as the one
     * confirmNewPoi starts for PoiUploadTask.
     */
    public static void createPoiFromDialog(GmapActivity activity, String userID, String password, String trackCode, String poiTitle, String poiNote, String poiUrl, String poiImgUrl,
                                           double lat, double lon, Dialog poiAddDetailDialog, Marker markerID, AlertDialog loadingDialog) {
        activity.checkAndAddPoi(userID, password, trackCode, poiTitle, poiNote, poiUrl, poiImgUrl, lat, lon, poiAddDetailDialog, markerID, loadingDialog);
    }

    /**
     * Same as onPlaceIconPicked, reading the tactical arrays.
     */
    private void onTacticalIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(tacticalCodes[position]);
        selectedIconIV.setImageResource(tacticalBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Handles both taps and long presses. Any tap leaves marker-add mode and hides the bearing
     * needle. In map-add mode, a worker thread shows the temporary pointer and opens the details
     * dialog 1.5 s later.
     */
    private void onMapTapped(final LatLng lastTappedLocation) {
        addPoiOnMarkerClick = false;
        bearingNeedleImage.setVisibility(View.INVISIBLE);
        targetBearing = 0;
        if(addPoiOnMapTap) {
            new Thread(() -> placeNewPoiMarker(lastTappedLocation)).start();
            // Cleared at once, so a second tap during the 1.5 s delay does not start another POI.
            addPoiOnMapTap = false;
            addPoiOnMarkerClick = false;
        }
    }

    /**
     * Same as onPlaceIconPicked, reading the misc arrays.
     */
    private void onMiscIconPicked(final ImageView selectedIconIV, AdapterView<?> parent, View view, int position, long id) {
        selectedIconCode = Integer.toString(miscCodes[position]);
        selectedIconIV.setImageResource(miscBlueIcons[position]);
        iconPickerDialog.dismiss();
    }

    /**
     * Neutral button of the icon picker: click sound, then cancel; the previous icon choice stays.
     */
    private static void cancelIconPicker(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel(); }

    /**
     * Builds the tabbed icon picker. The TabHost in dialog_poi_icons already holds TextView tab
     * buttons and one frame child per tab, and this method re-creates the tabs from them. Index i
     * of the tab widget is paired with frame child i, the tab view's String tag becomes the tab
     * id, and its text (and background, if any) becomes the indicator. Each tab's grid then lists
     * one category's blue icons.
     */
    private void showIconPicker(final ImageView selectedIconView, View v) {
        BaseActivity.soundPool.play(buttonSoundId,buttonVolume,buttonVolume,1,0,1f);
        View poiIconView = LayoutInflater.from(this).inflate(R.layout.dialog_poi_icons, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        TabHost host = poiIconView.findViewById(R.id.tabhost);
        // setup() is required before tabs can be added to a TabHost inflated from XML outside a
        // TabActivity.
        host.setup();
        // get the references to the internal tabwidget and framelayout
        TabWidget  tabs  = host.getTabWidget();
        FrameLayout frame = host.getTabContentView();
        // The tab buttons are saved into tabtags before removeAllViews, because afterwards the
        // widget no longer holds them.
        int tabCount = tabs.getTabCount();
        TextView[] tabtags = new TextView[tabCount];
         // get each of the tab buttons
        for (int i=0;i<tabs.getTabCount();i++) {
            tabtags[i] = (TextView) tabs.getChildTabViewAt(i);
         }
         // first remove all the tab views ...
        tabs.removeAllViews();
         // ... and hide the frames
        for (int i=0;i<frame.getChildCount();i++) {
            frame.getChildAt(i).setVisibility(View.GONE);
         }
         // then construct new tabs from them
        for (int i=0; i<tabCount; i++) {
            TextView tabtext = tabtags[i];
            View contents  = frame.getChildAt(i);
            TabHost.TabSpec tspec = host.newTabSpec((String) tabtext.getTag());
             // The lambda captures this iteration's frame child, so each tab shows its own grid.
             tspec.setContent(s -> tabContent(contents, s));
            // Tabs without a background get a text-only indicator; otherwise the background is
            // passed as the indicator icon.
            if(tabtext.getBackground()==null) {
                 tspec.setIndicator(tabtext.getText().toString());
             }
             else {
                 tspec.setIndicator(tabtext.getText(), tabtext.getBackground());
             }

             host.addTab(tspec);
         }
        // Each grid's click handler writes selectedIconCode and the preview, then dismisses the
        // picker; the six handlers differ only in which parallel arrays they read.
        final GridView placesGV = poiIconView.findViewById(R.id.POIoverlay_places);
        PoiIconAdapter placesAdapter = new PoiIconAdapter(this, placesBlueIcons);
        placesGV.setAdapter(placesAdapter);
        placesGV.setOnItemClickListener((parent, view, position, id) -> onPlaceIconPicked(selectedIconView, parent, view, position, id));
        final GridView navigationGV = poiIconView.findViewById(R.id.POIoverlay_navigation);
        PoiIconAdapter navigationAdapter = new PoiIconAdapter(this, navigationBlueIcons);
        navigationGV.setAdapter(navigationAdapter);
        navigationGV.setOnItemClickListener((parent, view, position, id) -> onNavigationIconPicked(selectedIconView, parent, view, position, id));
        final GridView transportGV = poiIconView.findViewById(R.id.POIoverlay_transport);
        PoiIconAdapter transportAdapter = new PoiIconAdapter(this, transportBlueIcons);
        transportGV.setAdapter(transportAdapter);
        transportGV.setOnItemClickListener((parent, view, position, id) -> onTransportIconPicked(selectedIconView, parent, view, position, id));
        final GridView natureGV = poiIconView.findViewById(R.id.POIoverlay_nature);
        PoiIconAdapter natureAdapter = new PoiIconAdapter(this, natureBlueIcons);
        natureGV.setAdapter(natureAdapter);
        natureGV.setOnItemClickListener((parent, view, position, id) -> onNatureIconPicked(selectedIconView, parent, view, position, id));
        final GridView tacticalGV = poiIconView.findViewById(R.id.POIoverlay_tactical);
        PoiIconAdapter tacticalAdapter = new PoiIconAdapter(this, tacticalBlueIcons);
        tacticalGV.setAdapter(tacticalAdapter);
        tacticalGV.setOnItemClickListener((parent, view, position, id) -> onTacticalIconPicked(selectedIconView, parent, view, position, id));
        final GridView miscGV = poiIconView.findViewById(R.id.POIoverlay_misc);
        PoiIconAdapter miscAdapter = new PoiIconAdapter(this, miscBlueIcons);
        miscGV.setAdapter(miscAdapter);
        miscGV.setOnItemClickListener((parent, view, position, id) -> onMiscIconPicked(selectedIconView, parent, view, position, id));
        builder.setCancelable(true)
                .setTitle(R.string.dialog_poi_icons_title)
                .setView(poiIconView)
                .setNeutralButton(R.string.cancel, (dialogInterface, which) -> cancelIconPicker(dialogInterface, which));
        // The dialog is kept in iconPickerDialog so that the grid handlers can dismiss it.
        iconPickerDialog = builder.show();
        // The window exists only after show(), so the full-screen size is applied here.
        Objects.requireNonNull(iconPickerDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Neutral button of the add-POI dialog: click sound, then cancel, which drops the POI; any
     * temporary pointer was already removed by finishNewPoi.
     */
    private static void cancelAddPoiDialog(DialogInterface dialog, int id) { BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel(); }

    /**
     * Closes the error alert and shows the add-POI dialog again with its entered text, focusing
     * the title field for correction.
     */
    private static void reopenTitleDialog(Dialog dialog, EditText editTitle, DialogInterface dialogInterface, int i) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        dialogInterface.dismiss();
        dialog.show();
        editTitle.requestFocus();
    }

    /**
     * Same as reopenTitleDialog after an invalid image URL; focus still goes to the title field
     * passed in.
     */
    private static void reopenImageUrlDialog(Dialog dialog, EditText editTitle, DialogInterface dialogInterface, int i) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialogInterface.dismiss();
        dialog.show();
        editTitle.requestFocus();
    }

    /**
     * Same reopen step after a duplicate title.
     */
    private static void reopenDuplicateDialog(Dialog dialog, EditText editTitle, DialogInterface dialogInterface, int i) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialogInterface.dismiss();
        dialog.show();
        editTitle.requestFocus();
    }

    /**
     * After a failed upload, reopens the add-POI dialog with its fields intact so the user can try
     * again.
     */
    private static void reopenErrorDialog(Dialog poiAddDetailDialog, DialogInterface dialogInterface, int i) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialogInterface.dismiss();
        poiAddDetailDialog.show();
    }

    /**
     * UI-thread end of a successful creation: toast, then removal of the marker the POI was placed
     * on, if any; the new POI's own marker comes from the marker updater.
     */
    private void showPoiCreatedToast(Marker markerID) {
        postToast(getResources().getString(R.string.toast_POIcreated));
        if (markerID != null) {
            markerID.remove();
        }
    }

    /**
     * Worker thread: waits 1 s before the toast and the marker removal.
     */
    private void delayedPoiCreated(Marker markerID) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> showPoiCreatedToast(markerID));
    }

    /**
     * UI-thread end of the upload. Any result other than 2 shows an error whose button reopens the
     * details dialog. A result of 2 stores a new userPOI entry in targetInfo, which the marker
     * updater draws on its next pass, within about 3 s. The wait dialog is dismissed in both
     * cases.
     */
    private void onPoiAdded(int result, Dialog poiAddDetailDialog, String userID, String trackCode, String poiTitle, double lat, double lon, String poiNote, String poiImgUrl, String poiUrl, Marker markerID, AlertDialog alertDialog) {
        if(result!=2) {
            // Server Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(Html.fromHtml(getResources().getString(R.string.pb_adding_poi))).setCancelable(true)
                    .setNeutralButton(R.string.close, (dialogInterface, i) -> reopenErrorDialog(poiAddDetailDialog, dialogInterface, i));
            builder.create();
            if(!isFinishing()&&!isDestroyed()) {
                builder.show();
            }
            BaseActivity.soundPool.play(BaseActivity.issueSoundId, BaseActivity.issueVolume, BaseActivity.issueVolume, 4, 0, 1f);
        } else {
            // The key format userID/trackCode/title must match the one rebuilt in
            // onTargetRemoved and the one checked for duplicates in confirmNewPoi.
            String poiKey = userID + "/" + trackCode + "/" + poiTitle;
            // Field layout shared with the other targetInfo entries: 0 lat, 1 lon, 2 distance, 3
            // bearing, 7 type, 8 owner user/track, 9 name, 10 visibility, 11 heading, 12 icon
            // code, 13 note, 14 image URL, 15 link. Distance and bearing start empty, so the
            // details dialog shows N/A while they stay empty.
            String[] targetNew = { Double.toString(lat) /* Lat  */ ,
                                   Double.toString(lon) /* Lon  */ ,
                                   ""                   /* Dist */ ,
                                   ""                   /* Bear */ ,
                                   ""                   ,
                                   ""                   ,
                                   ""                   ,
                                   "userPOI"            /* Type */ ,
                                   userID + "/" + trackCode ,
                                   poiTitle             /* Name */ ,
                                   "visible"            /* Vibl */ ,
                                   "0"                  /* Head */ ,
                                   selectedIconCode     /* Icon */ ,
                                   poiNote              /* Note */ ,
                                   poiImgUrl            /* Imag */ ,
                                   poiUrl               /* URL  */ ,
                                   "0"                  };
            BaseActivity.targetInfo.put(poiKey, targetNew);
            // Runs on its own thread, so the 1 s delay does not block the UI thread.
            new Thread(() -> delayedPoiCreated(markerID)).start();
        }
        alertDialog.dismiss();
    }

    /**
     * Worker-thread upload with the same retry rule as removePoiOnServer: values below -10 are
     * retried up to 20 times, 400 ms apart. selectedIconCode is read at each attempt, so the icon
     * chosen in the dialog is the one sent.
     */
    private void checkAndAddPoi(String userID, String password, String trackCode, String poiTitle, String poiNote, String poiUrl, String poiImgUrl, double lat, final double lon, final Dialog poiAddDetailDialog, final Marker markerID, final AlertDialog alertDialog) {
        int result = -50;
        for (int i = 0; i < 20; i++) {
            result = TargetServerClient.uploadPoi(userID, password, trackCode, poiTitle, poiNote, poiUrl, poiImgUrl, selectedIconCode, String.valueOf(lat), String.valueOf(lon));
            if (result >= -10) break;
            else {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        final int finalResult = result;
        runOnUiThread(() -> onPoiAdded(finalResult, poiAddDetailDialog, userID, trackCode, poiTitle, lat, lon, poiNote, poiImgUrl, poiUrl, markerID, alertDialog));
    }

    /**
     * Negative button of the add-POI dialog. It reads the trimmed title, note, link and image URL,
     * then checks in order: an empty title, a non-empty image URL that isUrlInvalid rejects, and a
     * title already used by this user's userPOI. Each failure shows an alert whose OK reopens the
     * details dialog; only when every check passes does the upload start.
     */
    private void confirmNewPoi(String userID, String trackCode, String password, double lat, double lon, Marker markerID, DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume, BaseActivity.clickVolume, 1, 0, 1f);
        // The AlertDialog behind the button holds the inflated fields, so findViewById on it
        // reaches the EditTexts.
        Dialog poiAddDetailDialog = (Dialog) dialog;
        EditText poiEditTitle = poiAddDetailDialog.findViewById(R.id.POI_editTitle);
        String poiTitle = poiEditTitle.getText().toString().trim();
        EditText poiEditNote = poiAddDetailDialog.findViewById(R.id.POI_editNote);
        String poiNote = poiEditNote.getText().toString().trim();
        EditText poiEditURL = poiAddDetailDialog.findViewById(R.id.POI_editURL);
        String poiURL = poiEditURL.getText().toString().trim();
        EditText poiEditImageURL = poiAddDetailDialog.findViewById(R.id.POI_editImgURL);
        String poiImgURL = poiEditImageURL.getText().toString().trim();
        // Whitespace-only titles count as empty because of the trim.
        if(poiTitle.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.improperPOItitle).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialogInterface, i) -> reopenTitleDialog(poiAddDetailDialog, poiEditTitle, dialogInterface, i));
            builder.create();
            builder.show();
            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);
        } else if(!poiImgURL.equals("") && isUrlInvalid(poiImgURL)) {
            AlertDialog.Builder builderImgUrl = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builderImgUrl.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.improperPOIimgURL).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialogInterface, i) -> reopenImageUrlDialog(poiAddDetailDialog, poiEditTitle, dialogInterface, i));
            builderImgUrl.create();
            builderImgUrl.show();
            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);
        } else {
            boolean proceed = true;
            if (!BaseActivity.targetInfo.isEmpty()) {
                Iterator<Map.Entry<String, String[]>> iterator = BaseActivity.targetInfo.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String[]> item = iterator.next();
                    String poiKey = userID + "/" + trackCode + "/" + poiTitle;
                    // Case is ignored, so an existing "u1/T1/Well" blocks a new "u1/T1/well"; a
                    // matching key of another type, such as targetPOI, does not block.
                    if (item.getKey().equalsIgnoreCase(poiKey)) {
                        if (item.getValue()[7].equals("userPOI")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.POItitleAlreadyExists).setCancelable(true)
                                    .setNeutralButton(R.string.ok, (dialogInterface, i) -> reopenDuplicateDialog(poiAddDetailDialog, poiEditTitle, dialogInterface, i));
                            builder.create();
                            builder.show();
                            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);
                            proceed = false;
                        }
                    }
                }
            }
            // The wait dialog is handed to PoiUploadTask, and onPoiAdded dismisses it.
            if(proceed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.checking_target_on_server)
                        .setMessage(R.string.wait)
                        .setCancelable(false);
                AlertDialog waitDialog = builder.create();
                if(!isFinishing()&&!isDestroyed()) {
                    waitDialog.show();
                }
                PoiUploadTask poiUploadTask = new PoiUploadTask(this, userID, password, trackCode, poiTitle,
                        poiNote, poiURL, poiImgURL, lat, lon, poiAddDetailDialog, markerID, waitDialog);
                new Thread(poiUploadTask).start();
            }
        }
    }

    /**
     * UI-thread half of placeNewPoiMarker: draws the grey pointer as a toPx(82) square, anchored
     * at its bottom centre so the tip marks the tapped point.
     */
    private void showNewPoiMarker(final LatLng lastTappedLocation) {
        Bitmap poiPointer = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_grey_dot2);
        int height = toPx(82);
        int width = toPx(82);
        Bitmap resizedPoiPointer = Bitmap.createScaledBitmap(poiPointer, width, height, true);
        newPoiMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(resizedPoiPointer)).anchor(0.5f, 1.0f)
                .position(lastTappedLocation).title("new POI"));
    }

    /**
     * Rounds the tap to 6 decimals, so 51.50735092 becomes 51.507351, opens the details dialog
     * with no marker to remove later, and takes the temporary pointer off the map.
     */
    private void finishNewPoi(final LatLng lastTappedLocation) {
        double lat;
        double lon;
        lat = lastTappedLocation.latitude;
        lat = Math.round(lat * 1000000d) / 1000000d;
        lon = lastTappedLocation.longitude;
        lon = Math.round(lon * 1000000d) / 1000000d;
        showAddPoiDialog(lat,lon,null);
        newPoiMarker.remove();
    }

    /**
     * Worker thread: shows the pointer, waits 1.5 s, then opens the dialog; both steps go through
     * the UI thread because markers and dialogs are UI objects.
     */
    private void placeNewPoiMarker(final LatLng lastTappedLocation) {
        runOnUiThread(() -> showNewPoiMarker(lastTappedLocation));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> finishNewPoi(lastTappedLocation));
    }

    /**
     * Each top-bar button plays the button sound and opens its screen.
     */
    private void openPositionService(View view) {
        BaseActivity.soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);
        Intent i = new Intent(this, PositionServiceActivity.class);
        startActivity(i);
    }

    private void openConnectedTargets(View view) {
        BaseActivity.soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);
        Intent i = new Intent(this, ConnectedTargetActivity.class);
        startActivity(i);
    }

    private void openExternalTargets(View view) {
        BaseActivity.soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);
        Intent i = new Intent(this, ExternalTargetsActivity.class);
        startActivity(i);
    }

    /**
     * Applies the same margin as resetPanelMargin, reached through showPanel's delay.
     */
    private void resetPanelMarginDelayed() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, toPx(190), 0);
        mapLayout.setLayoutParams(params);
    }

    /**
     * Worker thread: 1 s after the slide-in starts, it applies the open-panel margin.
     */
    private void delayedPanelMargin() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::resetPanelMarginDelayed);
    }

    /**
     * Shows and animates the side panel at once, and narrows the map only 1 s later through
     * delayedPanelMargin.
     */
    private void showPanel(View view) {
        BaseActivity.soundPool.play(panelSoundId, panelVolume, panelVolume, 1, 0, 1f);
        hiddenPanel.setVisibility(View.VISIBLE);
        hiddenPanel.startAnimation(panelInAnimation);
        new Thread(this::delayedPanelMargin).start();
    }

    /**
     * Widens the map first, then slides the panel out; 27 here is passed straight as pixels, while
     * the open margin goes through toPx.
     */
    private void hidePanel(View view) {
        BaseActivity.soundPool.play(panelSoundId, panelVolume, panelVolume, 1, 0, 1f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 27, 0);
        mapLayout.setLayoutParams(params);
        hiddenPanel.startAnimation(panelOutAnimation);
        hiddenPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * OK button of the not-connected alert.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.dismiss(); }

    /**
     * Cancel on the add-POI instructions; add mode stays off.
     */
    private static void cancelPoiInstruction(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel(); }

    /**
     * OK on the instructions: turns on both add modes, so the next map tap, or a tap on an
     * untracked or non-userPOI marker, opens the POI details dialog.
     */
    private void confirmPoiInstruction(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel();
        addPoiOnMapTap = true;
        addPoiOnMarkerClick = true;
    }

    /**
     * Add-POI button. A POI needs a connected target, one whose field 0 is "2", because its
     * credentials are sent with the upload. Without one, an alert is shown; with one, the
     * instructions dialog opens and its OK turns on add mode.
     */
    private void onAddPoiClick(View v) {
        BaseActivity.soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);
        boolean serverConnectionState = false;
        Iterator<Map.Entry<String, String[]>> targets = BaseActivity.targets.entrySet().iterator();
        while(targets.hasNext()) {
            Map.Entry<String, String[]> target = targets.next();
            if(target.getValue()[0].equals("2")) {
                serverConnectionState = true;
                break;
            }
        }
        if (!serverConnectionState) {
            BaseActivity.soundPool.play(BaseActivity.issueSoundId, BaseActivity.issueVolume, BaseActivity.issueVolume, 4, 0, 1f);
            // DIALOG MUST CONNECT TO SERVER TO ADD POI
            AlertDialog.Builder builder = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_DARK);
            // Press Ok dismiss()
            builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(getResources().getString(R.string.connect_first))
                    .setCancelable(false).setNeutralButton(R.string.ok, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            builder.create();
            builder.show();
            BaseActivity.soundPool.play(errorSoundId, errorVolume, errorVolume, 1, 0, 1f);
        } else {
            // Instructions:
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

            // Neutral Button Press Cancel
            builder.setMessage(R.string.dialog_message_addPOI_instruction).setCancelable(true)
                    .setNeutralButton(R.string.cancel, (dialogInterface, i) -> cancelPoiInstruction(dialogInterface, i))

                    // Negative Button Press Ok Instructions Dialog
                    .setNegativeButton(R.string.ok, (dialogInterface, i) -> confirmPoiInstruction(dialogInterface, i));
            builder.create();
            builder.show();
            // the add-POI flags are set when "confirmed"
        }
    }

    /**
     * Marker tap handler; any tap leaves map-add mode. For a marker not in markers (a search
     * result or temporary pointer), the bearing comes from the own position, and in add mode the
     * add dialog opens there and will remove that marker once the POI exists. For a tracked
     * marker, the bearing comes from targetInfo field 3; a userPOI becomes the selected title, and
     * in add mode any other type opens the dialog at its position without removal.
     */
    private boolean onMarkerClick(Marker marker) {
        addPoiOnMapTap = false;
        try {
            if (!(markers.containsValue(marker))) {
                float[] owncoords = positionService.getPosition();
                // An own position of exactly 0,0 counts as unknown and leaves targetBearing
                // unchanged.
                if(owncoords[0] != 0f || owncoords[1] != 0f) {
                    Location ownLocation = new Location("here");
                    ownLocation.setLatitude(owncoords[0]);
                    ownLocation.setLongitude(owncoords[1]);
                    Location lt = new Location("Target");
                    lt.setLatitude(marker.getPosition().latitude);
                    lt.setLongitude(marker.getPosition().longitude);
                    // bearingTo returns -180 to 180; adding 360 and taking the remainder gives 0
                    // to 360, so -90 becomes 270.
                    targetBearing = (ownLocation.bearingTo(lt) + 360) % 360;
                }
                if(addPoiOnMarkerClick) {
                    showAddPoiDialog(Math.round(marker.getPosition().latitude * 1000000d) / 1000000d,
                            Math.round(marker.getPosition().longitude * 1000000d) / 1000000d,
                            marker);
                }
            } else {
                // Labelled so that a userPOI match can leave both loops at once.
                markerLoop:
                for (Map.Entry<String, Marker> entry : markers.entrySet()) {
                    if (entry.getValue().equals(marker) && BaseActivity.targetInfo.containsKey(entry.getKey())) {
                        for (Map.Entry<String, String[]> target : BaseActivity.targetInfo.entrySet()) {
                            if (target.getKey().equals(entry.getKey())) {
                                // Field 3 is empty until the own position is known; the bearing
                                // is then left unchanged.
                                if (!target.getValue()[3].equals("")) {
                                    targetBearing = Float.parseFloat(target.getValue()[3]);
                                }
                                // A tap on the user's own POI never starts a new POI; it only
                                // records the title that removal uses.
                                if (target.getValue()[7].equals("userPOI")) {
                                    selectedPoiTitle = marker.getTitle();
                                    break markerLoop;
                                } else {
                                    if(addPoiOnMarkerClick) {
                                        showAddPoiDialog(Math.round(marker.getPosition().latitude * 1000000d) / 1000000d,
                                                Math.round(marker.getPosition().longitude * 1000000d) / 1000000d,
                                                null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Shown for any marker, even when no bearing was found and the previous value stays.
            bearingNeedleImage.setVisibility(View.VISIBLE);
            addPoiOnMarkerClick = false;
            // Restarts the refresh cycle at 2.
            markerRefreshCountdown = 2;
        } catch (Exception e) {
            // Any exception, such as an unparsable bearing in field 3, is only logged.
            Log.i("stuff", e.toString());
        }
        // Returning false keeps the map's default marker behaviour: it centres on the marker and
        // opens its info window, whose click leads to showPoiDetails.
        return false;
    }

    /**
     * Close button of the details dialog.
     */
    private static void cancelPoiDetails(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel(); }

    private static void cancelPoiUrl(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel(); }

    /**
     * Shows the POI link from field 15 as a tappable link, in a dialog that reuses the
     * welcome-message layout with its checkbox hidden.
     */
    private void openPoiUrl(final Map.Entry<String, String[]> poiEntry, View v) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        View poiWebView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_welcome_message, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle(R.string.POIurlDialogTitle)
                .setCancelable(false)
                .setView(poiWebView)
                .setNeutralButton(R.string.close, (dialog, id) -> cancelPoiUrl(dialog, id));
        // The URL is HTML-escaped before insertion, so quotes or angle brackets in it stay inside
        // the href attribute and the link text.
        String poiUrlEncoded = TextUtils.htmlEncode(poiEntry.getValue()[15]);
        Spanned poiWebViewText = Html.fromHtml("<br><br><a href='" + poiUrlEncoded + "'>"
                + poiUrlEncoded + "</a><br><br>");
        SpannableString linkText = new SpannableString(poiWebViewText);
        linkText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)),
                0, poiWebViewText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView textToUpdatePoiWebView = poiWebView.findViewById(R.id.welcome_dialog_text);
        textToUpdatePoiWebView.setText(linkText);
        final CheckBox removeCheckboxPoiWebView = poiWebView.findViewById(R.id.checkbox_welcome);
        removeCheckboxPoiWebView.setVisibility(View.GONE);
        builder.show();
        // LinkMovementMethod is what makes the anchor respond to taps; this lookup finds the same
        // TextView as above.
        final TextView linkWebView = poiWebView.findViewById(R.id.welcome_dialog_text);
        linkWebView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void cancelPoiImage(DialogInterface dialog, int id) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        dialog.cancel();
    }

    /**
     * Fallback display: hides the ImageView and loads the image URL from field 14 straight into a
     * web view, sized to the screen minus toPx(50) each way and centred.
     */
    private void showPoiWebImage(final ImageView img, final View poiImgView, final Map.Entry<String, String[]> poiEntry) {
        img.setVisibility(View.INVISIBLE);
        WebView webView = poiImgView.findViewById(R.id.webView_POIimg);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(poiEntry.getValue()[14]);
        webView.getLayoutParams().height = screenHeight - toPx(50);
        webView.getLayoutParams().width = screenWidth - toPx(50);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                webView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        webView.setLayoutParams(lp);
        // Initial scale 1 with overview mode and a wide viewport makes the page zoom out so that a
        // large image fits the view.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(false);
    }

    /**
     * Worker thread: waits 3 s for the image load, and if the ImageView still has zero height,
     * switches to the web view.
     */
    private void delayedPoiImage(final ImageView img, final View poiImgView, final Map.Entry<String, String[]> poiEntry) {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Fall back to a web view when the image could not be loaded
        if(img.getHeight() == 0) {
            runOnUiThread(() -> showPoiWebImage(img, poiImgView, poiEntry));
        }
    }

    /**
     * Opens the image dialog for field 14: starts a spinning loader, starts ImageLoadTask on the
     * image view, and starts the 3 s fallback check.
     */
    private void showPoiImage(final Map.Entry<String, String[]> poiEntry, View v) {
        BaseActivity.soundPool.play(BaseActivity.clickSoundId, BaseActivity.clickVolume,
                BaseActivity.clickVolume, 1, 0, 1f);
        final View poiImgView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_poi_img, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setCancelable(true)
                .setView(poiImgView)
                .setNeutralButton(getResources().getString(R.string.close), (dialog, id) -> cancelPoiImage(dialog, id));
        final ImageView gifLoader = poiImgView.findViewById(R.id.imageView_dialog_poi_img_loader);
        // 2160 degrees in 5400 ms is six turns, one every 0.9 s, repeated without end around the
        // view's centre.
        RotateAnimation rotate = new RotateAnimation(0, 2160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(5400);
        rotate.setRepeatCount(Animation.INFINITE);
        gifLoader.startAnimation(rotate);
        final ImageView img = poiImgView.findViewById(R.id.imageView_POIimgFULL);
        new ImageLoadTask(img).execute(poiEntry.getValue()[14]);
        new Thread(() -> delayedPoiImage(img, poiImgView, poiEntry)).start();
        AlertDialog imageDialog = builder.create();
        imageDialog.show();
    }

    /**
     * Plain cancel without a sound, used by the remove confirmation.
     */
    private static void cancelDialogOnly(DialogInterface dialog, int id) {
        dialog.cancel();
    }


    private static void dismissDialogOnly(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * UI-thread end of a removal. Any result but 2 shows a connection-problem alert. On 2, the POI
     * key is rebuilt from the connected target and selectedPoiTitle, its entry leaves targetInfo
     * and its marker leaves the map at once rather than on the updater's next pass, and the
     * details dialog closes. The wait dialog is dismissed either way.
     */
    private void onTargetRemoved(int result, String userID, String trackCode, AlertDialog poiDetailsDialog, AlertDialog waitDialog) {
        if(result!=2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(Html
                    .fromHtml(getResources().getString(R.string.pb_server_connection))).setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialogInterface, i) -> dismissDialogOnly(dialogInterface, i));
            builder.create();
            if(!isFinishing()&&!isDestroyed()) {
                builder.show();
            }
            BaseActivity.soundPool.play(BaseActivity.issueSoundId, BaseActivity.issueVolume, BaseActivity.issueVolume, 4, 0, 1f);
        } else {
            String poiKey = userID + "/" + trackCode + "/" + selectedPoiTitle;
            BaseActivity.targetInfo.remove(poiKey);
            // The ConcurrentHashMap's entry-set iterator supports remove, so the entry can be
            // dropped while the updater thread may be iterating too.
            Iterator<Map.Entry<String, Marker>> poisIterator = markers.entrySet().iterator();
            while (poisIterator.hasNext()) {
                Map.Entry<String, Marker> poiInMap = poisIterator.next();
                if (poiInMap.getKey().equals(poiKey)) { // removing from display
                    poiInMap.getValue().remove();
                    poisIterator.remove();
                }
            }
            bearingNeedleImage.setVisibility(View.INVISIBLE);
            postToast(getResources().getString(R.string.toast_POIremoved));
            poiDetailsDialog.cancel();
        }
        waitDialog.dismiss();
    }

    /**
     * Called for position-service events and by updateStatusLabels. Other action values, and other
     * message keys under 49 and 50, fall through without effect.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void handleBroadcast(int broadcastAction, int counter, int messageKey) {
        // Broadcast actions: 10 shows ON, 12 shows standby with the counter appended when it is
        // nonzero, 49 posts a toast, and 50 opens a dialog. Message keys 601 and 699 pick the
        // explanation text.
        switch(broadcastAction) {
            case 10:
                opsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
                opsStatusText.setText(" " + getResources().getString(R.string.ON));
                break;
            case 12:
                opsStatusText.setTextColor(getResources().getColor(R.color.myRed));
                // A counter of 3 shows the standby text followed by "-3"; 0 shows the standby text
                // alone.
                if (counter != 0) {
                    opsStatusText.setText(" " + getResources().getString(R.string.standby) + "-" + counter);
                } else {
                    opsStatusText.setText(" " + getResources().getString(R.string.standby));
                }
                break;
            case 49:
                switch(messageKey) {
                    case 601:
                        // Each message is a heading, a cause title ending in a line break, and
                        // details, each parsed as HTML and then joined.
                        CharSequence posOutOfDate5 = TextUtils.concat(Html.fromHtml(getResources()
                                .getString(R.string.positionOutOfDate)),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
                        postToast(posOutOfDate5);
                        break;
                    case 699:
                        CharSequence posOutOfDate6 = TextUtils.concat(Html.fromHtml(getResources()
                                .getString(R.string.positionOutOfDate)),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));
                        postToast(posOutOfDate6);
                        break;
                }
                break;
            case 50:
                switch(messageKey) {
                    case 601:
                        CharSequence noReceiverM = TextUtils.concat(Html.fromHtml(getResources()
                                .getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
                        showMessageDialog(this, noReceiverM);
                        break;
                    case 699:
                        CharSequence posServM = TextUtils.concat(Html.fromHtml(getResources()
                                .getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));
                        showMessageDialog(this, posServM);
                        break;
                }
                break;
        }

    }

    /**
     * Started from onMapReady when permission is already granted, or from
     * onRequestPermissionsResult once it is granted.
     */
    public void startLocationLoop(){
        new Thread(this::locationLoop).start();
    }

    /**
     * Map callback from getMapAsync in onCreate. map is assigned first, since every listener and
     * thread started here uses it. It then moves the my-location button, shows a world view,
     * checks location permission (request 71) or starts the location loop, registers the click
     * handlers, slides the panel in, and starts the marker updater, compass updater and delayed
     * status threads.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // Move the my-location button to the top start corner
        View gmapView = mapFragment.getView();
        try {
            // The button is found by its tag inside the map fragment's view; if it is absent, the
            // resulting exception is caught and the button stays where the map put it.
            View locationButton = gmapView.findViewWithTag("GoogleMapMyLocationButton");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(18, 18, 0, 0);
            locationButton.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Fixed starting camera at zoom 1, which shows nearly the whole world until
        // requestLocation moves in to zoom 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-72.834196, 118.906425), 1));
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // ASK LOCATION PERMISSION
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    71);
        } else {
            startLocationLoop();
        }

        // CLICK LISTENERS
        layersImage.setOnClickListener(this::onLayersClick);
        locationSearchImage.setOnClickListener(this::onSearchClick);
        addPoiButton.setOnClickListener(this::onAddPoiClick);

        addPoiOnMapTap = false;
        addPoiOnMarkerClick = false;
        // Short and long presses share one handler.
        map.setOnMapClickListener(this::onMapTapped);
        map.setOnMapLongClickListener(this::onMapTapped);
        map.setOnMarkerClickListener(this::onMarkerClick);
        // Info-window taps open POI details; for other markers showPoiDetails does nothing.
        map.setOnInfoWindowClickListener(marker -> showPoiDetails(marker));

        hiddenPanel.setVisibility(View.VISIBLE);
        hiddenPanel.startAnimation(panelInAnimation);

        // Narrows the map 1 s after the panel starts to slide in.
        new Thread(this::delayedPanelReset).start();
        BaseActivity.soundPool.play(panelSoundId, panelVolume, panelVolume, 1, 0, 1f);
        // Each runnable is a single static instance with a synchronized run, so a second thread on
        // the same instance waits until the first loop ends.
        new Thread(markerUpdater).start();
        new Thread(compassUpdater).start();
        new Thread(this::delayedStatusUpdate).start();
    }

    /**
     * Handles the Places autocomplete result: on success it drops a plain marker with the place
     * name and pans to it; on error it toasts the status message. A cancel does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == placesRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLng = place.getLatLng();
                markerOptions.position(latLng);

                markerOptions.title(place.getName());
                // This marker is not put in markers, so the updater never removes it, and a tap on
                // it takes onMarkerClick's untracked branch, where add mode can turn it into a
                // POI.
                map.addMarker(markerOptions);
                CameraUpdate zoom = CameraUpdateFactory.newLatLng(latLng);
                map.animateCamera(zoom);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                postToast(status.getStatusMessage());
            }
        }
    }

    /**
     * Finds the views, requests the map asynchronously (onMapReady continues the setup), stores
     * the screen size, loads the panel animations, wires the top-bar and panel buttons,
     * initialises Places, checks Play services, creates the update runnables and loads the six
     * icon categories.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g_map);
        opsStatusText = findViewById(R.id.value_OPS_GMaps);
        xmsnStatusText = findViewById(R.id.value_XMSN_GMaps);
        tmsStatusText = findViewById(R.id.val_TMS_GMaps);
        headingText = findViewById(R.id.HDG_GMaps);
        northRefText = findViewById(R.id.MNTNind_GMaps);
        addPoiButton = findViewById(R.id.button_addPOI);
        Button opsButton = findViewById(R.id.minButton_OPS);
        Button ctarButton = findViewById(R.id.minButton_CTAR);
        Button tmsButton = findViewById(R.id.minButton_TMS);
        locationSearchImage = findViewById(R.id.imageLocationSearch);
        ImageView expanpaneImg = findViewById(R.id.expand_pane_img);
        ImageView minimzPaneImg = findViewById(R.id.minimize_pane_img);
        layersImage = findViewById(R.id.imageSelectLayers);
        compassImage = findViewById(R.id.compass_GMaps);
        bearingNeedleImage = findViewById(R.id.bearing_needle_GMaps);
        hiddenPanel = findViewById(R.id.hidden_panel);
        mapLayout = findViewById(R.id.rlMapLayout);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.google_map);
        // Returns at once; map is used only after onMapReady assigns it.
        mapFragment.getMapAsync(this);
        fitMapToTargets = true;

        //INIT SCREEN DIMENSIONS FOR post display ADJUSTMENTS
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel size of the default display, used later to fit the POI image web view.
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        panelInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.righttoleft_animpanel);
        panelOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.lefttoright_animpanel);

        opsButton.setOnClickListener(this::openPositionService);
        ctarButton.setOnClickListener(this::openConnectedTargets);
        tmsButton.setOnClickListener(this::openExternalTargets);
        expanpaneImg.setOnClickListener(this::showPanel);
        minimzPaneImg.setOnClickListener(this::hidePanel);

        // Places has to be initialised before Autocomplete.IntentBuilder is used in onSearchClick.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        Places.createClient(this);

        // Check Google Play services availability
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // When Play services are missing or unusable, the library's resolution dialog is shown
        // with request code 1; the activity continues either way.
        if(result != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result, 1).show();
        }

        // GmapActivity internal runnables
        markerUpdater = new MapMarkerUpdater();
        compassUpdater = new CompassUpdater();
        // Codes come as a plain int array, while drawable IDs need a TypedArray so that
        // getResourceId can resolve each item (0 when an item is not a resource). Each TypedArray
        // is recycled after copying, as the API requires.
        placesCodes = getResources().getIntArray(R.array.POI_icons_arrPlaces_codes);
        TypedArray arrIconIDs0 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsBLUE);
        placesBlueIcons = new int[arrIconIDs0.length()];
        for (int i = 0; i < arrIconIDs0.length(); i++) {
            placesBlueIcons[i] = arrIconIDs0.getResourceId(i, 0);
        }
        arrIconIDs0.recycle();
        TypedArray arrIconIDs01 = getResources().obtainTypedArray(R.array.POI_icons_arrPlaces_IDsRED);
        placesRedIcons = new int[arrIconIDs01.length()];
        for (int j = 0; j < arrIconIDs01.length(); j++) {
            placesRedIcons[j] = arrIconIDs01.getResourceId(j, 0);
        }
        arrIconIDs01.recycle();
        navigationCodes = getResources().getIntArray(R.array.POI_icons_arrNavigation_codes);
        TypedArray arrIconIDs1 = getResources().obtainTypedArray(R.array.POI_icons_arrNavigation_IDsBLUE);
        navigationBlueIcons = new int[arrIconIDs1.length()];
        for (int i = 0; i < arrIconIDs1.length(); i++) {
            navigationBlueIcons[i] = arrIconIDs1.getResourceId(i, 0);
        }
        arrIconIDs1.recycle();
        TypedArray arrIconIDs11 = getResources().obtainTypedArray(R.array.POI_icons_arrNavigation_IDsRED);
        navigationRedIcons = new int[arrIconIDs11.length()];
        for (int j = 0; j < arrIconIDs11.length(); j++) {
            navigationRedIcons[j] = arrIconIDs11.getResourceId(j, 0);
        }
        arrIconIDs11.recycle();
        transportCodes = getResources().getIntArray(R.array.POI_icons_arrTransport_codes);
        TypedArray arrIconIDs2 = getResources().obtainTypedArray(R.array.POI_icons_arrTransport_IDsBLUE);
        transportBlueIcons = new int[arrIconIDs2.length()];
        for (int i = 0; i < arrIconIDs2.length(); i++) {
            transportBlueIcons[i] = arrIconIDs2.getResourceId(i, 0);
        }
        arrIconIDs2.recycle();
        TypedArray arrIconIDs21 = getResources().obtainTypedArray(R.array.POI_icons_arrTransport_IDsRED);
        transportRedIcons = new int[arrIconIDs21.length()];
        for (int j = 0; j < arrIconIDs21.length(); j++) {
            transportRedIcons[j] = arrIconIDs21.getResourceId(j, 0);
        }
        arrIconIDs21.recycle();
        natureCodes = getResources().getIntArray(R.array.POI_icons_arrNature_codes);
        TypedArray arrIconIDs3 = getResources().obtainTypedArray(R.array.POI_icons_arrNature_IDsBLUE);
        natureBlueIcons = new int[arrIconIDs3.length()];
        for (int i = 0; i < arrIconIDs3.length(); i++) {
            natureBlueIcons[i] = arrIconIDs3.getResourceId(i, 0);
        }
        arrIconIDs3.recycle();
        TypedArray arrIconIDs31 = getResources().obtainTypedArray(R.array.POI_icons_arrNature_IDsRED);
        natureRedIcons = new int[arrIconIDs31.length()];
        for (int j = 0; j < arrIconIDs31.length(); j++) {
            natureRedIcons[j] = arrIconIDs31.getResourceId(j, 0);
        }
        arrIconIDs31.recycle();
        tacticalCodes = getResources().getIntArray(R.array.POI_icons_arrTactical_codes);
        TypedArray arrIconIDs4 = getResources().obtainTypedArray(R.array.POI_icons_arrTactical_IDsBLUE);
        tacticalBlueIcons = new int[arrIconIDs4.length()];
        for (int i = 0; i < arrIconIDs4.length(); i++) {
            tacticalBlueIcons[i] = arrIconIDs4.getResourceId(i, 0);
        }
        arrIconIDs4.recycle();
        TypedArray arrIconIDs41 = getResources().obtainTypedArray(R.array.POI_icons_arrTactical_IDsRED);
        tacticalRedIcons = new int[arrIconIDs41.length()];
        for (int j = 0; j < arrIconIDs41.length(); j++) {
            tacticalRedIcons[j] = arrIconIDs41.getResourceId(j, 0);
        }
        arrIconIDs41.recycle();
        miscCodes = getResources().getIntArray(R.array.POI_icons_arrMISC_codes);
        TypedArray arrIconIDs5 = getResources().obtainTypedArray(R.array.POI_icons_arrMISC_IDsBLUE);
        miscBlueIcons = new int[arrIconIDs5.length()];
        for (int i = 0; i < arrIconIDs5.length(); i++) {
            miscBlueIcons[i] = arrIconIDs5.getResourceId(i, 0);
        }
        arrIconIDs5.recycle();
        TypedArray arrIconIDs51 = getResources().obtainTypedArray(R.array.POI_icons_arrMISC_IDsRED);
        miscRedIcons = new int[arrIconIDs51.length()];
        for (int j = 0; j < arrIconIDs51.length(); j++) {
            miscRedIcons[j] = arrIconIDs51.getResourceId(j, 0);
        }
        arrIconIDs51.recycle();
    }

    /**
     * Clearing running lets each loop exit at its next check: within about 10 ms for the compass,
     * 1 s for location and 3 s plus one pass for markers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * Only forwards to the superclass; running stays true while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles only request code 71, sent from onMapReady for fine and coarse location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // grantResults follows the permission order of that request: index 0 is fine location,
            // index 1 coarse.
            case 71:
                // Fine or coarse (approximate) location is enough
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted: start following the user location
                    startLocationLoop();
                } else {
                    // location is essential for this screen
                    postToast(getResources().getString(R.string.essential_perm_denied));
                    finish();
                }
                break;
        }
    }

    /**
     * Sets running for the update loops, loads the three sounds into the shared pool again and
     * reads their volumes from dimension resources.
     */
    @Override
    public void onResume() {
        super.onResume();
        running = true;
        BaseActivity.calibrationPending = true;
        buttonSoundId = BaseActivity.soundPool.load(this, R.raw.stone_button, 1);
        errorSoundId = BaseActivity.soundPool.load(this, R.raw.rollover, 1);
        panelSoundId = BaseActivity.soundPool.load(this, R.raw.button_boules, 1);
        TypedValue buttonValue = new TypedValue();
        // The volume ratios are stored as float dimension values; getValue with getFloat reads
        // them without unit conversion.
        getResources().getValue(R.dimen.sound_buttonVolumeRatio, buttonValue, true);
        buttonVolume = buttonValue.getFloat();
        TypedValue errorValue = new TypedValue();
        getResources().getValue(R.dimen.sound_error_dialogVolumeRatio, errorValue, true);
        errorVolume = errorValue.getFloat();
        TypedValue panelValue = new TypedValue();
        getResources().getValue(R.dimen.sound_button_boulesVolumeRatio, panelValue, true);
        panelVolume = panelValue.getFloat();
    }

    // RUNNABLE UPDATING COMPASS HEADING ON MAP UI at regular intervals.
    private class CompassUpdater implements  Runnable {
        /**
         * Every 10 ms, posts a rotation update to the UI thread until running turns false.
         */
        @Override
        public synchronized void run() {
            while (running) {
                runOnUiThread(this::updateCompassRotation);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * With azimuth 30 and targetBearing 90, the compass turns -30° and the needle 60°, so the
         * needle points at the target relative to the device heading.
         */
        private void updateCompassRotation() {
            // counterclockwise based on compass heading
            compassImage.setRotation(-BaseActivity.azimuth);
            // clockwise based on bearing to the selected target
            bearingNeedleImage.setRotation(targetBearing - BaseActivity.azimuth);
        }
    }

    // RUNNABLE UPDATING MAP MARKERS (TARGETS AND POI) at regular intervals.
    class MapMarkerUpdater implements Runnable {

        /**
         * Private, so instances come from GmapActivity, which makes one in onCreate.
         */
        private MapMarkerUpdater() {}

        /**
         * Static helpers that forward to the given updater's private place methods; they add and
         * change map markers, so they must run on the UI thread.
         */
        public static void addBitmapMarker(MapMarkerUpdater updater, String id, double lat, double lon, Bitmap markerBitmap, String title, String snippet) {
            updater.placeBitmapMarker(id, lat, lon, markerBitmap, title, snippet);
        }

        public static void addPlaceIconMarker(MapMarkerUpdater updater, int iconCode, String id, double lat, double lon, String title, String snippet) {
            updater.placePlaceIconMarker(iconCode, id, lat, lon, title, snippet);
        }

        public static void addTargetMarker(MapMarkerUpdater updater, String id, double lat, double lon, float anchorX, float anchorY, float heading, String title, String snippet) {
            updater.placeTargetMarker(id, lat, lon, anchorX, anchorY, heading, title, snippet);
        }

        public static void addFixedIconMarker(MapMarkerUpdater updater, int iconCode, String id, double lat, double lon, String title, String snippet) {
            updater.placeFixedIconMarker(iconCode, id, lat, lon, title, snippet);
        }

        /**
         * Removes only the map marker; the caller removes the markers entry itself.
         */
        private static void removeMarkerEntry(Map.Entry<String,Marker> entry) {
            entry.getValue().remove();//this removes the marker from the map
        }

        private static void removeMarkerEntryAlt(Map.Entry<String,Marker> entry) {
            entry.getValue().remove();
        }

        /**
         * Every 3 s on its own thread, it drops markers whose targetInfo entry is gone or not
         * "visible". It then walks targetInfo, posts one marker task per visible entry to the UI
         * thread, counts fixed and moving targets, fits the camera once, and refreshes the status
         * and heading labels.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        public synchronized void run() {
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!markers.isEmpty()) {
                    if (!BaseActivity.targetInfo.isEmpty()) {
                        Iterator<Map.Entry<String, Marker>> targets = markers.entrySet().iterator();
                        while(targets.hasNext()){
                            Map.Entry<String, Marker> target = targets.next();
                            // A marker survives only while its key is still in targetInfo with
                            // field 10 set to "visible"; every other marker is removed.
                            if (BaseActivity.targetInfo.containsKey(target.getKey())) {
                                String[] info = BaseActivity.targetInfo.get(target.getKey());
                                Objects.requireNonNull(info);
                                if (info[10].equals("visible")) {
                                    continue;
                                }
                            }
                            // The marker object is removed on the UI thread, while the map entry
                            // is dropped here at once so that later lookups no longer find it.
                            runOnUiThread(() -> removeMarkerEntry(target));
                            targets.remove();//this removes the map entry
                        }
                    } else {
                        // With targetInfo empty, every marker goes.
                        for (final Map.Entry<String, Marker> entry : markers.entrySet()) {
                            runOnUiThread(() -> removeMarkerEntryAlt(entry));
                        }
                        markers.clear();
                    }
                }
                // Reset before counting, so the label reflects only this pass.
                fixedCount = 0;
                lockedCount = 0;
                if(!BaseActivity.targetInfo.isEmpty()) try {
                    updateTargetPositions(0,0,0,0,0,0);
                    // Collects positions for the one-time camera fit.
                    final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet()) {
                        try{
                            // Entries without a latitude, or not visible, get no marker and no
                            // count.
                            if (entry.getValue()[0] == null) continue;
                            if (!entry.getValue()[10].equals("visible")) continue;
                            String geodeticDistance;
                            if(!entry.getValue()[2].equals("")) {
                                double geoDEtc = Double.parseDouble(entry.getValue()[2]);
                                geodeticDistance = geoDEtc < 1000 ? "Distance: " + Math.round(geoDEtc) + " m" : "Distance: " + Math.round((geoDEtc / 1000)) + " km";
                            } else {
                                geodeticDistance = "Distance: N/A";
                            }
                            String updateText = " -";
                            String positionUpdateText = " -";
                            if (!entry.getValue()[6].equals("")) {
                                try {
                                    // Field 6 holds year-month-day with 24-hour time; the month
                                    // may have one digit.
                                    lastUpdateDate = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").parse(entry.getValue()[6]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // The age in seconds is shown in seconds under 60, minutes under
                                // an hour, hours under a day and days beyond, each rounded: 45 s
                                // gives 45 sec, 150 s gives 3 min, 5400 s gives 2 hours and 200000
                                // s gives 2 days.
                                float secsago = (System.currentTimeMillis() - lastUpdateDate.getTime()) / 1000.0F;
                                if (secsago < 60) {
                                    int seconds = Math.round(secsago);
                                    updateText = getResources().getString(R.string.latest_update) + " " + seconds + " " + getResources().getString(R.string.sec_ago);
                                    positionUpdateText = getResources().getString(R.string.SMSreceived) + " " + seconds + " " + getResources().getString(R.string.sec_ago);
                                } else if (secsago < 3600) {
                                    int minutes = Math.round(secsago / 60.0F);
                                    updateText = getResources().getString(R.string.latest_update) + " " + minutes + " " + getResources().getString(R.string.min_ago);
                                    positionUpdateText = getResources().getString(R.string.SMSreceived) + " " + minutes + " " + getResources().getString(R.string.min_ago);
                                } else if (secsago < 86400) {
                                    int hours = Math.round(secsago / 3600.0F);
                                    updateText = getResources().getString(R.string.latest_update) + " " + hours + " " + getResources().getString(R.string.hours_ago);
                                    positionUpdateText = getResources().getString(R.string.SMSreceived) + " " + hours + " " + getResources().getString(R.string.hours_ago);
                                } else {
                                    float daysago = secsago / 86400.0F;
                                    if (secsago < 259200) {
                                        int days = Math.round(daysago);
                                        updateText = getResources().getString(R.string.latest_update) + " " + days + " " + getResources().getString(R.string.days_ago);
                                        positionUpdateText = getResources().getString(R.string.SMSreceived) + " " + days + " " + getResources().getString(R.string.days_ago);
                                    } else {
                                        int days = Math.round(daysago);
                                        updateText = getResources().getString(R.string.latest_update) + " " + days + " " + getResources().getString(R.string.days_ago);
                                        positionUpdateText = getResources().getString(R.string.SMSreceived) + " " + days + " " + getResources().getString(R.string.days_ago);
                                    }
                                }
                            }
                            String bearingStr = "N/A";
                            if(!entry.getValue()[3].equals("")) {
                                // Same three-digit padding as in showPoiDetails.
                                int bearing = Math.round(Float.parseFloat(entry.getValue()[3]));
                                bearingStr = String.valueOf(bearing).concat("\u00B0");
                                if(bearing < 10) {
                                    bearingStr = "00".concat(String.valueOf(bearing));
                                } else if (bearing < 100) {
                                    bearingStr = "0".concat(String.valueOf(bearing));
                                }
                            }
                            bearingStr = "Bearing: " + bearingStr;
                            double clat = Double.parseDouble(entry.getValue()[0]);
                            double clon = Double.parseDouble(entry.getValue()[1]);
                            // Only the first fit collects points; after that, targets do not move
                            // the camera.
                            if (fitMapToTargets)
                                boundsBuilder.include(new LatLng(clat, clon));// CREATING boundsBuilder INCLUDING ALL TARGETS
                            // Field 7 picks the marker kind; unknown kinds get no marker and no
                            // count.
                            switch(entry.getValue()[7]){
                                // Moving target: counts towards LOCKED ON, is titled with the
                                // key's slashes spaced out, and is rotated by its heading in field
                                // 11.
                                case "moving": {
                                    lockedCount++;
                                    final String key = entry.getKey();
                                    final String title = entry.getKey().replace("/", " / ");
                                    final String snippet = geodeticDistance + " - " + bearingStr + " - " + updateText;
                                    float headingDegrees;
                                    float anchorX;
                                    float anchorY;
                                    if(!entry.getValue()[11].equals("")) {
                                        headingDegrees = Float.parseFloat(entry.getValue()[11]);
                                        // The anchor follows the heading: 0° gives (0.5, 0), 90°
                                        // gives (0, 0.5) and 180° gives (0.5, 1); no heading gives
                                        // (0, 0) and no rotation.
                                        double headingRadians = -headingDegrees * Math.PI / 180.0;
                                        // keep the info window anchored at the marker's nose
                                        anchorX = (float) (Math.sin(headingRadians) * 0.5 + 0.5);
                                        anchorY = (float) -(Math.cos(headingRadians) * 0.5 - 0.5);
                                    } else {
                                        anchorX = 0;
                                        anchorY = 0;
                                        headingDegrees = 0;
                                    }
                                    runOnUiThread(new MarkerTaskC(this, key, clat, clon, anchorX, anchorY, headingDegrees, title, snippet));
                                    break;
                                }
                                // Fixed-position kinds all count towards FIXED and use a pointer
                                // bitmap, red for USERFIXPOS and orange for the rest; the snippet
                                // wording depends on the kind, and DTMF targets reuse the received
                                // text with any "SMS" in it replaced by "DTMF".
                                case "SMStarget":
                                case "DTMFtarget":
                                case "MGRStarget":
                                case "USERFIXPOS":
                                case "LATLONtarget": {
                                    fixedCount++;
                                    final String key = entry.getKey();
                                    final String title = entry.getKey();
                                    String snippet;
                                    Bitmap bitmap;
                                    switch (entry.getValue()[7]) {
                                        case "USERFIXPOS":
                                            snippet = "Fixed user position >>> " + geodeticDistance + " - " + bearingStr;
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer_red);
                                            break;
                                        case "MGRStarget":
                                            snippet = "MGRS grid reference >>> " + geodeticDistance + " - " + bearingStr;
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer_orange);
                                            break;
                                        case "LATLONtarget":
                                            snippet = geodeticDistance + " - " + bearingStr;
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer_orange);
                                            break;
                                        case "DTMFtarget":
                                            snippet = geodeticDistance + " - " + bearingStr + " - " + positionUpdateText.replace("SMS", "DTMF");
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer_orange);
                                            break;
                                        case "SMStarget":
                                            snippet = geodeticDistance + " - " + bearingStr + " - " + positionUpdateText;
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pointer_orange);
                                            break;
                                        default:
                                            snippet = "";
                                            bitmap = null;
                                            break;
                                    }
                                    runOnUiThread(new MarkerTaskD(this, key, clat, clon, bitmap, title, snippet));
                                    break;
                                }
                                // User's own POI: the title comes from field 9, the owner from
                                // field 8 and the icon from the numeric code in field 12; an
                                // unparsable code throws, and the per-entry catch skips the entry.
                                case "userPOI": {
                                    String key = entry.getKey();
                                    final String title = entry.getValue()[9];
                                    final String snippet = " POI (" + entry.getValue()[8].replace("/", " / ") + ") >>> see more... ";
                                    final int iconCode = Integer.parseInt(entry.getValue()[12]);
                                    runOnUiThread(new MarkerTaskA(this, iconCode, key, clat, clon, title, snippet));
                                    break;
                                }
                                // Another user's POI: same fields as userPOI, posted as
                                // MarkerTaskB.
                                case "targetPOI": {
                                    final String key = entry.getKey();
                                    final String title = entry.getValue()[9];
                                    final String snippet = "POI (" + entry.getValue()[8].replace("/", " / ") + ") >>> see more... ";
                                    final int iconCode = Integer.parseInt(entry.getValue()[12]);
                                    runOnUiThread(new MarkerTaskB(this, iconCode, key, clat, clon, title, snippet));
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch(Exception e) {
                        }
                    }
                    // The fit waits until the user location is known and then includes it, so
                    // build() always has at least one point.
                    if(fitMapToTargets && !awaitingLocation) {
                        boundsBuilder.include(userLocation);
                        // The camera move runs in a global-layout callback so that the map view
                        // has its size; the callback removes itself after the first move made with
                        // a live map. 145 is the padding in pixels.
                        mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (map != null) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), findViewById(R.id.google_map).getWidth(),
                                                                                                                findViewById(R.id.google_map).getHeight(), 145));
                                        mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                            });
                        // The camera fits only once per activity: the flag is cleared here, and
                        // also after any pass that runs with a known location.
                        fitMapToTargets = false;
                    }
                } catch (ConcurrentModificationException e) {
                    // A polling thread changed targetInfo during this pass: the next pass, 3 s on, draws the markers again.
                    continue;
                }
                // After the first pass with the user location known the map never refits itself,
                // even if no target was present yet.
                if (!awaitingLocation) {
                    fitMapToTargets = false;
                }
                // Updates the TMS label from this pass's counts, and the heading text; a pass
                // ended by the catch above skips this and the countdown step.
                runOnUiThread(this::updateHeadingDisplay);
                // Advances the countdown: 2, then 1, then 0, then back to 2.
                if (markerRefreshCountdown == 0) {
                    markerRefreshCountdown = 2;
                } else {
                    markerRefreshCountdown = markerRefreshCountdown - 1;
                }
            } // WHILE LOOP update Map Markers every 3 seconds.
        } // RUN METHOD

                        /**
                         * LOCKED ON takes precedence over FIXED, which takes precedence over
                         * standby; one moving and three fixed targets show LOCKED ON.
                         */
                        private void updateHeadingDisplay(){
                            if (lockedCount > 0) {
                                tmsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
                                tmsStatusText.setText(" " + getResources().getString(R.string.LOCKEDON));
                            } else {
                                if (fixedCount > 0) {
                                    tmsStatusText.setTextColor(ContextCompat.getColor(GmapActivity.this, R.color.myOrange));
                                    tmsStatusText.setText(" " + getResources().getString(R.string.FIXED));
                                } else {
                                    tmsStatusText.setTextColor(getResources().getColor(R.color.myRed));
                                    tmsStatusText.setText(" " + getResources().getString(R.string.standby));
                                }
                            }
                   // The heading is padded to three digits: azimuth 5.6 rounds to 6 and shows
                   // "006", and 87.2 shows "087".
                   int headingRounded = Math.round(BaseActivity.azimuth);
                   String heading = String.valueOf(headingRounded);
                   if (headingRounded < 10) {
                       heading = "00".concat(heading);
                   } else if (headingRounded < 100) {
                       heading = "0".concat(heading);
                   }
                   headingText.setText(" " + heading);
                   headingText.setText(" " + heading);
                }

        /**
         * Adds the target marker, or moves it when its position changed; otherwise only the snippet is refreshed.
         */
        private void placeTargetMarker(String key, double cLatitude, double cLongitude, float anchorX, float anchorY, float hdg, String title, String snippet) {
            Marker tmpTarget;
            // Moving targets use a toPx(37) square icon centred on the position and rotated by
            // hdg.
            Bitmap targetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_targetlocation_1);
            if (markers.containsKey(key)) {
                // CONTAINS TARGET MARKER:
                tmpTarget = markers.get(key);
                // A change above 0.0000002° on either axis, about 2 cm of latitude, counts as a
                // move; smaller changes only refresh the snippet.
                if ((Math.abs((tmpTarget.getPosition().latitude) - cLatitude) > 0.0000002) || (Math.abs((tmpTarget.getPosition().longitude) - cLongitude) > 0.0000002)) {
                    //TARGET LOCATION HAS CHANGED
                    if(!tmpTarget.isVisible()) {
                        // A hidden marker is replaced at once on a move.
                        tmpTarget.remove();
                        markers.put(key, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(targetBitmap, toPx(37), toPx(37), true)))
                                .anchor(0.5f, 0.5f)
                                .infoWindowAnchor(anchorX,anchorY)
                                .position(new LatLng(cLatitude, cLongitude)).rotation(hdg).title(title).snippet(snippet)));
                    } else {
                        // A visible marker that moved is replaced only on passes where the
                        // countdown is 0, so it jumps at most once every three passes; in between,
                        // it keeps its old place and snippet.
                        if(markerRefreshCountdown==0) {
                            tmpTarget.remove();
                            markers.put(key, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(targetBitmap, toPx(37), toPx(37), true)))
                                    .anchor(0.5f, 0.5f)
                                    .infoWindowAnchor(anchorX,anchorY)
                                    .position(new LatLng(cLatitude, cLongitude)).rotation(hdg).title(title).snippet(snippet)));
                        }
                    }
                } else {
                    tmpTarget.setSnippet(snippet);
                }
            } else {
                // NEW TARGET ADDED BY SERVER POLL
                markers.put(key, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(targetBitmap, toPx(37), toPx(37), true)))
                .anchor(0.5f, 0.5f).infoWindowAnchor(anchorX,anchorY).position(new LatLng(cLatitude, cLongitude)).rotation(hdg).title(title).snippet(snippet)));
            }
        }

        /**
         * Places a fixed-position pointer as a toPx(82) square with its tip at the bottom centre;
         * it is re-created on a move, otherwise only the snippet changes.
         */
        private void placeBitmapMarker(String key, double lat, double lon, Bitmap markerBitmap, String title, String snippet) {
            if (markers.containsKey(key)) {
                // CONTAINS POI MARKER
                Marker tmpTarget = markers.get(key);
                if ((Math.abs(tmpTarget.getPosition().latitude - lat) > 0.0000002) || (Math.abs(tmpTarget.getPosition().longitude - lon) > 0.0000002)) {
                    // POI LOCATION HAS CHANGED
                    tmpTarget.remove();
                    markers.put(key, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap
                            (markerBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                            .position(new LatLng(lat, lon)).title(title).snippet(snippet)));
                } else tmpTarget.setSnippet(snippet);
            } else {
                markers.put(key, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap
                        (markerBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                        .position(new LatLng(lat, lon)).title(title).snippet(snippet)));
            }
        }

        /**
         * Looks the icon code up in the six categories in the order places, navigation, transport,
         * nature, tactical, misc, and takes the blue icon at the same index. The first match wins,
         * and an unknown code keeps miscBlueIcons[0]; a code at index 3 of transportCodes gives
         * transportBlueIcons[3].
         */
        private void placePlaceIconMarker(int placeIconCode, String id,
                                          double lat, double lng, String title, String snippet) {
            Marker tmpTarget;
            int index = 0;
            boolean match = false;
            int placeIconID = miscBlueIcons[0];
            for (int f: placesCodes) {
                if (f == placeIconCode) {
                    placeIconID = placesBlueIcons[index];
                    match = true;
                    break;
                }
                index++;
            }
            if(!match) {
                index = 0;
                for (int f : navigationCodes) {
                    if (f == placeIconCode) {
                        placeIconID = navigationBlueIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : transportCodes) {
                    if (f == placeIconCode) {
                        placeIconID = transportBlueIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : natureCodes) {
                    if (f == placeIconCode) {
                        placeIconID = natureBlueIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : tacticalCodes) {
                    if (f == placeIconCode) {
                        placeIconID = tacticalBlueIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : miscCodes) {
                    if (f == placeIconCode) {
                        placeIconID = miscBlueIcons[index];
                        break;
                    }
                    index++;
                }
            }
            Bitmap iconBitmap;
            iconBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.valueOf(placeIconID),
                                                    "drawable", getPackageName()));
            // Same rule as placeBitmapMarker: re-create on a move, otherwise refresh the snippet.
            if (markers.containsKey(id)) {
                // CONTAINS POI ICON MARKER; Marker display id
                tmpTarget = markers.get(id);
                if ((Math.abs(tmpTarget.getPosition().latitude - lat) > 0.0000002) || (Math.abs(tmpTarget.getPosition().longitude - lng) > 0.0000002)) {
                    // POI LOCATION HAS CHANGED
                    tmpTarget.remove();
                    markers.put(id, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(iconBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                            .position(new LatLng(lat, lng)).title(title).snippet(snippet)));
                } else tmpTarget.setSnippet(snippet);
            } else {
                // NEW POI ICON ADDED
                markers.put(id, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(iconBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                        .position(new LatLng(lat, lng)).title(title).snippet(snippet)));
            }
        }

        /**
         * Same lookup as placePlaceIconMarker but takes the red icons, with miscRedIcons[0] as the
         * default.
         */
        private void placeFixedIconMarker(int placeIconCode, final String id, double lat, double lng, final String title, final String snippet) {
            Marker tmpTarget;
            int index = 0;
            boolean match = false;
            int placeIconID = miscRedIcons[0];
            for (int f: placesCodes) {
                if (f == placeIconCode) {
                    placeIconID = placesRedIcons[index];
                    match = true;
                    break;
                }
                index++;
            }
            if(!match) {
                index = 0;
                for (int f : navigationCodes) {
                    if (f == placeIconCode) {
                        placeIconID = navigationRedIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : transportCodes) {
                    if (f == placeIconCode) {
                        placeIconID = transportRedIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : natureCodes) {
                    if (f == placeIconCode) {
                        placeIconID = natureRedIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : tacticalCodes) {
                    if (f == placeIconCode) {
                        placeIconID = tacticalRedIcons[index];
                        match = true;
                        break;
                    }
                    index++;
                }
            }
            if(!match) {
                index = 0;
                for (int f : miscCodes) {
                    if (f == placeIconCode) {
                        placeIconID = miscRedIcons[index];
                        break;
                    }
                    index++;
                }
            }
            Bitmap iconBitmap;
            iconBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.valueOf(placeIconID),
                    "drawable", getPackageName()));
            if (markers.containsKey(id)) {
                // CONTAINS POI ICON MARKER; Marker display id
                tmpTarget = markers.get(id);
                if ((Math.abs(tmpTarget.getPosition().latitude - lat) > 0.0000002) || (Math.abs(tmpTarget.getPosition().longitude - lng) > 0.0000002)) {
                    // POI LOCATION HAS CHANGED
                    tmpTarget.remove();
                    markers.put(id, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(iconBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                            .position(new LatLng(lat, lng)).title(title).snippet(snippet)));
                } else tmpTarget.setSnippet(snippet);
            } else {
                // NEW POI ICON ADDED
                markers.put(id, map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(iconBitmap, toPx(82), toPx(82), true))).anchor(0.5f, 1.0f)
                        .position(new LatLng(lat, lng)).title(title).snippet(snippet)));
            }
        }
    }

    /**
     * Grid adapter for one icon category; positions match the category's code array, which the
     * pickers read by position instead of calling getItem.
     */
    public static class PoiIconAdapter extends BaseAdapter {
        Context context;
        int[] iconIds;
        LayoutInflater inflater;

        PoiIconAdapter(Context context, int[] iconIds) {
            this.context = context;
            this.iconIds = iconIds;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        /**
         * A new cell is inflated for every position; convertView is not reused.
         */
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate a layout from XML and returning the view
            View gridView = inflater.inflate(R.layout.poi_icons_gridview, null);
            ImageView icon = gridView.findViewById(R.id.poi_grid_view_icon);
            icon.setImageResource(iconIds[position]);
            return gridView;
        }
    }

}
