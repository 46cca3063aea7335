/*
 * Keeps the device's own position current and, while broadcasting is on, uploads it on a timer as
 * a form POST. Location fixes arrive through onLocationChanged and are stored in the shared static
 * position array. A Handler-driven timer calls tick, which either starts an upload or, when no
 * accepted fix has come for a while or location is off, starts a remediation thread. That thread
 * counts down once per second and reports progress through one reused broadcast Intent and
 * preference flags. Bound clients get the service through LocalBinder, set credentials and
 * broadcasting, and control it from the foreground notification's buttons.
 */
package com.privonor.lockonme.other;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.privonor.lockonme.R;
import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.DASHBOARDActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A bound and started foreground service. Most state is static, so the values written by one
 * instance are read by the upload thread and the remediation thread without a reference to the
 * service.
 */
public class OwnPositionService extends Service implements LocationListener {

    private static LocationManager locationManager;
    private static SharedPreferences prefs;
    private final Handler handler = new Handler();
    /**
     * Latitude, longitude and altitude of the last accepted fix, updated in place. It stays at
     * zeros until the first fix under 55 m accuracy arrives.
     */
    private static final float[] position = new float[]{0, 0, 0};
    private static String userId;
    private static String userPassword;
    private static String trackCode;
    /**
     * Set on each foreground timer run and cleared after the background notification is shown. The
     * interval notification is therefore rebuilt once per switch from foreground to background.
     */
    private static boolean intervalNotifyPending = false;
    private static String serverKey;
    private boolean broadcasting = false;
    /**
     * Counts timer runs without a network. It starts at 1 and is not reset when the network
     * returns, so the warning toast appears on the ninth such run and then on every tenth.
     */
    private int connectivityFailCount = 1;
    private final IBinder binder = new LocalBinder();

    /**
     * True once a fix has been accepted. tick clears it when the cycle counter runs out or
     * location is off, and the remediation loop watches it to stop early.
     */
    private static boolean positionOk;
    /**
     * Set when a remediation countdown reaches zero. While it is set, later countdowns send
     * operation 13 instead of 12, and the final alarm broadcast and sound are skipped.
     */
    private static boolean alarmActive;

    /**
     * One Intent reused for every status broadcast. Extras not overwritten keep their last value,
     * so each sender sets or removes the keys it depends on.
     */
    private static Intent broadcastIntent;

    static {
        // Built by concatenation when the class loads and sent as the LOMwsKeyM request header on
        // each upload.
        serverKey = "YOUR_SERVER";
        serverKey += "_KEY";
    }

    private static NotificationManager notificationManager;
    /**
     * Timer budget before a missing fix counts as lost. It is reset to 33 by each accepted fix and
     * by onStartCommand.
     */
    private static int cycleCounter;
    private static SoundPool soundPool;
    private static float soundVolume;
    private static int soundId;
    /**
     * Created in onCreate and started on a new thread by tick. The REMEDIATION_ENGAGED preference
     * keeps a second copy from starting while one runs.
     */
    private static Runnable remediationTask;
    /**
     * Holds the receiver registered by the first bindNotificationButtons call, so later calls do
     * not register again and onDestroy can unregister it.
     */
    private BroadcastReceiver notificationReceiver;

