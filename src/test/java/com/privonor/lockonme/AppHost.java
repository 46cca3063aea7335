package com.privonor.lockonme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.privonor.lockonme.other.OwnPositionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The host's part, as Android and the user's machine would do it: the web service stand-in, permissions, location, the bound service. */
public final class AppHost {

    /** Robolectric's TabHost shadow seeks the TabWidget in the activity only; a device takes the TabHost's own, here in the icon picker dialog. */
    @Implements(TabHost.class)
    public static class DialogTabHost extends ShadowTabHost {
        @Implementation
        protected TabWidget getTabWidget() {
            return realView.findViewById(android.R.id.tabs);
        }
    }

    /** Starts stubs/TrackingWebService.java once per test JVM and points both URL settings at it. */
    public static String standIn() throws Exception {
        String url = System.getProperty("lockonme.tracking.url");
        // Set by the first call, so every later call in this JVM reuses the running process.
        if (url != null) return url;
        // The process's first printed line must contain the URL, from "http" to its end. readLine
        // blocks until that line arrives.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackingWebService.java", "0")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        url = line.substring(line.indexOf("http"));
        System.setProperty("lockonme.tracking.url", url);
        System.setProperty("lockonme.position.url", url);
        return url;
    }

    /** Location permission granted, providers on, OwnPositionService created and its binder handed to bindService. */
    public static OwnPositionService services() {
        // Threads alive now form the baseline that settle() ignores, so this must run before the
        // service starts its workers.
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        OwnPositionService service = Robolectric.buildService(OwnPositionService.class).create().get();
        service.getPosition()[0] = service.getPosition()[1] = 0;   // no fix yet, as in a freshly started app
        // Every bindService for OwnPositionService yields this instance's binder, so activities
        // and tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OwnPositionService.class), service.onBind(null));
        return service;
    }

    /** A GPS fix at lat/lon, as the device would report it. */
    public static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * Empty until services() runs. Before then, settle() counts every live app thread.
     */
    private static Set<Thread> before = Set.of();

    /**
     * Idles the main looper until the worker threads started since services() have ended (the declination
     * and sonar waits aside: they only sleep, until a fix with altitude or a loaded sound). Robolectric's
     * next test runs what reaches the main looper during its own start-up before it has an application,
     * so none may post then.
     */
    public static void settle() {
        // Checked on a stack snapshot at each poll. A new thread counts only while an app or
        // app.server frame is on its stack.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.privonor.lockonme") || f.getClassName().startsWith("app.server"))
                && Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("computeDeclination") || f.getClassName().endsWith("$SonarPingTask"))));
    }

    /** Lets the app's worker threads run in real time while the main looper is idled, until done or 30 s. */
    public static boolean waitFor(BooleanSupplier done) {
        // The deadline is measured in real wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the workers posted to the main looper, which may be what
            // makes done true.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // An interrupt ends the wait and reports false, just as a timeout does.
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
