package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.ConnectedTargetActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.fft.AnalyzeActivity;
import com.privonor.lockonme.other.OwnPositionService;

import app.server.TargetServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTargetTest {

    private ActivityController<ConnectedTargetActivity> ctl;
    private ConnectedTargetActivity a;
    private OwnPositionService service;
    private final String id = "ct" + System.nanoTime() % 1000000000L, pwd = "secret1", tc = "code" + System.nanoTime() % 100000;

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        // The host starts the service as startForegroundService does (onStartCommand).
        service = AppHost.services();
        service.onStartCommand(null, 0, 1);
        // These static maps outlive activities; without clearing, targets from an earlier test
        // would stay visible.
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
        // The dashboard's BROADCAST button opens the screen; the dashboard is paused and stopped as Android does.
        ActivityController<DASHBOARDActivity> dash = Robolectric.buildActivity(DASHBOARDActivity.class).setup();
        dash.get().findViewById(R.id.button_position_broadcast).performClick();
        dash.pause();
        // The screen is opened with the intent the dashboard button actually sent, not a
        // hand-built one.
        ctl = Robolectric.buildActivity(ConnectedTargetActivity.class, shadowOf(dash.get()).getNextStartedActivity()).setup();
        dash.stop();
        a = ctl.get();
        // Tests start only once the connect button has become enabled.
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.button_Connect).isEnabled()));
    }

    @After
    public void tearDown() {
        // Pause first, then wait out the worker threads, so none posts to the main looper while
        // the next test starts up.
        ctl.pause();
        AppHost.settle();
    }

    /** Fills the connect dialog and presses OK; returns the title and message of the next dialog shown. */
    private String connect(String uid, String pw, String code, boolean prefill) {
        a.findViewById(R.id.button_Connect).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edituserID)).setText(uid);
        ((EditText) d.findViewById(R.id.edituserPWD)).setText(pw);
        ((EditText) d.findViewById(R.id.editTrackingCode)).setText(code);
        ((CheckBox) d.findViewById(R.id.checkbox_prefill_upload)).setChecked(prefill);
        // The confirming button of these dialogs is BUTTON_NEGATIVE, here and in every press()
        // below.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for a new dialog that is not the authenticating one still showing. On timeout it
        // falls through and reads whichever dialog is latest.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d && !(ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && a.getString(R.string.authenticating).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return latest();
    }

    private void connect() {
        TargetServerClient.verifyCredentials(id, pwd, tc);
        connect(id, pwd, tc, false);
    }

    private String latest() {
        AlertDialog r = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined with "|"; one test splits on that character.
        return shadowOf(r).getTitle() + "|" + shadowOf(r).getMessage();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        // Toasts use a custom layout, so the text is read from its toast_text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String html(int res) {
        // These string resources hold HTML; the comparison is made against the rendered plain
        // text.
        return Html.fromHtml(a.getString(res)).toString();
    }

    private Intent share(int channel) {
        a.findViewById(R.id.button_shareTrackingDetails).performClick();
        // Item indices select the channel: 0 SMS, 1 email, 2 WhatsApp, 3 sound, as the assertions
        // below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A form posted to the stand-in with the service's protocol; returns the reply. */
    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.standIn()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void connectRepliesLeadWhereTheCodeSays() {
        TargetServerClient.verifyCredentials(id, pwd, tc);
        assertTrue(connect("abc", pwd, tc, false).endsWith(a.getString(R.string.improperUserID)));
        // The hyphen alone makes the tracking code unacceptable.
        assertTrue(connect(id, pwd, "co-de1", false).startsWith(a.getString(R.string.error) + "|" + html(R.string.characters_unauthorised_errorMsg_TC)));
        // An unknown ID offers to create the target; a known ID with an unknown code offers to
        // create a new tracking code.
        assertTrue(connect("zz" + id, pwd, tc, false).startsWith(a.getString(R.string.dialog_title_newTargetID)));
        assertTrue(connect(id, pwd, "other" + tc, false).startsWith(a.getString(R.string.dialog_title_newTrackingCode)));
        assertTrue(connect(id, "wrong12", tc, false).endsWith(html(R.string.failedConnectTEST)));
        String url = System.getProperty("lockonme.tracking.url");
        System.setProperty("lockonme.tracking.url", "http://127.0.0.1:9/none");
        try {
            assertTrue(connect(id, pwd, tc, false).endsWith(html(R.string.pb_server_connection)));
        } finally {
            System.setProperty("lockonme.tracking.url", url);
        }
        // None of the failed attempts above may leave a target stored.
        assertTrue(BaseActivity.targets.isEmpty());
        connect(id, pwd, tc, false);
        // Targets are keyed "id/tc"; index 1 of the entry holds the password.
        assertEquals(pwd, BaseActivity.targets.get(id + "/" + tc)[1]);
        assertTrue(AppHost.waitFor(() -> id.equals(text(a.findViewById(R.id.text_targetID)))
                && a.getString(R.string.connected).equals(text(a.findViewById(R.id.textView_TransmissionStatus)))));
        assertTrue(toast().startsWith(a.getString(R.string.connection_success)));
    }

    @Test
    public void createIdAndTrackingCodeThenDisconnect() {
        assertTrue(connect(id, pwd, tc, false).startsWith(a.getString(R.string.dialog_title_newTargetID)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> latest().endsWith(html(R.string.newTargetCreated_message))));
        assertEquals(2, TargetServerClient.connectTarget(id, pwd, tc).getCode());
        // Index 0 stores the server's connect code as a string.
        assertEquals("2", BaseActivity.targets.get(id + "/" + tc)[0]);
        assertEquals(tc, text(a.findViewById(R.id.text_trackingCode)));

        a.findViewById(R.id.button_Connect).performClick();
        // Pressed while connected, the same button disconnects.
        assertTrue(AppHost.waitFor(() -> BaseActivity.targets.isEmpty() && " -".equals(text(a.findViewById(R.id.text_targetID)))
                && a.getString(R.string.standby_full).equals(text(a.findViewById(R.id.textView_TransmissionStatus)))));
        assertEquals(html(R.string.disconnected_from_target), toast());

        assertTrue(connect(id, pwd, "new" + tc, false).startsWith(a.getString(R.string.dialog_title_newTrackingCode)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> ("new" + tc).equals(text(a.findViewById(R.id.text_trackingCode)))));
        assertEquals(2, TargetServerClient.connectTarget(id, pwd, "new" + tc).getCode());
    }

    @Test
    public void checkboxesSetWhatTheStartupConnectionReads() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        CheckBox startup = a.findViewById(R.id.checkbox_connect_at_startup), once = a.findViewById(R.id.checkbox_broadcast_once_connected);
        // Stays disabled until a connection has been made.
        assertFalse(startup.isEnabled());
        TargetServerClient.verifyCredentials(id, pwd, tc);
        connect(id, pwd, tc, true);
        // With prefill ticked, a successful connect saves all three credentials.
        assertEquals(id + pwd + tc, prefs.getString("USER_ID", "") + prefs.getString("USER_PWD", "") + prefs.getString("USER_TRACKING_CODE", ""));
        startup.performClick();
        once.performClick();
        assertTrue(prefs.getBoolean("CONNECT_STARTUP", false) && prefs.getBoolean("BRD_ONCE_CONN", false));
        startup.performClick();
        once.performClick();
        assertFalse(prefs.getBoolean("CONNECT_STARTUP", true) || prefs.getBoolean("BRD_ONCE_CONN", true));
        // Without background location: rationale, request, denial, OK unticks the box.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        once.performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, so the first requested permission,
        // background location, is denied.
        a.onRequestPermissionsResult(2001, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[]{-1, 0});
        assertTrue(latest().startsWith(a.getString(R.string.dialog_insufficient_permission_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(once.isChecked() || prefs.getBoolean("BRD_ONCE_CONN", true));
    }

    @Test
    public void newTargetBroadcastOnceConnectedAsksForBackgroundLocation() {
        ((CheckBox) a.findViewById(R.id.checkbox_broadcast_once_connected)).performClick();
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(connect(id, pwd, tc, false).startsWith(a.getString(R.string.dialog_title_newTargetID)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> latest().endsWith(html(R.string.newTargetCreated_message))));
        // All shown dialogs are searched, because the permission dialog need not be the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && a.getString(R.string.dialog_title_bg_loc_permission).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
    }

    @Test
    public void shareChannelsCarryTheTargetDetails() {
        connect();
        // The host's part: an SMS app is installed.
        ComponentName sms = new ComponentName("org.sms", "org.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(sms, filter);
        // Every text channel must carry this tracking link.
        String link = a.getString(R.string.webappCoreURL) + "?track=" + id + "/" + tc;
        assertTrue(share(0).getStringExtra("sms_body").endsWith(link));
        Intent mail = share(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        Intent chat = share(2);
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains("Target ID:  " + id + "\nTracking Code:  " + tc));
        Intent sound = share(3);
        assertEquals(AnalyzeActivity.class.getName(), sound.getComponent().getClassName());
        assertEquals(id + "/" + tc, sound.getStringExtra("tid_dtmf") + "/" + sound.getStringExtra("tc_dtmf"));
        // Choosing the sound channel finishes this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void targetSystemDialogShowsUploadTimeClearsAndDeletes() throws Exception {
        connect();
        // Posts an own position for the target directly, so the dialog has an upload time to show.
        post("str_operation=2&p_userID=" + id + "&p_userPWD=" + pwd + "&p_trackCODE=" + tc + "&str_myOwnLatitude=48.85&str_myOwnLongitude=2.29");
        String today = new SimpleDateFormat("dd MMMM yyyy").format(new Date());
        String uploaded = today + "\n(" + a.getString(R.string.latest) + ")";
        // While broadcasting, delete is off and the last upload time still shows.
        service.setBroadcasting(true);
        a.findViewById(R.id.imageView_system).performClick();
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHost.waitFor(() -> text(busy.findViewById(R.id.target_has_location_brd_value)).equals(uploaded)));
        assertFalse(busy.findViewById(R.id.button_delete_target).isEnabled());
        // Broadcasting is turned off before reopening, so the next dialog enables delete.
        busy.dismiss();
        service.setBroadcasting(false);

        a.findViewById(R.id.imageView_system).performClick();
        AlertDialog system = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(id + " / " + tc, text(system.findViewById(R.id.target_name)));
        assertEquals(today, text(system.findViewById(R.id.target_crea_date)));
        assertTrue(AppHost.waitFor(() -> text(system.findViewById(R.id.target_has_location_brd_value)).equals(uploaded)));

        system.findViewById(R.id.button_clear_pos_brd).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Clearing must empty both the dialog field and the server's record.
        assertTrue(AppHost.waitFor(() -> text(system.findViewById(R.id.target_has_location_brd_value)).equals(a.getString(R.string.None))));
        assertEquals(a.getString(R.string.toast_locationCleared), toast());
        assertEquals("", TargetServerClient.fetchLastUploadTime(id, tc).getValue());

        system.findViewById(R.id.button_delete_target).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> BaseActivity.targets.isEmpty()));
        assertEquals(a.getString(R.string.toast_targetDeleted), toast());
        // After deletion, connect no longer answers with code 2.
        assertEquals(3, TargetServerClient.connectTarget(id, pwd, tc).getCode());
    }

    @Test
    public void poiListShowsHidesOpensAndRemoves() throws Exception {
        connect();
        String img = AppHost.standIn() + "?img=1", page = "https://pages.example/camp";
        // The note holds HTML; the note dialog must show it rendered.
        assertEquals(2, TargetServerClient.uploadPoi(id, pwd, tc, "Camp", "by the <b>river</b>", page, img, "101", "48.86", "2.3"));
        ExpandableListView list = a.findViewById(R.id.listView_connected_target);
        // Polling retrieves the POI; no own position yet, so no distance or bearing.
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1));
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Distance: -  – Bearing: -", text(row.findViewById(R.id.children_lineb)));

        // Unticking visibility stores "invisible" at index 10 of the POI's entry, which is
        // asserted below.
        row.findViewById(R.id.children_checkBox_visibleOnMap).performClick();
        row.findViewById(R.id.imageView_POInote).performClick();
        assertEquals("by the river", latest().split("\\|")[1]);
        row.findViewById(R.id.imageView_POIurl).performClick();
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.welcome_dialog_text)).contains(page));
        row.findViewById(R.id.imageView_POIimg).performClick();
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView_POIimg);
        assertTrue(AppHost.waitFor(() -> img.equals(shadowOf(web).getLastLoadedUrl())));

        // With an own position the next poll shows distance and bearing (one decimal).
        AppHost.fix(48.85, 2.29);
        // From 48.85,2.29 to 48.86,2.3: 0.01° north is 1.11 km and 0.01° east about 0.73 km here.
        // That gives about 1.33 km, shown as 1.3.
        assertTrue(AppHost.waitFor(() -> text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.children_lineb))
                .matches("Distance: 1\\.3 km – Bearing: \\d+\\.\\d")));
        assertEquals("invisible", BaseActivity.targetInfo.get(id + "/" + tc + "/Camp")[10]);

        // Long-press item 1, then item 2 of the next list, ends in a share intent whose text
        // carries the fp=(lat/lon/title) link.
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("?fp=(48.86/2.3/Camp)"));

        row.findViewById(R.id.imageView_removePOI).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> !BaseActivity.targetInfo.containsKey(id + "/" + tc + "/Camp")));
        assertTrue(AppHost.waitFor(() -> a.getString(R.string.toast_POIremoved).equals(toast())));
        assertFalse(post("str_operation=RETRIEVEtarget&p_tID=" + id + "&p_tTC=" + tc).contains("Camp"));
    }

    @Test
    public void poiWithoutCoordinatesLeavesTheOthersListed() {
        TargetServerClient.verifyCredentials(id, pwd, tc);
        assertEquals(2, TargetServerClient.uploadPoi(id, pwd, tc, "Camp", "", "", "", "101", "48.86", "2.3"));
        // Empty coordinates are still accepted by the server.
        assertEquals(2, TargetServerClient.uploadPoi(id, pwd, tc, "Draft", "", "", "", "101", "", ""));
        connect(id, pwd, tc, false);
        ExpandableListView list = a.findViewById(R.id.listView_connected_target);
        // Draft reaches targetInfo, yet the list shows only one child, Camp.
        assertTrue(AppHost.waitFor(() -> BaseActivity.targetInfo.containsKey(id + "/" + tc + "/Draft")
                && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 1));
        assertEquals("Camp", text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.children_titleLine)));
    }
}