    /**
     * Only checks that an active network exists. It does not test whether that network can reach
     * the server.
     */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    private boolean isLocationDisabled() {
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return !(lm != null && lm.isLocationEnabled());
        } else {
            // Before API 28 the secure LOCATION_MODE setting is read. If it cannot be read, it
            // defaults to 0, which is LOCATION_MODE_OFF, so the location is treated as disabled.
            int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            return locationMode == Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Runs on a worker thread started by startUpload. Any failure, such as a timeout or an HTTP
     * error, is swallowed, so a lost upload is simply retried on a later tick.
     */
    private static void sendPosition() {
        try {
            Map<String, String> parameters = new LinkedHashMap<>();
            // Unset credentials are passed through String.valueOf and go out as the text "null".
            // The insertion-ordered map keeps the fields in this order in the body.
            parameters.put("str_operation", "2");
            parameters.put("p_userID", userId);
            parameters.put("p_userPWD", userPassword);
            parameters.put("p_trackCODE", trackCode);
            parameters.put("str_myOwnLatitude", Float.toString(position[0]));
            parameters.put("str_myOwnLongitude", Float.toString(position[1]));
            parameters.put("p_direction", Float.toString(BaseActivity.azimuth));
            // The body is built as key=value pairs joined by '&', with both sides URL-encoded in
            // UTF-8. For example, latitude 59.9 becomes str_myOwnLatitude=59.9.
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
            // The URL is read at each upload from the system property "lockonme.position.url".
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("lockonme.position.url",
                    "https://www.position-server.example/serverscript2.php")).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            connection.setRequestProperty("LOMwsKeyM", serverKey);
            // With 14 s for the connect and 14 s for the read, a stalled upload can hold its
            // thread for about 28 s. Slow networks can therefore leave several upload threads
            // running at once.
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(14000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postDataBytes);
            wr.flush();
            wr.close();
            // Opening the input stream is what actually sends the request and waits for the
            // response. The body is never read; closing the stream frees the connection.
            connection.getInputStream().close();
        } catch (Exception ignored) {

        }
    }

