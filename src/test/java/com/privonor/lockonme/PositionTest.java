package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.widget.TextView;

import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.PositionServiceActivity;
import com.privonor.lockonme.fft.AnalyzeActivity;
import com.privonor.lockonme.other.OwnPositionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    private Application app;
    private OwnPositionService service;

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        app = RuntimeEnvironment.getApplication();
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = AppHost.services();
        Arrays.fill(service.getPosition(), 0);   // a static array: earlier tests leave their fix in it
        BaseActivity.targets.clear();
    }

    /** A fix with an altitude, as the GPS reports it. */
    private static void fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** Opens the screen from the dashboard button that opens it; the host then runs the service the screens started. */
    private Activity open(int button, Class<? extends Activity> screen) {
        ActivityController<DASHBOARDActivity> dash = Robolectric.buildActivity(DASHBOARDActivity.class).setup();
        dash.get().findViewById(button).performClick();
        Intent intent = shadowOf(dash.get()).getNextStartedActivity();
        dash.pause().stop();
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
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
        Activity psa = open(R.id.button_stdInfo_OPS, PositionServiceActivity.class);
        assertFalse(psa.findViewById(R.id.button_send_fixed_pos).isEnabled());   // no position yet: nothing to send
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{30, 0, -40}).setTimestamp(1).build());
        fix(48.85837, 2.29448, 35);
        assertTrue(AppHost.waitFor(() -> text(psa, R.id.val_LatLonDD_compass).equals("48.85837,2.29448")));
        assertEquals("31 U 448250 5411951", text(psa, R.id.val_UTM_compass));
        assertEquals("31UDQ4825011951", text(psa, R.id.val_MGRS_compass));
        assertEquals("35m", text(psa, R.id.val_altitude));
        assertEquals("50\u00B5T", text(psa, R.id.val_magnetic_field));
        assertEquals(36, psa.findViewById(R.id.accuracy_bar_dynamic6).getLayoutParams().height);   // 5 m: 90 % of 40 dp
        assertTrue(AppHost.waitFor(() -> text(psa, R.id.val_declination).matches("\\d\\.\\d\u00B0")));   // Paris: about 2°
        assertTrue(psa.findViewById(R.id.button_send_fixed_pos).isEnabled());

        ComponentName smsApp = new ComponentName("org.sms", "org.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(smsApp);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addDataScheme("smsto");
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(smsApp, smsto);
        String link = "https://lockonme.example.com/webapp/?fup=48.85837/2.29448";
        assertEquals("* LockOnMe * My fixed position:\n" + link, share(psa, 0).getStringExtra("sms_body"));
        Intent mail = share(psa, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("31 U 448250 5411951"));
        Intent chat = share(psa, 2);
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains("MGRS:  31UDQ4825011951\n--\n"));
        shadowOf(app).checkActivities(true);   // no chat app on this device
        assertEquals(null, share(psa, 2));
        assertEquals(app.getString(R.string.no_whatsapp), toast());
        shadowOf(app).checkActivities(false);

        // Location switched off: the next tick marks the position out of date; sharing it needs a confirmation.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);   // the first tick comes after 1 s; fixes come 3 s apart
        psa.findViewById(R.id.button_send_fixed_pos).performClick();
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(app.getString(R.string.dialog_pb_old_position)).toString(), shadowOf(old).getMessage().toString());
        old.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("* LockOnMe * My fixed position:\n" + link, shadowOf(psa).getNextStartedActivity().getStringExtra("sms_body"));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        fix(48.85837, 2.29448, 35);   // ends the service's remediation countdown
        shadowOf(Looper.getMainLooper()).idle();

        Intent dtmf = share(psa, 3);
        assertEquals(AnalyzeActivity.class.getName(), dtmf.getComponent().getClassName());
        assertEquals(48.85837, dtmf.getDoubleExtra("lat_dtmf_double", 0), 1e-5);
        assertTrue(psa.isFinishing());
    }
}
