package com.privonor.lockonme;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** M1: the launcher's splash, welcome dialog, permission and location checks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Starts the launcher activity and waits through the splash for its first dialog or permission request. */
    private AlertDialog launch() {
        // Without the reset, a dialog from an earlier start in the same test would still count as
        // the latest one.
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A start ends the splash with either a dialog or a permission request. Waiting for either
        // one covers the ticked-welcome path, which shows no dialog.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(main).getLastRequestedPermission() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The tap's effect runs through the main looper, so idling makes the next dialog or
        // permission request visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void welcomeTickedOnceThenDeniedPermissionCloses() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        AlertDialog welcome = launch();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(app.getString(R.string.welcome_dialog_title), title(welcome));
        // Ticking the box is what makes the second launch below skip the welcome dialog.
        welcome.findViewById(R.id.checkbox_welcome).performClick();
        click(welcome, BUTTON_NEUTRAL);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The denial is delivered by hand, as the result of the request just made.
        main.onRequestPermissionsResult(62, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_insufficient_permission_title), title(denied));
        click(denied, BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // ticked and accepted: the next start asks for the permission straight away
        assertNull(launch());
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void locationOffAsksForSettingsEachAnswerReachesTheDashboard() {
        // With the permission granted, the launch passes the permission check and reaches the
        // location question.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        for (int answer : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            // the box is left unticked, so the welcome dialog comes back on each start
            AlertDialog welcome = launch();
            assertEquals(app.getString(R.string.welcome_dialog_title), title(welcome));
            click(welcome, BUTTON_NEUTRAL);
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.gps_network_not_enabled), title(question));
            click(question, answer);
            assertTrue(main.isFinishing());
            // "yes" (negative) opens the location settings over the dashboard, "no" the dashboard only
            if (answer == BUTTON_NEGATIVE)
                assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
            assertEquals(DASHBOARDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Both started activities have been taken off the queue, so nothing else was started.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void leavingDuringTheSplashEndsTheLaunch() {
        // welcome accepted and ticked before, location off: the splash would go on to the location question
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("INSTALL_FIRST_READ5", true).putBoolean("WELCOME_MESSAGE", true).apply();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        // Back and a full teardown while the splash thread is still running.
        main.onBackPressed();
        c.pause().stop().destroy();
        // the splash thread runs on to its last step (about 3070 ms), which the main looper then takes
        assertTrue(AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName())))));
        // Runs whatever the splash thread posted before it ended, so the checks below see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
