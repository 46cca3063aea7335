package com.privonor.lockonme;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.ExternalTargetsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.server.TargetItem;
import app.server.TargetServerClient;

@RunWith(RobolectricTestRunner.class)
public class ExternalTargetsTest {

    private static final String PW = "pw123456";
    private final String id = "tg" + System.nanoTime() % 100000000, code = "tc" + System.nanoTime() % 1000000;
    /**
     * mine is the user's own target. Putting it into targets with status "2" makes it the
     * connected target that POI actions require.
     */
    private final String key = id + "/" + code, me = "me" + System.nanoTime() % 100000000, mine = me + "/mcode";
    private ActivityController<ExternalTargetsActivity> controller;
    private ExternalTargetsActivity eta;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        AppHost.services();
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause();   // ends the screen's and the client's polling loops
        AppHost.settle();
    }

    @Test
    public void tracksATargetKnownToTheStandIn() throws Exception {
        // Operation 2 creates the target with a position. The own fix below lies about 990 m
        // south-west of it.
        post("2&p_userID=" + id + "&p_userPWD=" + PW + "&p_trackCODE=" + code + "&str_myOwnLatitude=48.8584&str_myOwnLongitude=2.2945");
        assertEquals(2, TargetServerClient.uploadPoi(id, PW, code, "Camp", "", "", "", "101", "48.86", "2.3"));
        AppHost.fix(48.85, 2.29);
        open(false);
        addTarget(0);
        // "abc" is rejected as an improper id before the tracking code is looked at.
        ok(R.id.editTargetID, "abc", R.id.editTargetTrackingCode, "wrong" + code);
        assertEquals(eta.getString(R.string.improperTargetID), message());
        press(BUTTON_NEUTRAL);
        // Only the id is retyped. The reopened dialog keeps the wrong code, so the server reports
        // the tracking code as wrong.
        ok(R.id.editTargetID, id);
        assertTrue(AppHost.waitFor(() -> eta.getString(R.string.targetDLtestFail_wrongTargetTC).equals(message())));
        press(BUTTON_NEUTRAL);
        ok(R.id.editTargetTrackingCode, code);
        assertTrue(AppHost.waitFor(() -> group(0, R.id.lineb).contains(" m – Updated") && group(0, R.id.group_title).endsWith("– 1 POI")));
        assertEquals("Now tracking " + id + " / " + code, toast());
        assertEquals(key + " – 1 POI", group(0, R.id.group_title));
        // From 48.85,2.29 to 48.8584,2.2945: about 934 m north and 330 m east gives about 990 m at
        // a bearing of about 19.5.
        assertTrue(group(0, R.id.lineb), group(0, R.id.lineb).matches("Distance: 99\\d m – Updated \\d+ (sec|min) ago"));
        assertTrue(group(0, R.id.linec), group(0, R.id.linec).matches("Bearing: 19\\.\\d – Lat,lon: 48.8584,2.2945"));
        assertEquals("LOCKED ON", ((TextView) eta.findViewById(R.id.textView_external_targets_status)).getText().toString());
        // From 48.85,2.29 to Camp at 48.86,2.3: about 1112 m north and 733 m east gives about 1.33
        // km.
        assertTrue(text(child(0, "Camp"), R.id.children_lineb).matches("Distance: 1.3 km – Bearing: \\d+\\.\\d"));
    }

    @Test
    public void poiWithoutCoordinatesLeavesItsTargetListed() throws Exception {
        target(id, code, 48.8584, 2.2945, "Camp");
        // A POI with empty coordinates is still stored in targetInfo, but it gets no child row.
        assertEquals(2, TargetServerClient.uploadPoi(id, PW, code, "Draft", "", "", "", "101", "", ""));
        open(false);
        track(key);
        assertTrue(AppHost.waitFor(() -> BaseActivity.targetInfo.containsKey(key + "/Draft") && find(key) >= 0
                && list.getExpandableListAdapter().getChildrenCount(find(key)) == 1));
        // This throws unless Camp is the child row still listed.
        child(find(key), "Camp");
    }

    @Test
    public void addsFixedTargetsByLatLonAndMgrsBeforeAnyFix() {
        open(false);
        addTarget(2);
        ok(R.id.lat_ref, "95", R.id.lon_ref, "2.2945");
        assertEquals(eta.getString(R.string.LATLON_conversion_error), message());
        press(BUTTON_NEUTRAL);
        // Only the latitude is retyped. The longitude from the rejected attempt is kept by the
        // reopened dialog.
        ok(R.id.lat_ref, "48.8584");
        addTarget(3);
        // A grid reference with only the easting digits is rejected.
        ok(R.id.MGRS_grid_ref, "31U DQ 48251");
        assertEquals(eta.getString(R.string.MGRS_coordinate_incorrect), message());
        press(BUTTON_NEUTRAL);
        // Lower case and spaces are accepted, and the title shows the reference upper-cased
        // without spaces.
        ok(R.id.MGRS_grid_ref, "31u dq 48252 11954");
        assertTrue(AppHost.waitFor(() -> find("31UDQ4825211954 – MGRS fixed position") >= 0 && find("Lat,lon-") >= 0));
        int g = find("Lat,lon-");
        assertTrue(((TargetItem) list.getExpandableListAdapter().getGroup(g)).title.endsWith(" – fixed position"));
        assertEquals("Bearing: -  – Lat,lon: 48.8584,2.2945", group(g, R.id.linec));
        assertTrue(group(find("31UDQ"), R.id.linec).startsWith("Bearing: -  – Lat,lon: 48.858"));
        // With only fixed positions listed, the status reads FIXED.
        assertEquals("FIXED", ((TextView) eta.findViewById(R.id.textView_external_targets_status)).getText().toString());
    }

    @Test
    public void groupsExpandAndTheirRowsSetWhatTheMapReads() throws Exception {
        target(id, code, 48.8584, 2.2945, "Camp");
        open(false);
        track(key);
        addTarget(2);
        ok(R.id.lat_ref, "48.85", R.id.lon_ref, "2.35");
        assertTrue(AppHost.waitFor(() -> find(key) >= 0 && list.getExpandableListAdapter().getChildrenCount(find(key)) == 1 && find("Lat,lon-") >= 0));
        int g = find(key);
        // A tap on the group row expands it.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
        assertTrue(list.isGroupExpanded(g));
        // The checkboxes write "invisible" into field 10 of the group's row and of each POI's row.
        groupView(g).findViewById(R.id.checkBox_visibleOnMap).performClick();
        assertEquals("invisible", BaseActivity.targetInfo.get(key)[10]);
        child(g, "Camp").findViewById(R.id.children_checkBox_visibleOnMap).performClick();
        assertEquals("invisible", BaseActivity.targetInfo.get(key + "/Camp")[10]);
        // The first word of a fixed position's title is its targetInfo key.
        String fixed = ((TargetItem) list.getExpandableListAdapter().getGroup(find("Lat,lon-"))).title.split(" ")[0];
        groupView(find("Lat,lon-")).findViewById(R.id.checkBox_visibleOnMap).performClick();
        assertEquals("invisible", BaseActivity.targetInfo.get(fixed)[10]);
        groupView(find("Lat,lon-")).findViewById(R.id.rl_disengage).performClick();
        press(BUTTON_NEGATIVE);
        assertNull(BaseActivity.targetInfo.get(fixed));
        groupView(find(key)).findViewById(R.id.rl_disengage).performClick();
        press(BUTTON_NEGATIVE);
        // Removing a tracked target also removes its POI rows.
        assertFalse(BaseActivity.targets.containsKey(key) || BaseActivity.targetInfo.containsKey(key + "/Camp"));
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0));
    }

    @Test
    public void longPressMenusDoTheirActions() throws Exception {
        target(id, code, 48.8584, 2.2945, "Camp");
        String other = "no" + key;
        // This target has neither a position nor a POI.
        target("no" + id, code, 0, 0, null);
        target(me, "mcode", 0, 0, "Base");
        open(false);
        track(key);
        track(other);
        addTarget(2);
        ok(R.id.lat_ref, "48.85", R.id.lon_ref, "2.35");
        assertTrue(AppHost.waitFor(() -> find(key) >= 0 && list.getExpandableListAdapter().getChildrenCount(find(key)) == 1 && find("Lat,lon-") >= 0));
        // Item 1 on a fixed position adds a POI, which needs a connected own target first.
        longPress(find("Lat,lon-"), 1);
        assertEquals(eta.getString(R.string.connect_first), message());
        // On a followed target's POI, item 0 also needs the connected own target.
        child(find(key), "Camp").performLongClick();
        shadowOf(latest()).clickOnItem(0);
        assertEquals(eta.getString(R.string.connect_first), message());
        BaseActivity.targets.put(mine, new String[]{"2", PW, ""});
        assertTrue(AppHost.waitFor(() -> find(mine) >= 0));
        child(find(key), "Camp").performLongClick();
        shadowOf(latest()).clickOnItem(0);
        // With an own target connected, item 0 opens the POI dialog with the POI's title filled
        // in.
        assertEquals("Camp", ((EditText) latest().findViewById(R.id.POI_editTitle)).getText().toString());
        press(BUTTON_NEUTRAL);
        longPress(find("Lat,lon-"), 1);
        assertEquals("", ((EditText) latest().findViewById(R.id.POI_editTitle)).getText().toString());
        press(BUTTON_NEUTRAL);
        // On a POI of the own target, item 0 removes it, on the server as well.
        child(find(mine), "Base").performLongClick();
        shadowOf(latest()).clickOnItem(0);
        press(BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> eta.getString(R.string.toast_POIremoved).equals(toast())));
        assertFalse(post("RETRIEVEtarget&p_tID=" + me + "&p_tTC=mcode").contains("Base"));
        longPress(find("Lat,lon-"), 0);
        press(BUTTON_NEGATIVE);
        assertEquals(eta.getString(R.string.fixed_position_removed), toast());
        longPress(find(key), 0);
        press(BUTTON_NEGATIVE);
        assertEquals("Target removed: " + id + " / " + code, toast());
        longPress(find(other), 0);
        press(BUTTON_NEGATIVE);
        // Only the own target put straight into targets remains, and every row is gone.
        assertEquals(1, BaseActivity.targets.size());
        assertEquals(0, BaseActivity.targetInfo.size());
    }

    @Test
    @Config(shadows = AppHost.DialogTabHost.class)
    public void addsAPoiWithTheIconPickerThenOpensAndRemovesIt() throws Exception {
        target(me, "mcode", 0, 0, "Base");
        BaseActivity.targets.put(mine, new String[]{"2", PW, ""});
        open(false);
        addTarget(2);
        ok(R.id.lat_ref, "48.85", R.id.lon_ref, "2.35");
        assertTrue(AppHost.waitFor(() -> find(mine) >= 0 && find("Lat,lon-") >= 0));
        longPress(find("Lat,lon-"), 1);
        AlertDialog add = latest();
        // An empty title is rejected.
        ok();
        assertEquals(eta.getString(R.string.improperPOItitle), message());
        press(BUTTON_NEUTRAL);
        add.findViewById(R.id.button_changePOIicon).performClick();
        GridView nature = latest().findViewById(R.id.POIoverlay_nature);
        nature.performItemClick(null, 1, 0);
        assertFalse(latest().isShowing());
        String img = AppHost.standIn() + "/cache.png";
        fill(add, R.id.POI_editTitle, "Cache", R.id.POI_editNote, "<b>dry</b> spot", R.id.POI_editURL, "https://lockonme.example.com/cache", R.id.POI_editImgURL, img);
        // The add dialog is pressed directly because latest() has moved on to the icon picker
        // opened from it.
        press(add, BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> eta.getString(R.string.toast_POIcreated).equals(toast())));
        // The stored icon is the nature code at index 1, the one picked above, and it lands in
        // field 12.
        String icon = String.valueOf(eta.getResources().getIntArray(R.array.POI_icons_arrNature_codes)[1]);
        assertEquals(icon, BaseActivity.targetInfo.get(mine + "/Cache")[12]);
        // The POI is stored on the server at the fixed position's coordinates, 48.85 and 2.35.
        assertTrue(post("RETRIEVEtarget&p_tID=" + me + "&p_tTC=mcode").contains("\"POItitle\":\"Cache\",\"XpoiCOORD\":\"48.85\",\"YpoiCOORD\":\"2.35\",\"POIicon\":\"" + icon));
        assertEquals(mine + " – my connected target – 2 POIs", group(find(mine), R.id.group_title));
        longPress(find("Lat,lon-"), 1);
        // The title check ignores case, so "cache" clashes with "Cache".
        ok(R.id.POI_editTitle, "cache");
        assertEquals(eta.getString(R.string.POItitleAlreadyExists), message());
        child(find(mine), "Cache").findViewById(R.id.imageView_POInote).performClick();
        // The note is shown with its HTML tags removed.
        assertEquals("dry spot", message());
        child(find(mine), "Cache").findViewById(R.id.imageView_POIurl).performClick();
        assertEquals("https://lockonme.example.com/cache", text(shadowOf(latest()).getView(), R.id.welcome_dialog_text).trim());
        child(find(mine), "Cache").findViewById(R.id.imageView_POIimg).performClick();
        WebView page = shadowOf(latest()).getView().findViewById(R.id.webView_POIimg);
        assertTrue(AppHost.waitFor(() -> img.equals(shadowOf(page).getLastLoadedUrl())));
        child(find(mine), "Cache").findViewById(R.id.imageView_removePOI).performClick();
        press(BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> eta.getString(R.string.toast_POIremoved).equals(toast())));
        assertFalse(BaseActivity.targetInfo.containsKey(mine + "/Cache"));
        assertFalse(post("RETRIEVEtarget&p_tID=" + me + "&p_tTC=mcode").contains("Cache"));
    }

    @Test
    public void savesLoadsAndDeletesATrackingList() throws Exception {
        open(false);
        track(key);
        addTarget(2);
        ok(R.id.lat_ref, "48.85", R.id.lon_ref, "2.35");
        assertTrue(AppHost.waitFor(() -> find("Lat,lon-") >= 0));
        String fixed = ((TargetItem) list.getExpandableListAdapter().getGroup(find("Lat,lon-"))).title.split(" ")[0];
        eta.findViewById(R.id.button_saveTargetList).performClick();
        ok();
        assertEquals(eta.getString(R.string.dialog_improper_target_list_name), message());
        press(BUTTON_NEUTRAL);
        ok(R.id.editText_new_target_list, "Trip", R.id.editText_targetListDescription, "weekend");
        assertEquals("Target list saved: Trip", toast());
        // Clearing both maps means every entry checked below can only have come from the loaded
        // list.
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
        ListView lists = loadDialog();
        View row = lists.getAdapter().getView(0, null, lists);
        assertEquals("weekend", text(row, android.R.id.text2));
        lists.performItemClick(row, 0, 0);
        idle();
        assertEquals("Target list loaded: Trip", toast());
        // A loaded target comes back with status "1".
        assertEquals("1", BaseActivity.targets.get(key)[0]);
        assertEquals("48.85", BaseActivity.targetInfo.get(fixed)[0]);
        assertEquals("0", BaseActivity.targetInfo.get(fixed)[11]);   // direction, read by the map
        lists = loadDialog();
        lists.getOnItemLongClickListener().onItemLongClick(lists, lists.getAdapter().getView(0, null, lists), 0, 0);
        // Item 1 of a saved list's long-press menu deletes it.
        shadowOf(latest()).clickOnItem(1);
        idle();
        assertEquals(eta.getString(R.string.targetListdeleted), toast());
        eta.findViewById(R.id.button_loadTargetList).performClick();
        idle();
        assertEquals("There is no saved target list yet.", message());
    }

    @Test
    public void publicTargetsPanelOpensWithItsPage() throws Exception {
        open(true);
        View panel = eta.findViewById(R.id.webView_PT_ll);
        WebView page = eta.findViewById(R.id.webView_PT);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(eta.getString(R.string.PublicTargetsIframeURL), shadowOf(page).getLastLoadedUrl());
        // JavaScript is needed for the page to call the "Android" bridge used below.
        assertTrue(page.getSettings().getJavaScriptEnabled());
        eta.findViewById(R.id.closeButton_PT_view).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Item 1 of the add menu reopens the public-targets panel.
        addTarget(1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String link = eta.getString(R.string.webappCoreURL) + "?track=" + key;
        // A page navigation to a web-app link is handed to an activity as a view intent.
        shadowOf(page).getWebViewClient().onPageStarted(page, link, null);
        assertEquals(link, shadowOf(eta).getNextStartedActivity().getDataString());
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        bridge.getClass().getMethod("trackingDetails", String.class).invoke(bridge, key);
        idle();
        assertEquals("Now tracking " + id + " / " + code, toast());
        assertEquals("1", BaseActivity.targets.get(key)[0]);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Key matching ignores case, so the upper-cased key counts as a target already tracked.
        bridge.getClass().getMethod("trackingDetails", String.class).invoke(bridge, key.toUpperCase());
        idle();
        assertEquals(eta.getString(R.string.alreadyTrackingTarget), toast());
    }

    @Test
    public void eachShareChannelCarriesTheTargetOrPosition() throws Exception {
        // The SMS handler is registered so the smsto intent resolves to an app.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "sms.app.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        target(id, code, 48.8584, 2.2945, "Camp");
        target("no" + id, code, 0, 0, null);
        target(me, "mcode", 0, 0, "Base");
        BaseActivity.targets.put(mine, new String[]{"2", PW, ""});
        open(false);
        track(key);
        track("no" + key);
        addTarget(2);
        ok(R.id.lat_ref, "48.85", R.id.lon_ref, "2.35");
        assertTrue(AppHost.waitFor(() -> find(key) >= 0 && list.getExpandableListAdapter().getChildrenCount(find(key)) == 1
                && find("Lat,lon-") >= 0 && find(mine) >= 0));
        // On the own target, item 0 shares. Its sound carries the tracking code, while other
        // targets' sounds carry the id.
        share(() -> longPress(find(mine), 0), "?track=" + mine, "tc_dtmf=mcode");
        share(() -> longPress(find(key), 1), "?track=" + key, "tid_dtmf=" + id);
        share(() -> longPress(find("no" + key), 1), "?track=no" + key, "tid_dtmf=no" + id);
        // Item 2 shares a position: a tracked target's last position as fup, a fixed position as
        // fp.
        share(() -> longPress(find(key), 2), "?fup=48.8584/2.2945", "lat_dtmf_double=48.8584");
        share(() -> longPress(find("Lat,lon-"), 2), "?fp=48.85/2.35", "lon_dtmf_double=2.35");
        share(() -> poiMenu(find(mine), "Base"), "48.859/2.291/Base", "lat_dtmf_double=48.859");
        share(() -> poiMenu(find(key), "Camp"), "48.86/2.3/Camp", "lon_dtmf_double=2.3");
    }

    @Test
    public void sharingAPoiRemovedSinceItsMenuOpenedSendsNothing() throws Exception {
        // The list follows targetInfo's HashMap order: "own396/mcode/Base" sits in bucket 0 at any capacity up to
        // 1024 and "tgmoved/tcmoved" never does, so the owner's group is listed above the target's.
        String owner = "own396", ownerKey = owner + "/mcode", moved = "tgmoved/tcmoved";
        target("tgmoved", "tcmoved", 48.8584, 2.2945, "Camp");
        target(owner, "mcode", 0, 0, "Base");
        BaseActivity.targets.put(ownerKey, new String[]{"2", PW, ""});
        open(false);
        track(moved);
        // These waits require the order described above: the owner's group at 0, the moved target
        // at 1 with one POI.
        assertTrue(AppHost.waitFor(() -> find(moved) == 1 && list.getExpandableListAdapter().getChildrenCount(1) == 1 && find(ownerKey) == 0));
        // Both POIs' share menus are open when Base is removed on the server; the next poll drops it and its row.
        poiMenu(0, "Base");
        AlertDialog base = latest();
        poiMenu(1, "Camp");
        AlertDialog camp = latest();
        assertEquals(2, TargetServerClient.removePoi(owner, PW, "mcode", "Base"));
        assertTrue(AppHost.waitFor(() -> !BaseActivity.targetInfo.containsKey(ownerKey + "/Base") && find(moved) == 0));
        // Item 2 is the WhatsApp channel. With Base gone, it starts nothing.
        shadowOf(base).clickOnItem(2);
        assertNull(shadowOf(eta).getNextStartedActivity());
        shadowOf(camp).clickOnItem(2);   // its row has moved up: the menu still shares Camp
        assertTrue(shadowOf(eta).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("48.86/2.3/Camp"));
        // Camp's group is now at index 0.
        poiMenu(0, "Camp");
        assertEquals(2, TargetServerClient.removePoi("tgmoved", PW, "tcmoved", "Camp"));
        assertTrue(AppHost.waitFor(() -> !BaseActivity.targetInfo.containsKey(moved + "/Camp")));
        shadowOf(latest()).clickOnItem(2);
        assertNull(shadowOf(eta).getNextStartedActivity());
    }

    /** Opens each channel of the share menu that openMenu leads to: SMS, e-mail, WhatsApp, then DTMF sound. */
    private void share(Runnable openMenu, String link, String dtmf) {
        for (int channel = 0; channel < 4; channel++) {
            openMenu.run();
            shadowOf(latest()).clickOnItem(channel);
            idle();
            Intent sent = shadowOf(eta).getNextStartedActivity();
            // A chooser wraps the actual send, so the wrapped intent is the one that gets checked.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Package, data and extras are joined, so one check covers whichever of them carries
            // the content.
            String carried = sent.getPackage() + " " + sent.getData() + " " + sent.getExtras();
            assertTrue(carried, carried.contains(new String[]{"smsto:", "mailto:", "com.whatsapp", "mode=1"}[channel]));
            // The first three channels carry the link. The sound channel carries the DTMF extras
            // instead.
            assertTrue(carried, carried.contains(channel < 3 ? link : dtmf));
        }
    }

    private void poiMenu(int g, String title) {
        child(g, title).performLongClick();
        // Item 1 of a POI's long-press menu opens its share menu.
        shadowOf(latest()).clickOnItem(1);
        idle();
    }

    private void open(boolean publicTargets) {
        // The intent comes from the dashboard's own button, so the screen starts with exactly the
        // extras the dashboard sets.
        ActivityController<DASHBOARDActivity> dashboard = Robolectric.buildActivity(DASHBOARDActivity.class).setup();
        if (publicTargets) {
            dashboard.get().findViewById(R.id.button_extras).performClick();
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewID)).performItemClick(null, 1, 0);
        } else {
            dashboard.get().findViewById(R.id.button_mainmenu_TMS).performClick();
        }
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Pausing the dashboard ends its status loop before the screen under test starts.
        dashboard.pause().stop();
        controller = Robolectric.buildActivity(ExternalTargetsActivity.class, intent).setup();
        eta = controller.get();
        list = eta.findViewById(R.id.listView_external_targets);
    }

    /** Creates the target on the stand-in, with a position unless lat is 0 and a POI when poi is given. */
    private static void target(String user, String tc, double lat, double lon, String poi) throws Exception {
        // A latitude of 0 means no position, so a target at latitude 0 cannot be created here.
        post("2&p_userID=" + user + "&p_userPWD=" + PW + "&p_trackCODE=" + tc + (lat == 0 ? "" : "&str_myOwnLatitude=" + lat + "&str_myOwnLongitude=" + lon));
        // Without a position, the POI goes to 48.859/2.291. With one, it goes to 48.86/2.3, about
        // 1.3 km from a fix at 48.85,2.29.
        if (poi != null) assertEquals(2, TargetServerClient.uploadPoi(user, PW, tc, poi, "", "", "", "101",
                lat == 0 ? "48.859" : "48.86", lat == 0 ? "2.291" : "2.3"));
    }

    /** The state the app keeps once it tracks a target (see ExternalTargetsActivity.handleTrackingResponse). */
    private static void track(String key) {
        // Status "1" marks a tracked target. Field 7 "moving" and field 10 "visible" are the
        // fields the list and the map read.
        BaseActivity.targets.put(key, new String[]{"1", "", ""});
        BaseActivity.targetInfo.put(key, new String[]{null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"});
    }

    private void addTarget(int option) {
        eta.findViewById(R.id.button_addTarget).performClick();
        shadowOf(latest()).clickOnItem(option);
        idle();
    }

    private ListView loadDialog() {
        eta.findViewById(R.id.button_loadTargetList).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listViewSavedTargetLists_loading);
    }

    private void longPress(int g, int item) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
        // The listener is called directly with a null view, so the menu it opens cannot rely on
        // the row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    /** Types into the latest dialog's fields (id, text, ...) and presses its OK. */
    private static void ok(Object... fields) {
        // In these dialogs BUTTON_NEGATIVE is the OK button.
        press(fill(latest(), fields), BUTTON_NEGATIVE);
    }

    private static AlertDialog fill(AlertDialog d, Object... fields) {
        // The fields must alternate id and text. An odd count throws here.
        for (int i = 0; i < fields.length; i += 2) ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        return d;
    }

    private static void press(int button) {
        press(latest(), button);
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(latest()).getMessage());
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // With no toast shown yet, this returns "", so waits can poll before one appears.
        return t == null ? "" : text(t.getView(), R.id.toast_text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The index of the group whose title starts with prefix, or -1. */
    private int find(String prefix) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // A missing adapter counts as no match.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) if (((TargetItem) a.getGroup(g)).title.startsWith(prefix)) return g;
        return -1;
    }

    private View groupView(int g) {
        return list.getExpandableListAdapter().getGroupView(g, false, null, list);
    }

    private String group(int g, int viewId) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // A group not yet listed gives "", so waits can poll before the rows exist.
        return a == null || a.getGroupCount() <= g ? "" : text(groupView(g), viewId);
    }

    private View child(int g, String title) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            View v = a.getChildView(g, c, false, null, list);
            if (text(v, R.id.children_titleLine).equals(title)) return v;
        }
        // A missing POI fails the test here instead of returning a null view.
        throw new AssertionError("no POI " + title);
    }

    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.standIn()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("str_operation=" + form).getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
