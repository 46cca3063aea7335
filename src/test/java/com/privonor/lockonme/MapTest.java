package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.ConnectedTargetActivity;
import com.privonor.lockonme.activities.ExternalTargetsActivity;
import com.privonor.lockonme.activities.GmapActivity;
import com.privonor.lockonme.activities.PositionServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import app.server.TargetServerClient;

/** G1-G6: the map screen with the web service and Google Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.DialogTabHost.class)
public class MapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GmapActivity> controller;
    private GoogleMap map;

    /**
     * targets and targetInfo are static and outlive a test, so they are cleared before each one.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        AppHost.services().onStartCommand(new Intent(), 0, 1);
        // The own position for every test. The fitted camera, the zoom-13 centre and the bearings
        // below are all measured from 59.91, 10.75.
        AppHost.fix(59.91, 10.75);
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
    }

    @After
    public void tearDown() {
        // Takes the activity down so it cannot keep touching the shared static maps in the next
        // test.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.settle();
    }

    private GmapActivity open() {
        controller = Robolectric.buildActivity(GmapActivity.class, new Intent(app, GmapActivity.class)).setup();
        ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map = m);
        return controller.get();
    }

    /** A target on the stand-in, with a position when lat/lon are given. */
    private static String target(String lat, String lon) throws Exception {
        return position("u" + System.nanoTime(), lat, lon);
    }

    private static String position(String user, String lat, String lon) throws Exception {
        // Direction 45 is sent with every position and comes back as the marker rotation checked
        // later.
        post("str_operation", "2", "p_userID", user, "p_userPWD", "secret1", "p_trackCODE", "tc",
                "str_myOwnLatitude", lat, "str_myOwnLongitude", lon, "p_direction", "45");
        return user;
    }

    private static String post(String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // Builds an urlencoded form with values encoded and keys as given. For example,
        // ("a","1","b","x y") gives "a=1&b=x+y". kv needs an even length, or kv[i + 1] throws.
        for (int i = 0; i < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.standIn()).openConnection();
        c.setDoOutput(true);
        // After URL encoding the form is ASCII, so the default charset of getBytes() does not
        // change the bytes.
        c.getOutputStream().write(form.toString().getBytes());
        return new String(c.getInputStream().readAllBytes());
    }

    /** A fixed target "Fix", as a deep link adds it. */
    private static void fixedTarget() {
        // Index 0 is the latitude and index 1 the longitude. The update test moves the marker by
        // rewriting index 0.
        BaseActivity.targetInfo.put("Fix", new String[]{"59.9", "10.7", "", "", "", "", "", "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"});
    }

    /** A connected own target ("2" row) as ConnectedTargetActivity keeps it, known to the stand-in with password secret1. */
    private static String connect(String password) {
        String user = "u" + System.nanoTime();
        TargetServerClient.verifyCredentials(user, "secret1", "tc");
        // Keys are "user/tc", while marker titles are "user / tc".
        BaseActivity.targets.put(user + "/tc", new String[]{"2", password, ""});
        return user;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void press(int button) {
        press(dialog(), button);
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Types into the latest dialog, so call it only while the form is on top.
     */
    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Arms add-POI: the button, then OK on its instruction dialog. */
    private static void arm(Activity a) {
        a.findViewById(R.id.button_addPOI).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    private boolean formShown() {
        // Checks the title, because a different dialog can be the latest one and showing.
        return dialog() != null && dialog().isShowing() && s(R.string.dialog_addPOI_details_title).equals(String.valueOf(shadowOf(dialog()).getTitle()));
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private Marker marker(String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    private boolean at(String title, double lat) {
        // Needs exactly one marker with the title, so a stale copy left behind by an update fails
        // it.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).count() == 1 && marker(title).getPosition().latitude == lat;
    }

    /** True when the marker shows the drawable (scaled as the map scales it). */
    private boolean shows(Marker m, int drawable) {
        return shows(m.getIcon().getBitmap(), drawable);
    }

    private boolean shows(Bitmap icon, int drawable) {
        Bitmap expected = BitmapFactory.decodeResource(app.getResources(), drawable);
        // The expected drawable is scaled to the icon's size with filtering. Pixels must then
        // match exactly, so the marker has to be scaled the same way.
        return icon.sameAs(Bitmap.createScaledBitmap(expected, icon.getWidth(), icon.getHeight(), true));
    }

    @Test
    public void markersFollowTargetsAndPois() throws Exception {
        String tracked = target("59.95", "10.8");
        TargetServerClient.uploadPoi(tracked, "secret1", "tc", "Hut", "", "", "", "402", "59.96", "10.81");
        TargetServerClient.uploadPoi(connect("secret1"), "secret1", "tc", "Camp", "", "", "", "101", "59.7", "10.6");
        BaseActivity.targets.put(tracked + "/tc", new String[]{"1", "", ""});
        fixedTarget();
        open();
        String trackedTitle = tracked + " / tc";
        // Four markers: the tracked target, Fix, Hut and Camp. The own position shows through the
        // my-location layer, not as a marker.
        assertTrue(AppHost.waitFor(() -> map.getMarkers().size() == 4));
        assertTrue(map.isMyLocationEnabled());
        LatLngBounds fitted = map.getProjection().getVisibleRegion().latLngBounds;
        // The fitted view must reach west to Fix (10.7) and include the own position (59.91,
        // 10.75).
        assertTrue(fitted.southwest.longitude <= 10.7 && fitted.northeast.latitude >= 59.91 && fitted.northeast.longitude >= 10.75);
        assertTrue(shows(marker(trackedTitle), R.drawable.map_targetlocation_1));
        assertEquals(45, marker(trackedTitle).getRotation(), 0);
        assertTrue(shows(marker("Fix"), R.drawable.map_pointer_orange));
        assertTrue(shows(marker("Hut"), R.drawable.poi_peak_red));
        assertTrue(shows(marker("Camp"), R.drawable.poi_home_blue));

        position(tracked, "59.97", "10.8");
        BaseActivity.targetInfo.get("Fix")[0] = "59.8";
        TargetServerClient.removePoi(tracked, "secret1", "tc", "Hut");
        BooleanSupplier updated = () -> at(trackedTitle, 59.97) && at("Fix", 59.8) && marker("Hut") == null;
        // A second wait gives the three changes a longer window before the test fails.
        assertTrue(AppHost.waitFor(updated) || AppHost.waitFor(updated));
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void compassNeedleAndLabelsFollowTheStates() throws Exception {
        String tracked = target("59.95", "10.8");
        BaseActivity.targets.put(tracked + "/tc", new String[]{"1", "", ""});
        connect("secret1");
        fixedTarget();
        // An azimuth of 30 shows as the heading " 030" and turns the compass to -30.
        BaseActivity.azimuth = 30;
        GmapActivity a = open();
        View compass = a.findViewById(R.id.compass_GMaps), needle = a.findViewById(R.id.bearing_needle_GMaps);
        assertTrue(AppHost.waitFor(() -> text(a.findViewById(R.id.value_XMSN_GMaps)).equals(" CONN") && marker(tracked + " / tc") != null
                && text(a.findViewById(R.id.val_TMS_GMaps)).equals(" LOCKED ON") && text(a.findViewById(R.id.HDG_GMaps)).equals(" 030")));
        assertEquals(" ON", text(a.findViewById(R.id.value_OPS_GMaps)));
        assertEquals(" LOCKED ON", text(a.findViewById(R.id.val_TMS_GMaps)));
        assertEquals(" 030", text(a.findViewById(R.id.HDG_GMaps)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.MNTNind_GMaps).getVisibility());
        assertEquals(-30, compass.getRotation(), 0);

        map.getOnMarkerClickListener().onMarkerClick(marker(tracked + " / tc"));
        float bearing = Float.parseFloat(BaseActivity.targetInfo.get(tracked + "/tc")[3]);
        // The bearing from 59.91, 10.75 to 59.95, 10.8 is about 32°: 4.45 km north against 2.79 km
        // east, since cos 59.93° ≈ 0.50.
        assertTrue(bearing > 30 && bearing < 40);
        assertEquals(View.VISIBLE, needle.getVisibility());
        BaseActivity.azimuth = 300;
        // The compass turns by -azimuth and the needle by bearing - azimuth. For example, 32 - 300
        // = -268.
        assertTrue(AppHost.waitFor(() -> compass.getRotation() == -300 && needle.getRotation() == bearing - 300));
        map.getOnMapClickListener().onMapClick(new LatLng(59, 10));
        assertEquals(View.INVISIBLE, needle.getVisibility());

        // The broadcast's counter of 5 shows up in the status label as " STANDBY-5".
        app.sendBroadcast(new Intent(s(R.string.broadcast_action)).putExtra("operation", 12).putExtra("counter", 5));
        BaseActivity.targets.remove(tracked + "/tc");
        BaseActivity.targetInfo.remove(tracked + "/tc");
        assertTrue(AppHost.waitFor(() -> text(a.findViewById(R.id.val_TMS_GMaps)).equals(" FIXED") && marker(tracked + " / tc") == null));
        assertEquals(" STANDBY-5", text(a.findViewById(R.id.value_OPS_GMaps)));
        assertEquals(" 300", text(a.findViewById(R.id.HDG_GMaps)));
    }

    @Test
    public void layersSetTheMapType() {
        GmapActivity a = open();
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NONE};
        // Going from the last item down means the first pick already differs from the default
        // type, so no assert can pass on leftover state.
        for (int i = 4; i >= 0; i--) {
            a.findViewById(R.id.imageSelectLayers).performClick();
            shadowOf(dialog()).clickOnItem(i);
            assertEquals(types[i], map.getMapType());
        }
    }

    @Test
    public void pickedPlaceGetsAMarkerAndTheCamera() {
        GmapActivity a = open();
        assertTrue(AppHost.waitFor(() -> map.getCameraZoom() == 13));
        assertEquals(59.91, map.getCameraTarget().latitude, 1e-6);
        // With checkActivities on, starting an intent that resolves to no activity throws, so the
        // search intent must resolve.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.imageLocationSearch).performClick();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, new Place("Bergen", new LatLng(60.39, 5.32))));
        assertEquals(60.39, marker("Bergen").getPosition().latitude, 0);
        assertEquals(5.32, map.getCameraTarget().longitude, 0);

        shadowOf(a).receiveResult(search, AutocompleteActivity.RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, new Status("No network")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No network", toast());
        // The error adds no marker, so only Bergen remains.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void addPoiByTappingTheMapOrAMarker() throws Exception {
        String own = connect("secret1");
        fixedTarget();
        GmapActivity a = open();
        arm(a);
        // The latitude is kept to 6 decimals: 59.123456789 becomes 59.123457, both on the marker
        // and on the server.
        map.getOnMapClickListener().onMapClick(new LatLng(59.123456789, 10.5));
        assertTrue(AppHost.waitFor(() -> marker("new POI") != null));
        assertTrue(AppHost.waitFor(this::formShown));
        AlertDialog form = dialog();
        ImageView preview = form.findViewById(R.id.POI_icon_selected);
        assertTrue(shows(((BitmapDrawable) preview.getDrawable()).getBitmap(), R.drawable.poi_default_blue));
        form.findViewById(R.id.button_changePOIicon).performClick();
        ((GridView) dialog().findViewById(R.id.POIoverlay_transport)).performItemClick(null, 1, 0);
        assertTrue(!dialog().isShowing());
        assertTrue(shows(((BitmapDrawable) preview.getDrawable()).getBitmap(), R.drawable.poi_bus_blue));

        // An empty title is refused; the neutral button goes back to the filled form.
        press(form, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(s(R.string.improperPOItitle), message());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(formShown());
        type(R.id.POI_editTitle, "Well");
        type(R.id.POI_editImgURL, "not a link");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(s(R.string.improperPOIimgURL), message());
        press(DialogInterface.BUTTON_NEUTRAL);
        type(R.id.POI_editImgURL, "http://example.org/well.png");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> marker("Well") != null && marker("new POI") == null && ShadowToast.getLatestToast() != null));
        assertTrue(shows(marker("Well"), R.drawable.poi_bus_blue));
        assertEquals(59.123457, marker("Well").getPosition().latitude, 0);
        assertEquals(s(R.string.toast_POIcreated), toast());
        String onServer = post("str_operation", "RETRIEVEtarget", "p_tID", own, "p_tTC", "tc");
        // The chosen icon is stored on the server as "302", and the latitude as the rounded value.
        assertTrue(onServer, onServer.contains("\"POItitle\":\"Well\",\"XpoiCOORD\":\"59.123457\",\"YpoiCOORD\":\"10.5\",\"POIicon\":\"302\""));

        arm(a);
        Marker marker = marker("Fix");
        map.getOnMarkerClickListener().onMarkerClick(marker);
        assertTrue(formShown());
        // "WELL" clashes with "Well", so the duplicate check ignores case.
        type(R.id.POI_editTitle, "WELL");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(s(R.string.POItitleAlreadyExists), message());
        press(DialogInterface.BUTTON_NEUTRAL);
        type(R.id.POI_editTitle, "Spring");
        // Cleared so the wait sees the toast for Spring, not the one left from Well.
        ShadowToast.reset();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> marker("Spring") != null && ShadowToast.getLatestToast() != null));
        // Tapping a marker in add mode keeps that marker on the map.
        assertTrue(map.getMarkers().contains(marker));
    }

    @Test
    public void addPoiNeedsAConnectionAndTheServersYes() {
        GmapActivity a = open();
        a.findViewById(R.id.button_addPOI).performClick();
        // With no connected target the button only explains this and does not arm add mode.
        assertEquals(s(R.string.connect_first), message());

        String own = connect("wrong-password");
        arm(a);
        map.getOnMapClickListener().onMapClick(new LatLng(59.5, 10.5));
        assertTrue(AppHost.waitFor(this::formShown));
        AlertDialog form = dialog();
        type(R.id.POI_editTitle, "Well");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The refusal arrives later as a new dialog. Nothing is stored locally for the POI.
        assertTrue(AppHost.waitFor(() -> dialog() != form && message().startsWith("The point of interest could not be added.")));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(formShown());
        assertNull(BaseActivity.targetInfo.get(own + "/tc/Well"));
    }

    @Test
    public void poiInfoWindowShowsDetailsAndRemovesAUserPoi() throws Exception {
        String own = connect("secret1");
        TargetServerClient.uploadPoi(own, "secret1", "tc", "Camp", "Nice <b>spot</b>", "http://example.org/camp", AppHost.standIn() + "/camp.png", "101", "59.92", "10.76");
        String tracked = target("59.95", "10.8");
        TargetServerClient.uploadPoi(tracked, "secret1", "tc", "Hut", "", "", "", "402", "59.96", "10.81");
        BaseActivity.targets.put(tracked + "/tc", new String[]{"1", "", ""});
        GmapActivity a = open();
        assertTrue(AppHost.waitFor(() -> marker("Camp") != null && marker("Hut") != null));

        map.getOnInfoWindowClickListener().onInfoWindowClick(marker("Hut"));
        // Hut belongs to the tracked target, not to the user's own target, so it has no remove
        // button.
        assertEquals(View.INVISIBLE, dialog().findViewById(R.id.button_removePOI).getVisibility());
        press(DialogInterface.BUTTON_NEUTRAL);

        Marker camp = marker("Camp");
        map.getOnMarkerClickListener().onMarkerClick(camp);
        map.getOnInfoWindowClickListener().onInfoWindowClick(camp);
        AlertDialog details = dialog();
        assertEquals("Shared by " + own + " / tc (my connected target)", text(details.findViewById(R.id.dialog_poi_detinfo_line1)));
        // HTML in the note is rendered, so the tags do not appear.
        assertEquals("Nice spot", text(details.findViewById(R.id.dialog_poi_detinfo_note)));
        // From 59.91, 10.75 to 59.92, 10.76 is 1.11 km north and 0.56 km east. That gives 1.24 km,
        // shown as "1 km", at a bearing of about 26.6°, shown as "027".
        assertEquals("Distance: 1 km", text(details.findViewById(R.id.dialog_poi_detinfo_distance)));
        assertEquals("Bearing: 027", text(details.findViewById(R.id.dialog_poi_detinfo_bearing)));
        assertEquals("Lat,lon: 59.92,10.76", text(details.findViewById(R.id.dialog_poi_detinfo_latlon)));
        // Longitude 10.76 lies in UTM zone 32 (6°–12°E) and latitude 59.92 in band V (56°–64°N).
        assertTrue(text(details.findViewById(R.id.dialog_poi_detinfo_utm)).startsWith("UTM: 32 V 598"));
        assertTrue(text(details.findViewById(R.id.dialog_poi_detinfo_mgrs)).startsWith("MGRS: 32VNM98"));

        details.findViewById(R.id.dialog_poi_detinfo_POIurl).performClick();
        assertEquals(s(R.string.POIurlDialogTitle), String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(text(dialog().findViewById(R.id.welcome_dialog_text)).contains("http://example.org/camp"));
        press(DialogInterface.BUTTON_NEUTRAL);
        details.findViewById(R.id.dialog_poi_detinfo_POIimg).performClick();
        WebView web = dialog().findViewById(R.id.webView_POIimg);
        assertTrue(AppHost.waitFor(() -> web.getVisibility() == View.VISIBLE));
        assertEquals(AppHost.standIn() + "/camp.png", shadowOf(web).getLastLoadedUrl());
        press(DialogInterface.BUTTON_NEUTRAL);

        details.findViewById(R.id.button_removePOI).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> marker("Camp") == null && !details.isShowing()));
        assertEquals(s(R.string.toast_POIremoved), toast());
        // Removing Camp leaves the other target's Hut in place and drops the "user/tc/Camp" entry.
        assertTrue(AppHost.waitFor(() -> marker("Hut") != null && !BaseActivity.targetInfo.containsKey(own + "/tc/Camp")));
        assertTrue(!post("str_operation", "RETRIEVEtarget", "p_tID", own, "p_tTC", "tc").contains("Camp"));
    }

    @Test
    public void ownPoiTappedBeforeAFixIsTheOneToRemove() throws Exception {
        AppHost.services();   // a freshly started service: no own position yet, so no bearing to the POI
        String own = connect("secret1");
        TargetServerClient.uploadPoi(own, "secret1", "tc", "Camp", "", "", "", "101", "59.92", "10.76");
        open();
        assertTrue(AppHost.waitFor(() -> marker("Camp") != null));
        Marker camp = marker("Camp");
        map.getOnMarkerClickListener().onMarkerClick(camp);
        map.getOnInfoWindowClickListener().onInfoWindowClick(camp);
        dialog().findViewById(R.id.button_removePOI).performClick();
        // The confirmation must name the tapped POI even though no bearing to it exists yet.
        assertTrue(message(), message().contains(" Camp "));
    }

    @Test
    public void approximateLocationIsEnoughForTheMap() {
        // Both permissions are denied at first, so the map screen asks for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GmapActivity a = open();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);   // the user picks "approximate"
        // A coarse grant alone keeps the screen open and still centres the map on the own
        // position.
        a.onRequestPermissionsResult(71, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(!a.isFinishing());
        assertTrue(AppHost.waitFor(() -> map.getCameraZoom() == 13));
    }

    private static int margin(Activity a) {
        return ((RelativeLayout.LayoutParams) a.findViewById(R.id.rlMapLayout).getLayoutParams()).rightMargin;
    }

    @Test
    public void panelOpensScreensAndFolds() {
        GmapActivity a = open();
        View panel = a.findViewById(R.id.hidden_panel);
        // The open panel gives a right margin wider than the folded 27.
        assertTrue(AppHost.waitFor(() -> margin(a) > 27));
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.minimize_pane_img).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(27, margin(a));
        a.findViewById(R.id.expand_pane_img).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(AppHost.waitFor(() -> margin(a) > 27));

        int[] buttons = {R.id.minButton_OPS, R.id.minButton_CTAR, R.id.minButton_TMS};
        Class<?>[] screens = {PositionServiceActivity.class, ConnectedTargetActivity.class, ExternalTargetsActivity.class};
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Opening the other screens leaves the map activity running.
        assertTrue(!a.isFinishing());
    }
}