    private void showToast(CharSequence message, boolean isLong) {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.toast_custom, null);
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        if (isLong) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.setView(layout);
        toast.show();
    }

    /**
     * Toasts need a Looper thread. The receiver, the timer and any worker threads all go through
     * this method to show them on the main thread.
     */
    private void showToastOnMain(CharSequence message, boolean isLong) {
        new Handler(Looper.getMainLooper()).post(() -> showToast(message, isLong));
    }

    /**
     * Called on every timer run. Worked example: from 33 the counter drops by 3 each run and
     * reaches 0 on the eleventh run with no accepted fix. push then turns true, and the counter is
     * reset to 33.
     */
    private void tick() {
        cycleCounter -= 3;
        boolean push = false;
        if (cycleCounter < 1) {
            cycleCounter = 33;
            push = true;
        }
        // An upload happens only when the fix is still fresh and location is on. Otherwise the
        // position is marked lost and the remediation countdown takes over.
        if (!(push || isLocationDisabled())) {
            if (broadcasting) {
                startUpload();
            }
        } else {
            positionOk = false;
            prefs.edit().putBoolean("OWNPOSITIONOK", false).apply();
            // The flag is set inside RemediationTask itself. Two quick ticks could still both pass
            // this check before the first thread has set it.
            if (!prefs.getBoolean("REMEDIATION_ENGAGED", false)) {
                new Thread(remediationTask).start();
            }
        }
    }

    /**
     * The network call is moved off the Handler thread that runs the timer.
     */
    private static void startUpload() {
        new Thread(OwnPositionService::sendPosition).start();
    }

    /**
     * Returns the live array itself, so callers see later fixes without calling again. They should
     * not write to it.
     */
    public float[] getPosition() {
        return position;
    }

    /**
     * Each call creates the button PendingIntents. The receiver is registered on the given context
     * at the first call only, and onDestroy unregisters it. The intents are limited to this
     * package, and on API 33 and up the receiver is not exported.
     */
    public void bindNotificationButtons(RemoteViews rv, Context context) {
        // The two actions stay separate PendingIntents although both use request code 1, because
        // Intent matching compares the action. Setting the package limits delivery to this app.
        Intent intentStopBroadcast = new Intent("StopBroadcast");
        intentStopBroadcast.setPackage(context.getPackageName());
        Intent intentClose = new Intent("Close");
        intentClose.setPackage(context.getPackageName());
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent btnStopBroadcast = PendingIntent.getBroadcast(context, 1, intentStopBroadcast, flags);
        PendingIntent btnClose = PendingIntent.getBroadcast(context, 1, intentClose, flags);
        IntentFilter filter = new IntentFilter();
        filter.addAction("StopBroadcast");
        filter.addAction("Close");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "StopBroadcast")) {
                    // The toast is shown only on a real switch from on to off. The notification is
                    // then redrawn in its OFF form.
                    if (isBroadcasting()) {
                        showToastOnMain(getApplicationContext().getResources().getString(R.string.stoppedownposupload), false);
                    }
                    setBroadcasting(false);
                    String notificationMessage = getResources().getString(R.string.notification_broadcast);
                    showNotification(notificationMessage, false, "");
                    // When the app is not in use, the notification is kept but the service is no
                    // longer foreground, so the system may stop it. The timer also stops it once
                    // it runs in the background without broadcasting.
                    if (!prefs.getBoolean("IN_APP", true)) {
                        stopForeground(false);
                    }
                } else if (Objects.equals(intent.getAction(), "Close")) {
                    stopForeground(true);
                    stopSelf();
                    // After the service stops, the whole process is ended only while an activity
                    // is in the foreground.
                    if (BaseActivity.inForeground) {
                        System.exit(0);
                    }
                }
            }
        };
        // showNotification calls this method on every redraw. Without this check, each redraw
        // would add another registered receiver.
        if (notificationReceiver == null) {
            notificationReceiver = receiver;
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }

        rv.setOnClickPendingIntent(R.id.ivStop, btnStopBroadcast);
        rv.setOnClickPendingIntent(R.id.ivCross, btnClose);
    }

    public void setBroadcasting(boolean broadcasting) {
        this.broadcasting = broadcasting;
    }

    public boolean isBroadcasting() {
        return broadcasting;
    }

    /**
     * Stored statically and read by the next sendPosition. They must be set before broadcasting is
     * turned on, or the upload sends the text "null".
     */
    public void setCredentials(String pUserId, String pUserPassword, String pTrackCode) {
        userId = pUserId;
        userPassword = pUserPassword;
        trackCode = pTrackCode;
    }

    /**
     * Reschedules itself on the handler, so it runs as a single loop. onStartCommand removes any
     * pending copy before it posts a new one.
     */
    private final Runnable periodicTimer = new Runnable() {
        @Override
        public synchronized void run() {
            // The shared refresh counter is decremented on every run. While it stays above zero,
            // the service keeps the foreground cadence even when no activity is visible.
            BaseActivity.refreshCounter--;
            if (BaseActivity.inForeground || BaseActivity.refreshCounter > 0) { // in FOREGROUND
                intervalNotifyPending = true;
                if (!hasNetwork()) {
                    connectivityFailCount += 1;
                    // The toast text depends on the state. One warns about targets while
                    // broadcasting, one warns about tracked targets when not broadcasting, and one
                    // warns about the broadcast alone.
                    if (connectivityFailCount == 10) {
                        if (broadcasting && BaseActivity.targets.size() > 0) {
                            showToastOnMain(Html.fromHtml(getResources().getString(R.string.no_internet_targets_broadcast)), true);
                        } else {
                            if (!broadcasting) {
                                boolean trackingTarget = false;
                                // Not broadcasting, so the toast is shown only if at least one
                                // target's first field is "1".
                                for (Map.Entry<String, String[]> entry : BaseActivity.targets.entrySet()) {
                                    if ((entry.getValue())[0].equals("1")) {
                                        trackingTarget = true;
                                        break;
                                    }
                                }
                                if (trackingTarget) {
                                    showToastOnMain(Html.fromHtml(getResources().getString(R.string.no_internet_for_targets)), true);
                                }
                            } else {
                                showToastOnMain(Html.fromHtml(getResources().getString(R.string.DMSreason_no_internet_for_broadcast)), true);
                            }
                        }
                        connectivityFailCount = 0;
                    }
                }
                tick();
                // The foreground cadence comes from a fixed integer resource, not from the user's
                // background interval.
                handler.postDelayed(this, getResources().getInteger(R.integer.in_app_brd_interval_default));
            } else { // in BACKGROUND
                if (broadcasting) {
                    // The user's background interval in milliseconds, with a resource default. It
                    // sets both the notification text and the delay to the next run.
                    int interval = prefs.getInt("BROADCAST_IN_BG_interval", getResources().getInteger(R.integer.bg_brd_interval_default));
                    if (intervalNotifyPending) {
                        // Integer division rounds down. For example, 90000 ms gives 90 s, shown as
                        // "1 MIN", and 7200000 ms gives "2 H".
                        int periodInSec = interval / 1000;
                        String intervalAnnounce;
                        if (periodInSec < 60) {
                            intervalAnnounce = periodInSec + " SEC";
                        } else if (periodInSec < 3600) {
                            intervalAnnounce = (periodInSec / 60) + " MIN";
                        } else {
                            intervalAnnounce = (periodInSec / 3600) + " H";
                        }
                        String notificationMessage = getResources().getString(R.string.notification_broadcast);
                        String intervalString = getResources().getString(R.string.notification_BGbroadcastInterval) + "  " + intervalAnnounce;
                        showNotification(notificationMessage, true, intervalString);
                        intervalNotifyPending = false;
                    }
                    tick();
                    handler.postDelayed(this, interval);
                } else {
                    // In the background with broadcasting off, nothing is left to do, so the
                    // service ends itself and the timer is not reposted.
                    stopForeground(true);
                    stopSelf();
                }
            }
        }

    };

    /**
     * Binder for in-process clients. It hands back the running instance so they can call
     * setCredentials, setBroadcasting and getPosition.
     */
    public class LocalBinder extends Binder {
        public OwnPositionService getService() {
            return OwnPositionService.this;
        }
    }

    /*
     * SERVICE CALLBACKS
     */

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // prefs, broadcastIntent and locationManager are static but assigned here. Any code that
        // reads them assumes onCreate has already run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        broadcastIntent = new Intent(getString(R.string.broadcast_action));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Both providers are asked for updates every 3 s with no minimum distance, and both
            // report to onLocationChanged. If permission is missing, a SecurityException is thrown
            // and only a toast results.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
        } catch (SecurityException e) {
            showToastOnMain(getResources().getString(R.string.securityException_location), true);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(10)
                .build();
        // Loading is asynchronous. A play call made before loading finishes produces no sound.
        soundId = soundPool.load(this, R.raw.interruption1, 1);
        TypedValue outValue = new TypedValue();
        // The volume ratio is stored as a float dimen resource, so it is read raw through
        // TypedValue.
        getResources().getValue(R.dimen.sound_interruptionVolumeRatio, outValue, true);
        soundVolume = outValue.getFloat();
        remediationTask = new RemediationTask();
        // Clears a flag that a remediation thread from a previous instance may have left set.
        // Without this, tick would never start remediation again.
        prefs.edit().putBoolean("REMEDIATION_ENGAGED", false).apply();
        prefs.edit().putInt("info_code_OPS", 0).apply();
        alarmActive = false;
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: location updates, the timer, the receiver, the notifications and
        // the sound pool are released before the superclass cleanup.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        handler.removeCallbacks(periodicTimer);
        if (notificationReceiver != null) {
            getApplicationContext().unregisterReceiver(notificationReceiver);
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        soundPool.release();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    /**
     * The synchronized run method holds this task's monitor, so wait(1000) acts as a one-second
     * pause. A notify on the same object would end the pause early.
     */
    private class RemediationTask implements Runnable {
        @Override
        public synchronized void run() {
            prefs.edit().putBoolean("REMEDIATION_ENGAGED", true).apply();
            // Two countdowns of 21 one-second steps. One counts while location is off, the other
            // while it is on but no fix arrives. The loop breaks as soon as either reaches 0.
            int locationDisabledCount = 21;
            int positionGone = 21;
            // The loop also ends early when no activity has refreshed the counter and broadcasting
            // is off, and in that case neither countdown is zero.
            while (BaseActivity.refreshCounter > 0 || broadcasting) {
                if (locationDisabledCount <= 0 || positionGone <= 0) {
                    break;
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (positionOk) {
                    alarmActive = false;
                    break;
                } else {
                    if (isLocationDisabled()) {
                        --locationDisabledCount;
                        // Keeps this countdown below the other one. For example, if positionGone
                        // is at 10 when location is switched off, the count goes on from 9 and
                        // does not jump back to 20.
                        locationDisabledCount = Math.min(positionGone - 1, locationDisabledCount);
                        broadcastIntent.putExtra("counter", locationDisabledCount);
                        broadcastIntent.putExtra("error_code", 601);
                        if (!alarmActive) {
                            broadcastIntent.putExtra("operation", 12);
                        } else {
                            broadcastIntent.putExtra("operation", 13);
                        }
                        sendBroadcast(broadcastIntent);
                    } else {
                        --positionGone;
                        // Clamped to 20 so the first decrement from 21 shows 20. Operation 12 is
                        // only sent below 16, that is after about 6 seconds without a fix. Before
                        // that, and with no alarm, the countdown goes out with no operation.
                        positionGone = Math.min(20, positionGone);
                        broadcastIntent.putExtra("counter", positionGone);
                        broadcastIntent.putExtra("error_code", 699);
                        if (!alarmActive && positionGone < 16) {
                            broadcastIntent.putExtra("operation", 12);
                        } else {
                            if (alarmActive) {
                                broadcastIntent.putExtra("operation", 13);
                            } else {
                                broadcastIntent.removeExtra("operation");
                            }
                        }
                        sendBroadcast(broadcastIntent);
                        // Location is on again, so the disabled countdown starts over from full.
                        // Only positionGone keeps its progress.
                        locationDisabledCount = 21;
                    }
                }
            }
            // The loop ended without a fix. A single alarm is sent: operation 50 with a sound when
            // broadcasting, or 49 otherwise.
            if (!positionOk) {
                if (BaseActivity.inForeground || broadcasting) {
                    if (!alarmActive) {
                        // If the loop ended for another reason, neither branch runs, and the
                        // broadcast carries the error_code left by the last countdown step.
                        if (locationDisabledCount == 0) {
                            broadcastIntent.putExtra("error_code", 601);
                            prefs.edit().putInt("info_code_OPS", 601).apply();
                        } else if (positionGone == 0) {
                            broadcastIntent.putExtra("error_code", 699);
                            prefs.edit().putInt("info_code_OPS", 699).apply();
                        }
                        if (broadcasting) {
                            soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1);
                            broadcastIntent.putExtra("operation", 50);
                        } else {
                            broadcastIntent.putExtra("operation", 49);
                        }
                        sendBroadcast(broadcastIntent);
                    }
                    // Only a countdown that really ran out marks the alarm active. This turns
                    // later countdown broadcasts into operation 13 and suppresses repeat alarms
                    // until a fix arrives.
                    if (locationDisabledCount == 0 || positionGone == 0) {
                        alarmActive = true;
                    }
                }
            }
            // A fix that arrives during the countdown triggers an immediate upload instead of
            // waiting for the next tick.
            if (positionOk && broadcasting) {
                startUpload();
            }
            // Cleared at the end so tick can start a new countdown.
            prefs.edit().putBoolean("REMEDIATION_ENGAGED", false).apply();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // A latitude or longitude of exactly 0 is treated as invalid, and such a fix is ignored.
        if (!((lat == 0 || lon == 0))) {
            float horizontalAccuracy = location.getAccuracy();
            if (horizontalAccuracy < 55) {
                // Rounded to six decimals before being stored as float. For example, 59.91234567
                // becomes 59.912346.
                position[0] = (float) (Math.round(lat * 1000000) / 1000000d);
                position[1] = (float) (Math.round(lon * 1000000) / 1000000d);
                position[2] = (float) location.getAltitude();
                // The found-position broadcast goes out only on the switch from lost to found, not
                // on every fix.
                if (!positionOk) {
                    broadcastIntent.putExtra("operation", 10);
                    broadcastIntent.putExtra("counter", 999);
                    broadcastIntent.putExtra("error_code", 1);
                    positionOk = true;
                    prefs.edit().putBoolean("OWNPOSITIONOK", true).apply();
                    prefs.edit().putInt("info_code_OPS", 1).apply();
                    sendBroadcast(broadcastIntent);
                }
                // Each accepted fix restores the full budget of 11 timer runs before tick treats
                // the position as lost.
                cycleCounter = 33;
                alarmActive = false;
                // Keeps the best accuracy seen so far, in whole metres, starting from 666. For
                // example, a fix at 12.7 m stores 12.
                if (horizontalAccuracy < prefs.getInt("OPS_ACCURACY", 666)) {
                    prefs.edit().putInt("OPS_ACCURACY", (int) horizontalAccuracy).apply();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // showNotification uses this static manager, so the notification must not be redrawn
        // before the first start command.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (broadcasting) {
            int interval = prefs.getInt("BROADCAST_IN_BG_interval", getResources().getInteger(R.integer.bg_brd_interval_default));
            int periodInSec = interval / 1000;
            String intervalAnnounce;
            if (periodInSec < 60) {
                intervalAnnounce = periodInSec + " SEC";
            } else if (periodInSec < 3600) {
                intervalAnnounce = (periodInSec / 60) + " MIN";
            } else {
                intervalAnnounce = (periodInSec / 3600) + " H";
            }
            String notificationMessageFirstLine = getResources().getString(R.string.notification_broadcast);
            String notificationMessageSecondLine = getResources().getString(R.string.notification_broadcastInterval) + " " + intervalAnnounce;
            notification = showNotification(notificationMessageFirstLine, true, notificationMessageSecondLine);
        } else {
            notification = showNotification(getResources().getString(R.string.notification_broadcast), false, "");
        }
        // From API 29 the foreground service types declared in the manifest are passed on.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                    getResources().getInteger(R.integer.notif_id),
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(getResources().getInteger(R.integer.notif_id), notification);
        }
        // Restores the last known fix state from preferences, since the static flag resets when
        // the class is reloaded in a new process.
        positionOk = prefs.getBoolean("OWNPOSITIONOK", false);
        cycleCounter = 33;
        // Removing any pending run first means repeated start commands restart the timer and do
        // not stack extra loops.
        handler.removeCallbacks(periodicTimer);
        handler.postDelayed(periodicTimer, 1000);
        // The return value is the Service default, so the system's restart behaviour is unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * NOTIFICATION MANAGER
     */

    public Notification showNotification(String notificationFirstLine, boolean isOn, String notificationSecondLine) {
        // Tapping the notification opens the dashboard in a fresh task and clears any existing
        // one.
        Intent intent = new Intent(getApplicationContext(), DASHBOARDActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        boolean darkModeOn;
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                darkModeOn = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                darkModeOn = false;
        }
        final String CHANNEL_ID = "Channel_Id";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.logo6_notif);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // The channel is created again on each redraw. If it already exists, its importance stays
        // as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence CHANNEL_NAME = "LockOnMe";
            int IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ID);
        }
        RemoteViews rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_view);
        rv.setTextViewText(R.id.tvline1a, notificationFirstLine);
        Resources r = getResources();
        // Text colours follow the night-mode setting, so the custom layout stays readable on dark
        // and light backgrounds.
        rv.setTextColor(R.id.tvline1a, darkModeOn ? r.getColor(R.color.dialogsText) : r.getColor(R.color.button_color_theme1));
        // In the ON form the second line and the stop button are shown. In the OFF form the line
        // is removed and the button is hidden but keeps its space.
        if (isOn) {
            rv.setTextViewText(R.id.tvline1b, "ON");
            rv.setTextColor(R.id.tvline1b, getResources().getColor(R.color.LOMblue));
            rv.setTextViewText(R.id.tvline2, notificationSecondLine);
            rv.setTextColor(R.id.tvline2, darkModeOn ? getResources().getColor(R.color.dialogsText) : getResources().getColor(R.color.button_color_theme1));
            rv.setViewVisibility(R.id.tvline2, View.VISIBLE);
            rv.setViewVisibility(R.id.ivStop, View.VISIBLE);
        } else {
            rv.setTextViewText(R.id.tvline1b, "OFF");
            rv.setTextColor(R.id.tvline1b, darkModeOn ? getResources().getColor(R.color.dialogsText) : getResources().getColor(R.color.button_color_theme1));
            rv.setViewVisibility(R.id.tvline2, View.GONE);
            rv.setViewVisibility(R.id.ivStop, View.INVISIBLE);
        }
        Notification notification;
        // From API 31 the custom view goes through the builder. Older versions set contentView on
        // the built notification directly.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setCustomContentView(rv);
            notification = builder.build();
        } else {
            notification = builder.build();
            notification.contentView = rv;
        }
        // The button intents are attached to the same RemoteViews object before notify posts it.
        // The same id replaces the earlier notification.
        bindNotificationButtons(rv, getApplicationContext());
        notificationManager.notify(getResources().getInteger(R.integer.notif_id), notification);
        return notification;
    }

    /**
     * Provider changes are not handled here. Location being off is detected by polling
     * isLocationDisabled in tick and in the remediation loop.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
