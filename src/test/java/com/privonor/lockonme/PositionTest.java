package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.ConnectedTargetActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.PositionServiceActivity;
import com.privonor.lockonme.fft.AnalyzeActivity;
import com.privonor.lockonme.other.OwnPositionService;

import app.server.TargetServerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Tests of the own-position screen, its service and the position broadcast; every test here
 * records broadcasts through SnapshotBroadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionTest.SnapshotBroadcasts.class)
public class PositionTest {
    /** The host's part: a device copies a broadcast when it is sent; the service reuses one Intent from its threads, which events() reads under the same lock. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SnapshotBroadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // The same class lock that events() takes, so a list being read never meets a
            // broadcast halfway through being recorded.
            synchronized (SnapshotBroadcasts.class) {
                // The copy holds the extras as they are at sending; later writes to the reused
                // Intent would otherwise change broadcasts already recorded.
                super.sendBroadcast(new Intent(intent));
            }
        }
    }

    private Application app;
    private OwnPositionService service;

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        app = RuntimeEnvironment.getApplication();
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Robolectric's SensorManager starts with no sensors, so getDefaultSensor() in compass()
        // would find no magnetometer without this line.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = AppHost.services();
        Arrays.fill(service.getPosition(), 0);   // a static array: earlier tests leave their fix in it
        // Static and shared between tests, like the position array above.
        BaseActivity.targets.clear();
    }

    /** A GPS fix in Paris, 35 m up, with this accuracy (m). */
    private static void fix(float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.85837);
        l.setLongitude(2.29448);
        l.setAltitude(35);
        l.setAccuracy(accuracy);
        // Both clocks are set to now, so the location's age is zero by either one.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** A magnetic field reading of 50 µT. */
    private void compass() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // The field strength is sqrt(30² + 0² + 40²) = 50 µT, the value the screen shows.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{30, 0, -40}).build());
    }

    /** Opens the screen from the dashboard button that opens it; the host then runs the service the screens started. */
    private <T extends Activity> ActivityController<T> openController(int button, Class<T> screen) {
        ActivityController<DASHBOARDActivity> dash = Robolectric.buildActivity(DASHBOARDActivity.class).setup();
        dash.get().findViewById(button).performClick();
        Intent intent = shadowOf(dash.get()).getNextStartedActivity();
        // The dashboard is paused and stopped, as on a device when the new screen covers it.
        dash.pause().stop();
        ActivityController<T> a = Robolectric.buildActivity(screen, intent).setup();
        // Robolectric only records a started service; the test hands that Intent to the service
        // itself, with flags 0 and start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Taps "send fixed position", picks the channel in the share dialog and returns what the app started. */
    private static Intent share(Activity psa, int channel) {
        psa.findViewById(R.id.button_send_fixed_pos).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel);
        AppHost.waitFor(() -> true);
        return shadowOf(psa).getNextStartedActivity();
    }

    @Test
    public void screenShowsPositionAndSendsItByEachChannel() {
        ActivityController<PositionServiceActivity> psc = openController(R.id.button_stdInfo_OPS, PositionServiceActivity.class);
        Activity psa = psc.get();
        assertFalse(psa.findViewById(R.id.button_send_fixed_pos).isEnabled());   // no position yet: nothing to send
        compass();
        fix(5);
        // The screen fills in from its refresh loop rather than at once, so the test waits for the
        // text.
        assertTrue(AppHost.waitFor(() -> text(psa, R.id.val_LatLonDD_compass).equals("48.85837,2.29448")));
        assertEquals("31 U 448250 5411951", text(psa, R.id.val_UTM_compass));
        // MGRS repeats the UTM zone and the last five digits of easting and northing: 448250 gives
        // 48250, 5411951 gives 11951.
        assertEquals("31UDQ4825011951", text(psa, R.id.val_MGRS_compass));
        assertEquals("35m", text(psa, R.id.val_altitude));
        assertEquals("50\u00B5T", text(psa, R.id.val_magnetic_field));
        int[] bars = {R.id.accuracy_bar_dynamic1, R.id.accuracy_bar_dynamic2, R.id.accuracy_bar_dynamic3,
                R.id.accuracy_bar_dynamic4, R.id.accuracy_bar_dynamic5, R.id.accuracy_bar_dynamic6};
        assertTrue(IntStream.of(bars).anyMatch(b -> psa.findViewById(b).getLayoutParams().height == 36)); // 5 m: 90 % of 40 dp
        assertTrue(AppHost.waitFor(() -> text(psa, R.id.val_declination).matches("\\d\\.\\d\u00B0")));   // Paris: about 2°
        assertTrue(psa.findViewById(R.id.button_send_fixed_pos).isEnabled());

        ComponentName smsApp = new ComponentName("org.sms", "org.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(smsApp);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addDataScheme("smsto");
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(smsApp, smsto);
        // The link carries latitude and longitude with five decimals, as in the location sent.
        String link = "https://lockonme.example.com/webapp/?fup=48.85837/2.29448";
        assertEquals("* LockOnMe * My fixed position:\n" + link, share(psa, 0).getStringExtra("sms_body"));
        // The mail channel starts a wrapper Intent; the mail Intent itself is its EXTRA_INTENT
        // extra.
        Intent mail = share(psa, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("31 U 448250 5411951"));
        Intent chat = share(psa, 2);
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains("MGRS:  31UDQ4825011951\n--\n"));
        shadowOf(app).checkActivities(true);   // no chat app on this device
        assertEquals(null, share(psa, 2));
        assertEquals(app.getString(R.string.no_whatsapp), toast());
        // Checking off again: the later shares go to activities this device doesn't register.
        shadowOf(app).checkActivities(false);

        // Location switched off: the next tick marks the position out of date; sharing it needs a confirmation.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);   // the first tick comes after 1 s; fixes come 3 s apart
        psa.findViewById(R.id.button_send_fixed_pos).performClick();
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(app.getString(R.string.dialog_pb_old_position)).toString(), shadowOf(old).getMessage().toString());
        // The negative button goes on to the share list, as the item click below shows.
        old.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("* LockOnMe * My fixed position:\n" + link, shadowOf(psa).getNextStartedActivity().getStringExtra("sms_body"));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        fix(5);   // ends the service's remediation countdown
        shadowOf(Looper.getMainLooper()).idle();

        Intent dtmf = share(psa, 3);
        assertEquals(AnalyzeActivity.class.getName(), dtmf.getComponent().getClassName());
        assertEquals(48.85837, dtmf.getDoubleExtra("lat_dtmf_double", 0), 1e-5);
        // The DTMF channel finishes this screen, so it is shared last.
        assertTrue(psa.isFinishing());
        // Pausing ends the screen's refresh loop, as the next test checks.
        psc.pause();
    }

    /** The threads running the screen's refresh loop. */
    private static Set<Thread> refreshLoops() {
        // The loop's threads are found by a frame of PositionRefresher on their stacks; a thread
        // that has left that code no longer counts.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("PositionServiceActivity$PositionRefresher")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void oneRefreshLoopAfterBriefPauseAndRotation() {
        ActivityController<PositionServiceActivity> psc = openController(R.id.button_stdInfo_OPS, PositionServiceActivity.class);
        assertTrue(AppHost.waitFor(() -> refreshLoops().size() == 1));
        Set<Thread> first = refreshLoops();
        psc.pause().resume();   // a brief switch to another app
        // Waits for the old thread to die before counting; counted earlier, old and new loops
        // would overlap.
        assertTrue(AppHost.waitFor(() -> first.stream().noneMatch(Thread::isAlive)));
        Set<Thread> second = refreshLoops();
        assertEquals(1, second.size());
        psc.recreate();   // rotation
        assertTrue(AppHost.waitFor(() -> second.stream().noneMatch(Thread::isAlive)));
        assertEquals(1, refreshLoops().size());
        psc.pause();
        assertTrue(AppHost.waitFor(() -> refreshLoops().isEmpty()));
    }

    /** The events (operation/counter/error code) the service has broadcast so far. */
    private List<String> events() {
        List<String> l = new ArrayList<>();
        synchronized (SnapshotBroadcasts.class) {
            for (Intent i : shadowOf(app).getBroadcastIntents())
                if (i.hasExtra("operation")) l.add(i.getIntExtra("operation", 0) + "/" + i.getIntExtra("counter", 0) + "/" + i.getIntExtra("error_code", 0));
        }
        return l;
    }

    /** Real waiting for the service's countdown thread, which counts in real seconds (about 20 s). */
    private static void await(BooleanSupplier done) {
        // A second wait gives the countdown more time when the first runs out.
        assertTrue(AppHost.waitFor(done) || AppHost.waitFor(done));
    }

    /** n periodic ticks of the service (10 s apart in the app), the compass (and the GPS if fixes) reporting meanwhile as on a device. */
    private void ticks(int n, boolean fixes) {
        for (int k = 0; k < n; k++) {
            if (fixes) fix(5);
            // Sensor events come before each 10 s step of the clock, so every tick sees a fresh
            // compass reading.
            compass();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void fixGivesPositionOkAndLosingItRunsCountdownAndAlarm() {
        ActivityController<PositionServiceActivity> psc = openController(R.id.button_stdInfo_OPS, PositionServiceActivity.class);
        Activity psa = psc.get();
        fix(60);   // too coarse: ignored
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The coarse location sends no event at all.
        assertEquals(Arrays.asList(), events());
        fix(5);
        await(() -> text(psa, R.id.textView_position_service_status).equals("ACTIVE"));
        assertEquals(Arrays.asList("10/999/1"), events());
        assertTrue(BaseActivity.prefs.getBoolean("OWNPOSITIONOK", false));

        ticks(11, false);   // no fix for 11 ticks: position lost, countdown 699 (shown from 15 on)
        assertFalse(BaseActivity.prefs.getBoolean("OWNPOSITIONOK", false));
        await(() -> text(psa, R.id.textView_position_service_status).equals(" STANDBY-15"));
        assertEquals(Html.fromHtml(app.getString(R.string.pos_serv_not_viable)).toString(), text(psa, R.id.posServ_status1));
        assertTrue(events().contains("12/15/699"));

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);   // countdown 601 to the alarm
        await(() -> text(psa, R.id.textView_position_service_status).equals("ON STANDBY"));
        assertEquals(Html.fromHtml(app.getString(R.string.location_setting_off_title)).toString(), text(psa, R.id.posServ_status1));
        assertEquals(View.VISIBLE, psa.findViewById(R.id.accuracy_bar_critical1).getVisibility());
        await(() -> events().contains("49/0/601"));
        shadowOf(Looper.getMainLooper()).idle();   // its delivery to the screen, queued on the main looper
        assertTrue(shadowOf(BaseActivity.soundPool).wasResourcePlayed(R.raw.interruption1));
        // The stored info code is the error code of the alarm event, 601.
        assertEquals(601, BaseActivity.prefs.getInt("info_code_OPS", 0));
        ticks(1, false);   // alarm on: the next countdown sends 13
        await(() -> events().contains("13/19/601"));

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        fix(5);
        await(() -> text(psa, R.id.textView_position_service_status).equals("ACTIVE"));
        psc.pause();
    }

    /** A form posted to the web service stand-in, as the app posts them; returns the reply. */
    private static String post(String form) throws Exception {
        // standIn() returns the web service address; writing to the output stream makes
        // HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.standIn()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A user's tap: the toggle is pressed while it clicks. */
    private static void tap(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    private static String lastUpload(String id, String code) {
        return TargetServerClient.fetchLastUploadTime(id, code).getValue();
    }

    @Test
    public void broadcastFromConnectedTargetUploadsAtTheChosenInterval() throws Exception {
        // The id comes from the clock, at most nine digits, so each run uses a new target on the
        // web service.
        String id = "pos" + System.nanoTime() % 1000000000L, code = "code1", pwd = "secret1";
        assertEquals(2, TargetServerClient.verifyCredentials(id, pwd, code));   // the target, created on the service
        ActivityController<ConnectedTargetActivity> ctc = openController(R.id.button_position_broadcast, ConnectedTargetActivity.class);
        Activity cta = ctc.get();
        await(() -> cta.findViewById(R.id.button_Connect).isEnabled());
        cta.findViewById(R.id.button_Connect).performClick();
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) connect.findViewById(R.id.edituserID)).setText(id);
        ((EditText) connect.findViewById(R.id.edituserPWD)).setText(pwd);
        ((EditText) connect.findViewById(R.id.editTrackingCode)).setText(code);
        // The negative button submits the credentials in this dialog.
        connect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> text(cta, R.id.text_targetID).equals(id));

        // Broadcast on: background location asked first (the user allows it); no position yet: refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ToggleButton toggle = cta.findViewById(R.id.broadcastToggleButton);
        tap(toggle);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, shadowOf(cta).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Two results of 0, PackageManager.PERMISSION_GRANTED, one per requested permission.
        cta.onRequestPermissionsResult(2000, shadowOf(cta).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_no_ops_for_brd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(toggle.isChecked() || service.isBroadcasting());
        fix(5);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);   // offline: refused too
        tap(toggle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(toggle.isChecked() || service.isBroadcasting());
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(toggle);
        await(() -> text(cta, R.id.textView_TransmissionStatus).equals("BROADCASTING"));
        assertTrue(service.isBroadcasting());
        // Empty until the first upload for this target.
        assertEquals("", lastUpload(id, code));
        ticks(1, true);
        await(() -> !lastUpload(id, code).isEmpty());
        // The service stores the coordinates exactly as the location had them.
        assertTrue(post("str_operation=RETRIEVEtarget&p_tID=" + id + "&p_tTC=" + code).contains("\"XCOORD\":\"48.85837\",\"YCOORD\":\"2.29448\""));
        tap(toggle);   // off, then on again (the permission is held now)
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isBroadcasting());
        assertEquals(app.getString(R.string.stoppedownposupload), toast());
        assertEquals("CONNECTED", text(cta, R.id.textView_TransmissionStatus));
        tap(toggle);
        await(() -> text(cta, R.id.textView_TransmissionStatus).equals("BROADCASTING"));

        // Location switched off while broadcasting: after the countdown, the alarm dialog.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ticks(1, false);
        await(() -> events().contains("50/0/601"));
        shadowOf(Looper.getMainLooper()).idle();   // its delivery to the screen, queued on the main looper
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your position cannot be broadcast.\nLocation is turned off."));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);

        // Interval 3 s; in the background the service uploads at that interval.
        cta.findViewById(R.id.textView_broadcast_interval).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertEquals("3 SEC", text(cta, R.id.textView_broadcast_interval));
        ctc.pause().stop();
        ticks(10, true);   // the screens' refresh count runs out: background
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        // Inflates the notification's RemoteViews, so its texts and buttons can be read and
        // clicked.
        View nv = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.notification_BGbroadcastInterval) + "  3 SEC", ((TextView) nv.findViewById(R.id.tvline2)).getText().toString());
        assertTrue(AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream()   // the last upload, on its thread, lands first
                .noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("sendPosition")))));
        assertEquals(2, TargetServerClient.clearLocation(id, pwd, code));
        // Cleared first, so the next non-empty time can only come from an upload made in the
        // background.
        assertEquals("", lastUpload(id, code));
        // One 3 s interval.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> !lastUpload(id, code).isEmpty());

        // The notification's buttons: stop the broadcast, then close the service.
        nv.findViewById(R.id.ivStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isBroadcasting());
        assertEquals(app.getString(R.string.stoppedownposupload), toast());
        // Applied again: the notification was posted anew, and the view inflated earlier still
        // holds the old text.
        nv = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001).contentView.apply(app, new FrameLayout(app));
        assertEquals("OFF", ((TextView) nv.findViewById(R.id.tvline1b)).getText().toString());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("StopBroadcast")).size());   // one receiver, however often the notification was posted
        nv.findViewById(R.id.ivCross).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
