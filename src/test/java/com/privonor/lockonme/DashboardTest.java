package com.privonor.lockonme;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privonor.lockonme.activities.AliensMTactivity;
import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.CompassActivity;
import com.privonor.lockonme.activities.ConnectedTargetActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.ExternalTargetsActivity;
import com.privonor.lockonme.activities.GmapActivity;
import com.privonor.lockonme.activities.MarineRadarActivity;
import com.privonor.lockonme.activities.PositionServiceActivity;
import com.privonor.lockonme.other.OwnPositionService;

import app.server.TargetServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** D1-D8: the dashboard's buttons, menus, themes, lamps, start-up connection, exit and deep links. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private OwnPositionService service;

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        service = AppHost.services();
        // Android answers the dashboard's startForegroundService with this call
        service.onStartCommand(null, 0, 0);
        // targets and targetInfo are static maps on BaseActivity, so entries left by an earlier
        // test would otherwise show up in this one.
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
    }

    /**
     * Every dashboard built through dashboard() is kept here, so tearDown can pause it even when
     * the test fails midway.
     */
    private final List<ActivityController<DASHBOARDActivity>> dashboards = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<DASHBOARDActivity> c : dashboards) c.pause(); // ends their status loops
        AppHost.settle(); // their start-up connections (400 ms in) read this test's settings, not the next test's
    }

    /**
     * setup() runs the full start-up, so the dashboard's start-up connection and status loop are
     * already scheduled when this returns.
     */
    private DASHBOARDActivity dashboard(Intent intent) {
        ActivityController<DASHBOARDActivity> c = Robolectric.buildActivity(DASHBOARDActivity.class, intent).setup();
        dashboards.add(c);
        return c.get();
    }

    /**
     * This consumes the started intent. It returns null when nothing was started, which tests use
     * to prove a tap opened no screen.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent names the screen, and the screen starts from it (then closes again). */
    private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen proves it accepts the intent. It is destroyed straight away so its
        // own loops end within the test.
        Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
    }

    /** Taps a dashboard button that opens a list dialog, then the list's item. */
    private static void pick(Activity activity, int button, int list, int item) {
        activity.findViewById(button).performClick();
        ListView listView = ShadowDialog.getLatestDialog().findViewById(list);
        // Position and id are both item, so the listener sees the same index whichever of the two
        // it reads.
        listView.performItemClick(null, item, item);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted, so assertions see the dialog's result rather than the
        // state before it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void buttonsAndMenusOpenTheirScreens() {
        DASHBOARDActivity d = dashboard(null);
        d.findViewById(R.id.button_stdInfo_OPS).performClick();
        assertScreen(PositionServiceActivity.class, next(d));
        d.findViewById(R.id.button_position_broadcast).performClick();
        assertScreen(ConnectedTargetActivity.class, next(d));
        d.findViewById(R.id.button_mainmenu_TMS).performClick();
        Intent tms = next(d);
        assertScreen(ExternalTargetsActivity.class, tms);
        // The main-menu entry carries no extras. The public-targets entry below differs only by
        // the "org" extra set to 1.
        assertNull(tms.getExtras());

        pick(d, R.id.button_extras, R.id.listViewID, 1);
        Intent publicTargets = next(d);
        assertScreen(ExternalTargetsActivity.class, publicTargets);
        assertEquals(1, publicTargets.getIntExtra("com.privonor.lockonme.org", 0));
        pick(d, R.id.button_extras, R.id.listViewID, 2);
        assertEquals(app.getString(R.string.userguideURL), next(d).getDataString());
        pick(d, R.id.button_extras, R.id.listViewID, 3);
        assertEquals(app.getString(R.string.contactURL), next(d).getDataString());
        pick(d, R.id.button_extras, R.id.listViewID, 4);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.welcome_dialog_title), shadowOf(about).getTitle().toString());
        assertEquals(View.GONE, about.findViewById(R.id.checkbox_welcome).getVisibility());
        // Item 0 advances the theme. From an unset theme, read as 1, it becomes 2. The dashboard
        // stays open afterwards.
        pick(d, R.id.button_extras, R.id.listViewID, 0);
        assertEquals(2, prefs.getInt("APP_THEME", 1));
        assertFalse(d.isFinishing());

        // each display replaces the dashboard
        List<Class<? extends Activity>> displays = Arrays.asList(GmapActivity.class, MarineRadarActivity.class, null, CompassActivity.class);
        for (int item : new int[]{0, 1, 3}) {
            // A fresh dashboard is needed each round because every display pick finishes the
            // dashboard it was picked from.
            DASHBOARDActivity d2 = dashboard(null);
            pick(d2, R.id.button_display, R.id.listViewRadars, item);
            assertScreen(displays.get(item), next(d2));
            assertTrue(d2.isFinishing());
        }
    }

    @Test
    public void trackerWithoutCompassTakesTypedHeading() {
        DASHBOARDActivity d = dashboard(null);
        // The test runtime reports no compass sensors, so picking the tracker must ask for a typed
        // heading.
        assertFalse(BaseActivity.sensorsAvailable);
        pick(d, R.id.button_display, R.id.listViewRadars, 2);
        AlertDialog heading = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.heading_required), shadowOf(heading).getTitle().toString());
        // With the heading field left empty, this button starts nothing and leaves the dashboard
        // open.
        click(heading, BUTTON_NEGATIVE);
        assertNull(next(d));
        assertFalse(d.isFinishing());

        pick(d, R.id.button_display, R.id.listViewRadars, 2);
        heading = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) heading.findViewById(R.id.editHDG)).setText(" 123.5 ");
        click(heading, BUTTON_NEGATIVE);
        assertEquals(123.5f, BaseActivity.azimuth, 0);
        assertScreen(AliensMTactivity.class, next(d));
        assertTrue(d.isFinishing());
    }

    @Test
    public void logoCyclesThemesAndLightTapRedrawsSequence() {
        // Theme 2 is used because under theme 1 the sequence lights are invisible.
        prefs.edit().putInt("APP_THEME", 2).apply();
        DASHBOARDActivity d = dashboard(null);
        ImageView light = d.findViewById(R.id.seq7);
        // without a position the lights fade after the start; a tap replays the fade, which ends dimmed
        assertTrue(AppHost.waitFor(() -> light.getAlpha() == 0.3f));
        // Setting 0.5 first means reaching 0.3 again can only come from the replayed fade, not
        // from the earlier one.
        light.setAlpha(0.5f);
        light.performClick();
        assertTrue(AppHost.waitFor(() -> light.getAlpha() == 0.3f));

        // Starting from 2, the logo cycles 3, 4, 1 and back to 2. Only theme 1 hides the lights,
        // and only theme 3 shows the red/green indicator.
        for (int theme : new int[]{3, 4, 1, 2}) {
            d.findViewById(R.id.dashboard_logo).performClick();
            assertEquals(theme, prefs.getInt("APP_THEME", 0));
            assertEquals(theme == 1 ? INVISIBLE : VISIBLE, light.getVisibility());
            assertEquals(theme == 3 ? VISIBLE : INVISIBLE, d.findViewById(R.id.OPS_red_green_indicator).getVisibility());
        }
    }

    @Test
    public void lampsFollowServiceEventsAndTargets() {
        DASHBOARDActivity d = dashboard(null);
        String active = app.getString(R.string.active);
        AppHost.fix(59.91, 10.75);
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_OwnPosService).equals(active)));
        assertEquals(app.getColor(R.color.myGreen), ((TextView) d.findViewById(R.id.textView_OwnPosService)).getCurrentTextColor());

        // location off: the service's next tick starts its countdown
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        // Three seconds of main-looper time let the service run a tick with location switched off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_OwnPosService).startsWith(app.getString(R.string.standby) + "-")));
        assertEquals(app.getColor(R.color.myRed), ((TextView) d.findViewById(R.id.textView_OwnPosService)).getCurrentTextColor());
        shadowOf(lm).setLocationEnabled(true);
        AppHost.fix(59.91, 10.76);
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_OwnPosService).equals(active)));

        // With no targets at all, the TMS lamp reads the full standby text and the ping lamp reads
        // STANDBY.
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_TMS_val).equals(app.getString(R.string.standby_full))));
        assertEquals("STANDBY", text(d, R.id.textView_pingOwnPos));
        // A LATLONtarget row alone makes the lamp read FIXED. A connected own target with status
        // "2" makes the ping lamp read CONNECTED.
        BaseActivity.targetInfo.put("Camp", new String[]{"59.9", "10.7", "", "", "", "", "", "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"});
        BaseActivity.targets.put("me/c1", new String[]{"2", "pw", ""});
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_TMS_val).equals(app.getString(R.string.FIXED))
                && text(d, R.id.textView_pingOwnPos).equals("CONNECTED")));
        // A moving target raises the lamp to LOCKED ON, and broadcasting raises the ping lamp to
        // BROADCAST.
        BaseActivity.targetInfo.put("ann/t1", new String[]{null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"});
        service.setBroadcasting(true);
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_TMS_val).equals(app.getString(R.string.LOCKEDON))
                && text(d, R.id.textView_pingOwnPos).equals("BROADCAST")));
        service.setBroadcasting(false);

        // the 5 m fixes raised the accuracy graph above its floor
        int tallest = 0;
        // Only the tallest of the six bars has to exceed the floor, because the graph need not
        // raise all of them.
        for (int bar : new int[]{R.id.accuracy_bar_dynamic1, R.id.accuracy_bar_dynamic2, R.id.accuracy_bar_dynamic3,
                R.id.accuracy_bar_dynamic4, R.id.accuracy_bar_dynamic5, R.id.accuracy_bar_dynamic6})
            tallest = Math.max(tallest, d.findViewById(bar).getLayoutParams().height);
        assertTrue(tallest > app.getResources().getDimension(R.dimen.accuracy_bars_minHeight));
    }

    private String startupTarget(String password, boolean broadcast) {
        String id = "dash" + System.nanoTime();
        // The account is registered with secret1. The password saved below may differ, so the
        // start-up connection can be made to fail.
        assertEquals(2, TargetServerClient.verifyCredentials(id, "secret1", "grp1"));
        prefs.edit().putBoolean("CONNECT_STARTUP", true).putString("USER_ID", id).putString("USER_PWD", password)
                .putString("USER_TRACKING_CODE", "grp1").putBoolean("BRD_ONCE_CONN", broadcast).apply();
        // The key has the form "id/code", the form used by targets.
        return id + "/grp1";
    }

    @Test
    public void startupConnectsSavedTargetThenBroadcasts() {
        String key = startupTarget("secret1", true);
        // The position comes before the dashboard, because broadcasting at start-up also depends
        // on OWNPOSITIONOK.
        AppHost.fix(59.91, 10.75);
        DASHBOARDActivity d = dashboard(null);
        boolean broadcasting = AppHost.waitFor(service::isBroadcasting);
        // The failure message lists the connected targets and OWNPOSITIONOK, showing which of the
        // two preconditions was missing.
        assertTrue("targets " + BaseActivity.targets.keySet() + ", position OK " + prefs.getBoolean("OWNPOSITIONOK", false), broadcasting);
        // The saved credentials connect the target as the user's own, with status "2".
        assertEquals("2", BaseActivity.targets.get(key)[0]);
        assertTrue(AppHost.waitFor(() -> text(d, R.id.textView_pingOwnPos).equals("BROADCAST")));
        service.setBroadcasting(false);
    }

    @Test
    public void startupConnectFailuresExplainThemselves() {
        String key = startupTarget("wrongpw", false);
        dashboard(null);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(Html.fromHtml(app.getString(R.string.cant_dl_userPOIs_no_conn_at_startup)).toString(),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // A failed start-up connection leaves no entry for the saved target.
        assertNull(BaseActivity.targets.get(key));

        // connected, but broadcasting needs the background location permission first
        ShadowAlertDialog.reset();
        startupTarget("secret1", true);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        dashboard(null);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.dialog_insufficient_permission_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(service.isBroadcasting());
    }

    @Test
    public void backAsksWhileBroadcastingAndExitStopsService() {
        DASHBOARDActivity d = dashboard(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The single notification is the running position service's one, and it must be gone after
        // exit.
        assertEquals(1, shadowOf(nm).size());
        // A first back press only warns with a toast. A second one exits, stops the service and
        // clears the notification.
        d.onBackPressed();
        assertEquals(app.getString(R.string.appquitwarning), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertEquals(OwnPositionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());

        DASHBOARDActivity d2 = dashboard(null);
        service.setBroadcasting(true);
        service.onStartCommand(null, 0, 0);
        d2.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_despite_broadcasting_title), shadowOf(ask).getTitle().toString());
        // While broadcasting, the positive button cancels the exit. Only the negative one quits.
        click(ask, BUTTON_POSITIVE);
        assertFalse(d2.isFinishing());
        d2.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(d2.isFinishing());
        assertEquals(0, shadowOf(nm).size());
        service.setBroadcasting(false);
    }

    @Test
    public void deepLinksAddTargetsAndOpenTheMap() {
        BaseActivity.targets.put("me/c0", new String[]{"2", "pw", ""});
        // The link repeats tid/tc pairs, track keys and fup points. fp carries lat/lon/name in
        // parentheses, and ulat/ulon give a position of their own.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.webappCoreURL)
                + "?tid=me&tc=c0&tid=ann&tc=t1&track=bob/t2&track=cy/t3&ulat=59.91&ulon=10.75&fup=59.92/10.76&fup=59.94/10.78&fp=(59.93/10.77/Camp)"));
        assertEquals(DASHBOARDActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        DASHBOARDActivity d = dashboard(link);
        assertScreen(GmapActivity.class, next(d));
        assertTrue(d.isFinishing());
        // The me/c0 pair matches a target that is already connected, and its status stays "2".
        assertEquals("2", BaseActivity.targets.get("me/c0")[0]);
        // ann/t1 comes from a tid/tc pair, and bob/t2 and cy/t3 come from track. All three become
        // moving targets.
        for (String key : new String[]{"ann/t1", "bob/t2", "cy/t3"})
            assertEquals("moving", BaseActivity.targetInfo.get(key)[7]);
        assertEquals("LATLONtarget", BaseActivity.targetInfo.get("Camp")[7]);
        // The three USERFIXPOS rows are the ulat/ulon position plus the two fup points.
        assertEquals(3, BaseActivity.targetInfo.values().stream().filter(row -> row[7].equals("USERFIXPOS")).count());
        assertTrue(BaseActivity.targetInfo.values().stream().anyMatch(row -> "59.94".equals(row[0])));

        // the web app's markers come as extras
        Intent markers = new Intent(Intent.ACTION_VIEW).putExtra("mname", "Base,Hill").putExtra("mlat", "59.1,59.2").putExtra("mlon", "10.1,10.2");
        DASHBOARDActivity d2 = dashboard(markers);
        assertScreen(GmapActivity.class, next(d2));
        assertEquals("59.2", BaseActivity.targetInfo.get("Hill")[0]);
        assertEquals("LATLONtarget", BaseActivity.targetInfo.get("Base")[7]);
    }

    @Test
    public void badDeepLinksShowErrorAndPublicTargetsOpensPanel() {
        // Every part is malformed: latitude 95 is out of range, the fup point has no slash, and
        // the track key has no code.
        DASHBOARDActivity d = dashboard(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.webappCoreURL) + "?ulat=95&ulon=10&fup=5910&track=bob")));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.LATLON_conversion_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        // An error adds no row, and the dashboard stays open without starting the map.
        assertTrue(BaseActivity.targetInfo.isEmpty());
        assertNull(next(d));
        assertFalse(d.isFinishing());

        // The public-targets address also resolves to the dashboard, which forwards it to the
        // panel with "org" set to 1.
        Intent pub = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.PublicTargetsURL)));
        assertEquals(DASHBOARDActivity.class.getName(), app.getPackageManager().resolveActivity(pub, 0).activityInfo.name);
        DASHBOARDActivity d2 = dashboard(pub);
        Intent panel = next(d2);
        assertScreen(ExternalTargetsActivity.class, panel);
        assertEquals(1, panel.getIntExtra("com.privonor.lockonme.org", 0));
        assertTrue(d2.isFinishing());
    }
}
