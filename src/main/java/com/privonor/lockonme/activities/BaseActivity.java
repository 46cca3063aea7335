/*
 * Shared base for the app's screens. It keeps app-wide static state: the sound pool, preferences,
 * compass values, and the targets and targetInfo maps. It also ties the activity lifecycle to a
 * bound position service, a sensor listener and a broadcast receiver. Accelerometer and
 * magnetometer samples pass through a low-pass filter into updateOrientation, which produces an
 * azimuth corrected for declination. A thread started in onCreate works out that declination once
 * the service reports a position. handleIntent turns VIEW intents into tracked targets or fixed
 * markers and then opens the map screen. updateTargetPositions turns own position, azimuth and
 * each entry's coordinates into distance, heading and screen offsets stored back into targetInfo.
 */
package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.server.CoordinateConverter;
import app.server.TargetServerClient;

import com.privonor.lockonme.R;
import com.privonor.lockonme.other.OwnPositionService;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Subclasses must supply handleBroadcast. The static fields are shared by every subclass instance,
 * so values set while one screen is showing are still there when the next screen starts.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Rebuilt in each onCreate, so a newly created screen replaces the previous pool. Sound ids
     * are loaded into it on every onResume.
     */
    public static SoundPool soundPool;
    /**
     * Ids returned by soundPool.load in onResume. The dialog button helpers pass them to play.
     */
    public static int clickSoundId, issueSoundId;
    /**
     * Ratios read from float dimension resources in onResume and passed as both the left and the
     * right volume to play.
     */
    public static float clickVolume, issueVolume;
    /**
     * Default shared preferences, reloaded in each onCreate. The "IN_APP" flag is written in
     * onPause and onResume.
     */
    public static SharedPreferences prefs;
    /**
     * inForeground is true between onResume and onPause. The calibration toast needs it, and it
     * also needs calibrationPending to be true.
     */
    public static boolean inForeground, calibrationPending;
    /**
     * Reset to 10 on every onResume and on every sensor event.
     */
    public static int refreshCounter;
    // Compass declination, magnetic field strength and display rotation
    protected static float declination;
    /**
     * Set once a rough declination has been worked out with an assumed altitude, so that rough
     * step runs at most once.
     */
    protected static boolean declinationKnown;
    /**
     * Length of the latest raw magnetometer vector. For example, values (30, 0, 40) give sqrt(900
     * + 1600) = 50.
     */
    protected static float magneticStrength;
    /**
     * A Surface.ROTATION_* constant read on each onResume. updateOrientation adds 0, 90, 180 or
     * 270 degrees based on it.
     */
    protected static int displayRotation;
    // Reusable status toast, instantiated during onCreate()
    public static Toast statusToast;
    // Sensor manager and associated static variables
    static SensorManager sensorManager;
    /**
     * Looked up in registerSensors. Either is null on a device without that sensor type.
     */
    static Sensor magnetometer, accelerometer;
    // Own position service and associated variables
    protected OwnPositionService positionService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * positionService is only read when this is true, or in the declination thread after it has
     * seen true.
     */
    boolean bound = false;
    // Compass raw and filtered data variables
    private static final float[] accelValues = new float[3], magnetValues = new float[3];
    /**
     * Filter state. Both arrays start at zero, so the azimuth settles gradually. With alpha 0.02
     * and a steady input x, after 50 samples the value is x·(1−0.98^50) ≈ 0.64x.
     */
    private static float[] accelSmoothed = new float[3], magnetSmoothed = new float[3];
    /**
     * Filled by SensorManager.getOrientation. Index 0 holds the azimuth in radians.
     */
    private static final float[] orientationAngles = new float[3];
    /**
     * A 16-entry array is accepted by getRotationMatrix as a 4x4 matrix, and getOrientation reads
     * it in that form.
     */
    private static final float[] rotationMatrix = new float[16];
    // Own model and associated variables
    public static float azimuth;
    /**
     * Keyed "userID/trackCode". Index 0 of the value is a status: handleIntent adds entries with
     * "1", and an entry with "2" is treated as the user's own track.
     */
    public static HashMap<String, String[]> targets = new HashMap<>();
    /**
     * Keyed by target key or marker label. The value is 17 strings. Index 0 and 1 hold latitude
     * and longitude. Index 2 to 5 hold distance, true heading, screen x and screen y, written by
     * updateTargetPositions. Index 6 is a timestamp, 7 the entry kind and 10 the visibility. A
     * null latitude means no coordinates yet.
     */
    public static HashMap<String, String[]> targetInfo = new HashMap<>();
    /**
     * Recomputed by each updateTargetPositions call, counting only entries whose index 10 is
     * "visible". They are reset to 100000000 and 0 first, so with no visible entry they keep those
     * values.
     */
    public static float nearestDistance, farthestDistance;
    /**
     * registerSensors only ever sets this to false, and it does so when there is no magnetometer.
     */
    public static boolean sensorsAvailable = true;

    /**
     * Captures the service object once bindService in onResume completes. Binding is asynchronous,
     * so bound is still false for a while after onResume.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service running in this process and returning its
            // LocalBinder.
            OwnPositionService.LocalBinder binder = (OwnPositionService.LocalBinder) service;
            positionService = binder.getService();
            bound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // positionService keeps its last reference. Only the bound flag tells callers not to
            // use it.
            bound = false;
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach handleBroadcast only
     * while the screen is in front.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra arrives as 0 for operation, error code and counter.
            int operation = intent.getIntExtra("operation", 0);
            int errorCode = intent.getIntExtra("error_code", 0);
            int counter = intent.getIntExtra("counter", 0);
            handleBroadcast(operation, counter, errorCode);
        }
    };

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs, soundPool and statusToast must exist before onResume and onPause use them.
        // onCreate always runs first, so that order holds.
        super.onCreate(savedInstanceState);

        // Load preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Sound pool-related initializations
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Allows up to 10 sounds to play at the same time.
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();

        // computeDeclination sleeps and polls, so it runs on its own thread to keep the UI thread
        // free.
        new Thread(this::computeDeclination).start();
        // Created empty. The sensor listener fills in the calibration text each time it shows this
        // toast.
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Deep links sent to an already running screen arrive here. onResume also passes
        // getIntent() to handleIntent.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
        // apply writes asynchronously, so the flag may reach storage after onPause returns.
        prefs.edit().putBoolean("IN_APP", false).apply();
        // Tells the target server client to stop working while no screen is in front. onResume
        // sets it back to true.
        TargetServerClient.running = false;
        // Must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(actionReceiver);
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        prefs.edit().putBoolean("IN_APP", true).apply();
        // Any resume counts as fresh activity, the same as a sensor event.
        refreshCounter = 10;

        // Bind to OwnPositionService
        Intent intent = new Intent(this, OwnPositionService.class);
        // BIND_AUTO_CREATE creates the service if needed. The bound flag flips only in the
        // callback, later.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The service is both started and bound, so it keeps running after onStop unbinds. From
        // Android 8 a started background service must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, OwnPositionService.class));
        } else {
            startService(new Intent(this, OwnPositionService.class));
        }

        // Sound pool-related initializations
        clickSoundId = soundPool.load(this, R.raw.button_click_crisp, 1);
        TypedValue clickVolumeRatio = new TypedValue();
        // The true argument resolves resource references before the float value is read.
        getResources().getValue(R.dimen.sound_click_aroundVolumeRatio, clickVolumeRatio, true);
        clickVolume = clickVolumeRatio.getFloat();
        issueSoundId = soundPool.load(this, R.raw.issue, 1);
        TypedValue issueVolumeRatio = new TypedValue();
        getResources().getValue(R.dimen.sound_issueVolumeRatio, issueVolumeRatio, true);
        issueVolume = issueVolumeRatio.getFloat();

        // Display rotation is captured only here, so the azimuth correction follows the rotation
        // at the last resume.
        displayRotation = this.getWindowManager().getDefaultDisplay().getRotation();

        // Initialize sensors and register broadcast receiver
        registerSensors();
        // From Android 13 the export flag is given explicitly. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, new IntentFilter(getString(R.string.broadcast_action)), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, new IntentFilter(getString(R.string.broadcast_action)));
        }

        // Mark the target server client as running and start its polling if needed
        TargetServerClient.running = true;
        // Skips startPolling when polling is already on, so each resume does not start a second
        // poll.
        if (!TargetServerClient.polling) {
            TargetServerClient.startPolling();
        }

        // Process any deep link carried by the current intent
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sensors and the target server are not deregistered here
    }

    @Override
    protected void onStop() {
        super.onStop(); // Sensors and target server stay registered
        // Hides any pending calibration toast once the screen is no longer visible.
        statusToast.cancel();
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // guards the call.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it. That button plays the click
     * sound.
     */
    public void showMessageDialog(Context context, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(msg).setCancelable(false).setNeutralButton(R.string.ok, (dialog, id) -> cancelDialog(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Shift back to dashboard
        startActivity(new Intent(this, DASHBOARDActivity.class));
        // finish removes this screen, so the dashboard's own back press does not return here.
        finish();
    }

    /**
     * Called on the main thread with the broadcast's operation, counter and error code. Any
     * missing value is 0.
     */
    protected abstract void handleBroadcast(int operation, int counter, int errorCode);

    /**
     * Both buffers are smoothed on every call, even when only one sensor reported. A burst from
     * one sensor therefore also moves the other smoothed vector toward its last raw sample.
     */
    public void updateOrientation() {
        // Smooth accelerometer and magnetometer inputs with a low pass filter, then compute the azimuth
        accelSmoothed = lowPassFilter(accelValues, accelSmoothed);
        magnetSmoothed = lowPassFilter(magnetValues, magnetSmoothed);
        // getRotationMatrix returns false when the gravity vector is too weak, such as in free
        // fall or while the smoothed values are still near zero. The azimuth then keeps its
        // previous value.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelSmoothed, magnetSmoothed)) {
            // The radians are converted to degrees and rounded to one decimal. For example, a raw
            // −1.5708 rad gives −90.0. With ROTATION_90 that becomes 0, and with a declination of
            // 3.2 the later formula gives (0 + 3.2 + 360) % 360 = 3.2. Adding 360 before the
            // modulo keeps negative sums positive.
            float ownOrientation = roundTo((float) (SensorManager.getOrientation(rotationMatrix, orientationAngles)[0] * 180f / Math.PI), 1);
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                    ownOrientation += 90;
                    break;
                case Surface.ROTATION_180:
                    ownOrientation += 180;
                    break;
                case Surface.ROTATION_270:
                    ownOrientation += 270;
                    break;
                default:
                    break;
            }
            // Correct the orientation for the magnetic declination
            azimuth = roundTo((ownOrientation + declination + 360) % 360, 1);
        }
    }

    /**
     * Runs on each onResume. Both sensors share one listener at UI rate. Only a missing
     * magnetometer marks sensors unavailable, and a missing accelerometer just leaves that sensor
     * unregistered.
     */
    public void registerSensors() {
        // Initialize sensors
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (magnetometer != null) {
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorsAvailable = false;
        }
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    protected void postToast(final CharSequence message) {
        // Posting to the main looper lets background threads call this and still show the toast on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> showToast(message));
    }

    protected void showDialogOnUi(Spanned message, Context context) {
        // runOnUiThread runs the dialog code at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(() -> showInfoDialog(context, message));
    }

    protected int toPx(int dpSize) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dpSize * this.getResources().getDisplayMetrics().density + 0.5);
    }

    private void showToast(CharSequence toastText) {
        View layout = getLayoutInflater().inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(toastText);
        Toast toast = new Toast(getApplicationContext());
        // Centred vertically, shifted 70 pixels on the vertical axis, and shown for the long
        // duration.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 70);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        // The toast is dropped when the activity is finishing or destroyed, so no toast outlives a
        // closing screen.
        if (!this.isFinishing() && !isDestroyed()) {
            runOnUiThread(toast::show);
        }
    }

    /**
     * cancel also fires any cancel listener. No cancel listener is set on dialogs built here.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.cancel();
    }

    private static void dismissInfoDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    private void showInfoDialog(Context context, Spanned message) {
        // The dialog is built before the activity check, but is shown only when the check passes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(false).setNeutralButton(R.string.ok, (dialog, id) -> dismissInfoDialog(dialog, id));
        AlertDialog dialog = builder.create();
        // Only an Activity context that is neither finishing nor destroyed shows the dialog. Any
        // other context falls through to the toast after the if block.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                // The issue sound marks that a warning dialog appeared.
                soundPool.play(issueSoundId, issueVolume, issueVolume, 1, 0, 1f);
                return;
            }
        }
        // No usable activity: fall back to a toast
        postToast(message);
    }

    /**
     * Exponential smoothing that updates output in place and returns it. For example, output 10
     * and input 20 give 10 + 0.02·10 = 10.2. A null output returns the input array itself, so the
     * caller then shares the raw buffer.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        final float alpha = (float) 0.02; // Smoothing factor
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    protected void shareBySms(String smsBody) {
        // An "smsto:" URI with no recipient opens the messaging app with only the body filled in.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", smsBody);
        // resolveActivity guards against ActivityNotFoundException when no app handles SMS.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    protected boolean isNetworkDown(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no default network at all. A connected network with no
        // internet access still counts as up.
        return cm.getActiveNetworkInfo() == null;
    }

    /**
     * Returns true when the URL constructor or toURI throws, or when the text fails the
     * Patterns.WEB_URL regex. Both checks must pass for the URL to count as valid.
     */
    public boolean isUrlInvalid(String url) {
        boolean matches;
        try {
            new URL(url).toURI();
            matches = Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
            return true;
        }
        return !matches;
    }

    /**
     * Scales, rounds half up and scales back. For example, 12.345 with 1 decimal gives 123.45 →
     * 123 → 12.3, and 359.96 gives 3599.6 → 3600 → 360.0.
     */
    public static float roundTo(double value, int nbDecimals) {
        double factor = Math.pow(10, nbDecimals);
        double tmp = value * factor;
        double tmp2 = Math.round(tmp);
        return (float) (tmp2 / factor);
    }

    /**
     * Runs on the thread started in onCreate. It sleeps 2 s, then polls every 2 s until the
     * service is bound. Next it polls the position every 4 s until the altitude is non-zero,
     * setting a rough declination along the way. It keeps polling for as long as the altitude
     * reads exactly 0.
     */
    private void computeDeclination() {
        // Wait until the position service is bound
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        while (!bound) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // getPosition returns latitude, longitude and altitude at index 0, 1 and 2.
        float[] phoneLatLonAlt = positionService.getPosition();
        // An altitude of exactly 0 is taken to mean no full fix yet. A latitude and longitude of
        // (0, 0) likewise mean no position.
        while (phoneLatLonAlt[2] == 0) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Until a fix with altitude is available, use an approximate altitude
            if (!declinationKnown && (phoneLatLonAlt[0] != 0 || phoneLatLonAlt[1] != 0)) {
                // GeomagneticField takes degrees and an altitude in metres. The 40 m value stands
                // in until a real altitude is known.
                GeomagneticField gmf = new GeomagneticField(phoneLatLonAlt[0], phoneLatLonAlt[1], 40, System.currentTimeMillis());
                declination = roundTo(gmf.getDeclination(), 1);
                declinationKnown = true;
            }
            phoneLatLonAlt = positionService.getPosition();
        }
        GeomagneticField gmf = new GeomagneticField(phoneLatLonAlt[0], phoneLatLonAlt[1], phoneLatLonAlt[2], System.currentTimeMillis());
        // The final value uses the real altitude and, unlike the rough value, is not rounded.
        declination = gmf.getDeclination();
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any sensor event resets the counter, whatever its type.
            refreshCounter = 10;

            // Ask the user to calibrate the compass when readings are unreliable
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && inForeground && calibrationPending && magnetometer != null && accelerometer != null && sensorsAvailable) {
                statusToast.setGravity(Gravity.BOTTOM, 0, 0);
                statusToast.setText(Html.fromHtml(getResources().getString(R.string.calibration)));
                statusToast.show();
            }

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Values are copied because the framework may reuse the event's array. Only
                    // the first three axes are kept.
                    System.arraycopy(event.values, 0, accelValues, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, magnetValues, 0, 3);
                    magneticStrength = (float) Math.sqrt(magnetValues[0] * magnetValues[0] + magnetValues[1] * magnetValues[1] + magnetValues[2] * magnetValues[2]);
                    break;
                default:
                    // Other sensor types return before updateOrientation, so they never change the
                    // azimuth.
                    return;
            }
            // Update compass azimuth
            updateOrientation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Ignore this event
        }
    };

    protected void handleIntent(Intent intent) {
        // Only ACTION_VIEW intents that carry a data URI or extras go on. Once any query parameter
        // exists, every section below reads the query and ignores the extras.
        if (!Objects.equals(intent.getAction(), Intent.ACTION_VIEW) || (intent.getData() == null && intent.getExtras() == null)) {
            return;
        }
        Uri data = intent.getData();
        Set<String> queryNames = data == null ? Collections.<String>emptySet() : data.getQueryParameterNames();
        boolean queryKeyExist = !queryNames.isEmpty();
        boolean extrasKeyExist = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            extrasKeyExist = true;
        }
        // Neither query parameters nor extras exist here. The earlier guard then ensures data is
        // non-null, so the URI text can be compared.
        if (!queryKeyExist && !extrasKeyExist) {
            // A plain link to the public targets page opens the external targets list
            if (!data.toString().equals(getResources().getString(R.string.PublicTargetsURL))) {
                return;
            }
            Intent intent2Targets = new Intent(this, ExternalTargetsActivity.class);
            // The extra is set to 1 on the intent that opens the external targets list.
            intent2Targets.putExtra("com.privonor.lockonme.org", 1);
            startActivity(intent2Targets);
            finish();
            return;
        }
        boolean serverUpdated = false;
        boolean selfFix = false;
        // Find own tracking target, if any, so that it is not added again
        String selfUserID = "";
        String selfTrackCode = "";
        // Finds the entry with status "2" and splits its key at the first '/'. For example,
        // "u1/abc" gives user "u1" and code "abc". Without such an entry both stay empty.
        Iterator targetsIterator = targets.entrySet().iterator();
        while (targetsIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) targetsIterator.next();
            String tmpStatus[] = (String[]) pair.getValue();
            if (tmpStatus[0].equals("2")) {
                String combo = (String) pair.getKey();
                int delimIndex = combo.indexOf('/');
                selfUserID = combo.substring(0, delimIndex);
                selfTrackCode = combo.substring(delimIndex + 1);
                break;
            }
        }
        // Pairs tid and tc values by position. The whole section is skipped when the two lists
        // differ in length.
        if ((queryKeyExist && queryNames.contains("tid") && queryNames.contains("tc")) || (extrasKeyExist && extras.containsKey("tid") && extras.containsKey("tc"))) {
            List<String> userIDs;
            List<String> trackCodes;
            if (!queryKeyExist) {
                String multiTargetUserIDs = extras.getString("tid");
                // Extras use comma-separated lists. For example, tid "a,b" with tc "c,d" gives the
                // targets a/c and b/d.
                userIDs = Arrays.asList(Objects.requireNonNull(multiTargetUserIDs).split(","));
                String multiTargetTrackCodes = extras.getString("tc");
                trackCodes = Arrays.asList(Objects.requireNonNull(multiTargetTrackCodes).split(","));
            } else {
                // The query uses repeated parameters, as in ?tid=a&tid=b&tc=c&tc=d.
                userIDs = data.getQueryParameters("tid");
                trackCodes = data.getQueryParameters("tc");
            }
            if (userIDs.size() == trackCodes.size()) {
                for (int index = 0; index < userIDs.size(); index++) {
                    String userID = userIDs.get(index);
                    String trackCode = trackCodes.get(index);
                    if (userID.length() < 1 || trackCode.length() < 1) {
                        continue;
                    }
                    // The user's own track is matched without regard to case and is never added.
                    if (selfUserID.equalsIgnoreCase(userID) && selfTrackCode.equalsIgnoreCase(trackCode)) {
                        continue;
                    }
                    boolean targetAlreadyExists = false;
                    // Keys are compared without regard to case, so "U1/ABC" matches an existing
                    // "u1/abc". A new key keeps the caller's case.
                    targetsIterator = targets.entrySet().iterator();
                    while (targetsIterator.hasNext()) {
                        Map.Entry pair = (Map.Entry) targetsIterator.next();
                        if (((String) pair.getKey()).equalsIgnoreCase(userID + '/' + trackCode)) {
                            targetAlreadyExists = true;
                            break;
                        }
                    }
                    if (!targetAlreadyExists) {
                        // A new target starts with status "1".
                        String[] targetStatusInfo = {"1", "", ""};
                        targets.put(userID + '/' + trackCode, targetStatusInfo);
                        // Latitude and longitude are null, so updateTargetPositions skips this
                        // entry until coordinates are filled in.
                        String[] infoFields = {null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};
                        targetInfo.put(userID + '/' + trackCode, infoFields);
                        // escapeHtml stops markup in the IDs from being interpreted by
                        // Html.fromHtml.
                        postToast(Html.fromHtml(getResources().getString(R.string.target_track_start) + " <b>" + Html.escapeHtml(userID) + "</b> / <b>" + Html.escapeHtml(trackCode) + "</b>"));
                        // Set only when a target was actually added. An existing target alone does
                        // not open the map.
                        serverUpdated = true;
                    }
                }
            }
        }
        if ((queryKeyExist && queryNames.contains("track")) || (extrasKeyExist && extras.containsKey("track"))) {
            List<String> tracks = null;
            if (!queryKeyExist) {
                String multiTargetTracks = extras.getString("track");
                tracks = Arrays.asList(Objects.requireNonNull(multiTargetTracks).split(","));
            } else {
                // For example, ?track=a/b&track=c/d gives the list text "[a/b, c/d]", which splits
                // on commas into "[a/b" and " c/d]".
                List<String> allTracks = data.getQueryParameters("track");
                // The list's text form is split; brackets and spaces are stripped from each item below
                for (int i = 0; i < allTracks.size(); i++) {
                    tracks = Arrays.asList(allTracks.toString().split(","));
                }
            }
            for (int index = 0; index < Objects.requireNonNull(tracks).size(); index++) {
                String track = tracks.get(index).replace("(", "").replace(")","").replace("[","").replace("]","").trim();
                // The split is at the first '/', so "u/c/x" gives user "u" and code "c/x".
                int delimIndex = track.indexOf('/');
                // An entry without "user/code" form names no target
                if (delimIndex < 0) {
                    continue;
                }
                String userID = track.substring(0, delimIndex);
                String trackCode = track.substring(delimIndex + 1);
                if (userID.length() < 1 || trackCode.length() < 1) {
                    continue;
                }
                if (selfUserID.equalsIgnoreCase(userID) && selfTrackCode.equalsIgnoreCase(trackCode)) {
                    continue;
                }
                boolean targetAlreadyExists = false;
                targetsIterator = targets.entrySet().iterator();
                while (targetsIterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) targetsIterator.next();
                    // Compares the cleaned entry text, which equals the key that would be built
                    // from user and code.
                    if (((String) pair.getKey()).equalsIgnoreCase(track)) {
                        targetAlreadyExists = true;
                        break;
                    }
                }
                if (!targetAlreadyExists) {
                    String[] targetStatusInfo = {"1", "", ""};
                    targets.put(userID + '/' + trackCode, targetStatusInfo);
                    String[] infoFields = {null, null, "", "", "", "", "", "moving", "", "", "visible", "0", "", "", "", "", "0"};
                    targetInfo.put(userID + '/' + trackCode, infoFields);
                    postToast(Html.fromHtml(getResources().getString(R.string.target_track_start) + " <b>" + Html.escapeHtml(userID) + "</b> / <b>" + Html.escapeHtml(trackCode) + "</b>"));
                }
                // Unlike the tid/tc section, this is set for every well-formed entry that is not
                // the user's own, even one already tracked.
                serverUpdated = true;
            }
        }
        // A single user-fixed position, read from ulat/ulon in the query or in the extras.
        if ((queryKeyExist && queryNames.contains("ulat") && queryNames.contains("ulon")) || (extrasKeyExist && extras.containsKey("ulat") && extras.containsKey("ulon"))) {
            String lat, lon;
            if (!queryKeyExist) {
                lat = extras.getString("ulat");
                lon = extras.getString("ulon");
            } else {
                lat = data.getQueryParameter("ulat");
                lon = data.getQueryParameter("ulon");
            }
            try {
                Location markerLocation = new Location("");
                // parseFloat throws NumberFormatException, a subclass of IllegalArgumentException,
                // for text that is not a number, so such input reaches the error dialog.
                markerLocation.setLatitude(Float.parseFloat(lat));
                markerLocation.setLongitude(Float.parseFloat(lon));
                CoordinateConverter.convertLatLon(Float.parseFloat(lat), Float.parseFloat(lon));
                // The label carries the time to the second. An existing entry with the same label
                // is overwritten.
                String markerLabel = "Lat,lon-" + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                // Kind "USERFIXPOS" sits at index 7 and the creation timestamp at index 6.
                String[] infoFields = {lat, lon, "", "", "", "", new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis()), "USERFIXPOS", "", "", "visible", "0", "0", "","", "", "0"};
                targetInfo.put(markerLabel, infoFields);
                selfFix = true;
                postToast(getResources().getString(R.string.processed_user_fixed_position));
            } catch (IllegalArgumentException e) {
                // The error dialog can be cancelled. Its OK button plays the click and dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_DARK);
                builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                        .setNeutralButton(R.string.ok, (dialog, id) -> dismissUlatError(dialog, id));
                builder.create();
                builder.show();
            }
        }
        // Each entry has the form "lat/lon". Extras are comma-separated, and repeated query values
        // are joined and split as in the track section.
        if ((queryKeyExist && queryNames.contains("fup")) || (extrasKeyExist && extras.containsKey("fup"))) {
            List<String> latLons = null;
            if (!queryKeyExist) {
                String multiFixedPositions = extras.getString("fup");
                latLons = Arrays.asList(Objects.requireNonNull(multiFixedPositions).split(","));
            } else {
                List<String> allLatLons = data.getQueryParameters("fup");
                for (int i = 0; i < allLatLons.size(); i++) {
                    latLons = Arrays.asList(allLatLons.toString().split(","));
                }
            }
            for (int index = 0; index < Objects.requireNonNull(latLons).size(); index++) {
                String latLon = latLons.get(index).replace("(", "").replace(")","").replace("[","").replace("]","").trim();
                try {
                    // An entry without '/' gives −1, so substring(0, −1) throws
                    // StringIndexOutOfBoundsException, which the catch handles.
                    int delimIndex = latLon.indexOf('/');
                    String lat = latLon.substring(0, delimIndex);
                    String lon = latLon.substring(delimIndex + 1);
                    Location markerLocation = new Location("");
                    markerLocation.setLatitude(Float.parseFloat(lat));
                    markerLocation.setLongitude(Float.parseFloat(lon));
                    CoordinateConverter.convertLatLon(Float.parseFloat(lat), Float.parseFloat(lon));
                    String markerLabel = "Lat,lon-" + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                    final String timeName = markerLabel;
                    // Make the label unique with a numeric suffix
                    int count = 1;
                    // Adds a numeric suffix until the label is free. For example, if
                    // "Lat,lon-12:00:05" exists the label becomes "Lat,lon-12:00:05#2", then "#3".
                    while (targetInfo.get(markerLabel) != null) {
                        count++;
                        markerLabel = timeName + '#' + count;
                    }
                    String[] infoFields = {lat, lon, "", "", "", "", new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis()), "USERFIXPOS", "", "", "visible", "0", "0", "","", "", "0"};
                    targetInfo.put(markerLabel, infoFields);
                    selfFix = true;
                    postToast(getResources().getString(R.string.processed_user_fixed_position));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_DARK);
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                            .setNeutralButton(R.string.ok, (dialog, id) -> dismissFupError(dialog, id));
                    builder.create();
                    builder.show();
                }
            }
        }
        // Read only from extras. The three comma lists are paired by position and skipped when
        // their lengths differ.
        if (extrasKeyExist && extras.containsKey("mname") && extras.containsKey("mlat") && extras.containsKey("mlon")) {
            String multiFixedMarkersNames = extras.getString("mname");
            List<String> markerNames = Arrays.asList(Objects.requireNonNull(multiFixedMarkersNames).split(","));
            String multiFixedMarkersLatitudes = extras.getString("mlat");
            List<String> latitudes = Arrays.asList(Objects.requireNonNull(multiFixedMarkersLatitudes).split(","));
            String multiFixedMarkersLongitudes = extras.getString("mlon");
            List<String> longitudes = Arrays.asList(Objects.requireNonNull(multiFixedMarkersLongitudes).split(","));
            if (markerNames.size() == latitudes.size() && latitudes.size() == longitudes.size()) {
                for (int i = 0; i < markerNames.size(); i++) {
                    String markerName = markerNames.get(i);
                    String lat = latitudes.get(i);
                    String lon = longitudes.get(i);
                    try {
                        Location markerLocation = new Location("");
                        markerLocation.setLatitude(Float.parseFloat(lat));
                        markerLocation.setLongitude(Float.parseFloat(lon));
                        CoordinateConverter.convertLatLon(Float.parseFloat(lat), Float.parseFloat(lon));
                        String[] infoFields = {lat, lon, "", "", "", "", new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis()), "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"};
                        // The marker name is the key as given, so a repeated name overwrites the
                        // earlier entry.
                        targetInfo.put(markerName, infoFields);
                        selfFix = true;
                        postToast(getResources().getString(R.string.processed_webapp_fixed_marker));
                    } catch (IllegalArgumentException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_DARK);
                        builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                                .setNeutralButton(R.string.ok, (dialog, id) -> dismissMnameError(dialog, id));
                        builder.create();
                        builder.show();
                    }
                }
            }
        }
        // Each entry has the form "lat/lon" or "lat/lon/name", separated in the same way as fup.
        if ((queryKeyExist && queryNames.contains("fp")) || (extrasKeyExist && extras.containsKey("fp"))) {
            List<String> latLons = null;
            if (!queryKeyExist) {
                String multiFixedPositions = extras.getString("fp");
                latLons = Arrays.asList(Objects.requireNonNull(multiFixedPositions).split(","));
            } else {
                List<String> allLatLons = data.getQueryParameters("fp");
                for (int i = 0; i < allLatLons.size(); i++) {
                    latLons = Arrays.asList(allLatLons.toString().split(","));
                }
            }
            for (int index = 0; index < Objects.requireNonNull(latLons).size(); index++) {
                String latLon = latLons.get(index).replace("(", "").replace(")","").replace("[","").replace("]","").trim();
                String lat;
                String lon;
                String markerLabel = new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                int delimIndex;
                final String timeName;
                // Either "lat/lon" or "lat/lon/name"
                switch(latLon.split("/").length) {
                    case 2:
                        delimIndex = latLon.indexOf('/');
                        lat = latLon.substring(0, delimIndex);
                        lon = latLon.substring(delimIndex + 1);
                        markerLabel = "Lat,lon-" + markerLabel;
                        timeName = markerLabel;
                        break;
                    case 3:
                        delimIndex = latLon.indexOf('/');
                        lat = latLon.substring(0, delimIndex);
                        int lastDelimIndex = latLon.lastIndexOf('/');
                        lon = latLon.substring(delimIndex + 1, lastDelimIndex);
                        // The name is the text after the last '/'. The time label is used only in
                        // the two-part form.
                        markerLabel = latLon.substring(lastDelimIndex + 1);
                        timeName = markerLabel;
                        int count = 1;
                        while (targetInfo.get(markerLabel) != null) {
                            count++;
                            markerLabel = timeName + '#' + count;
                        }
                        break;
                    default:
                        lat = "";
                        lon = "";
                        markerLabel = "";
                        timeName = "";
                }
                // In the three-part form the label is already free, so this loop changes only
                // two-part labels.
                int count = 1;
                while (targetInfo.get(markerLabel) != null) {
                    count++;
                    markerLabel = timeName + '#' + count;
                }
                try {
                    Location markerLocation = new Location("");
                    markerLocation.setLatitude(Float.parseFloat(lat));
                    markerLocation.setLongitude(Float.parseFloat(lon));
                    CoordinateConverter.convertLatLon(Float.parseFloat(lat), Float.parseFloat(lon));
                    String[] infoFields = {lat, lon, "", "", "", "", new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(System.currentTimeMillis()), "LATLONtarget", "", "", "visible", "0", "0", "", "", "", "0"};
                    targetInfo.put(markerLabel, infoFields);
                    selfFix = true;
                    postToast(getResources().getString(R.string.processed_webapp_fixed_marker));
                } catch (IllegalArgumentException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_HOLO_DARK);
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.LATLON_conversion_error).setCancelable(true)
                            .setNeutralButton(R.string.ok, (dialog, id) -> dismissFpError(dialog, id));
                    builder.create();
                    builder.show();
                }
            }
        }
        // The map opens only when a target was added or a marker or position was stored.
        if (!serverUpdated && !selfFix) {
            return;
        }
        Intent intent2Map = new Intent(this, GmapActivity.class);
        // finish drops this screen so the map replaces it.
        startActivity(intent2Map);
        finish();
    }

    /**
     * This and the three helpers below are identical: each plays the click sound and dismisses its
     * error dialog.
     */
    private static void dismissFpError(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    private static void dismissMnameError(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    private static void dismissFupError(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    private static void dismissUlatError(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    // Method to compute (relative) label icon coordinates and update (absolute) screen targetInfo values
    protected void updateTargetPositions(float scaleWorldToApp, float avgWorldScale, int labelHorizPivotPx, int labelVertPivotPx,
                                         int widthPx, int heightPx) {
        // Reset before the early returns, so callers still see the 100000000 and 0 sentinels when
        // no position is available.
        nearestDistance = 100000000;
        farthestDistance = 0;
        // Returns when the service is not bound, and when the position is still (0, 0).
        if (!bound) {
            return;
        }
        float[] ownPositionArray = positionService.getPosition();
        if (ownPositionArray[0] == 0 && ownPositionArray[1] == 0) {
            return;
        }
        Location ownLocation = new Location("here");
        ownLocation.setLatitude(ownPositionArray[0]);
        ownLocation.setLongitude(ownPositionArray[1]);
        Iterator targetsIterator = targetInfo.entrySet().iterator();
        while (targetsIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) targetsIterator.next();
            try {
                // Tracked targets with no coordinates yet are skipped.
                if (((String[]) pair.getValue())[0] == null) {
                    continue;
                }
                Location targetLocation = new Location("Target");
                targetLocation.setLatitude(Float.parseFloat(((String[]) pair.getValue())[0]));
                targetLocation.setLongitude(Float.parseFloat(((String[]) pair.getValue())[1]));
                // bearingTo gives −180 to 180 degrees. Adding 360 and taking the modulo maps that
                // to 0 to 360, so −90 becomes 270.
                float trueHeading = (360 + ownLocation.bearingTo(targetLocation)) % 360;
                // The distance is in metres. Only visible entries take part in the nearest and
                // farthest range.
                float labelDistance = ownLocation.distanceTo(targetLocation);
                if (((String[]) pair.getValue())[10].equals("visible")) {
                    if (nearestDistance > labelDistance) {
                        nearestDistance = labelDistance;
                    }
                    if (farthestDistance < labelDistance) {
                        farthestDistance = labelDistance;
                    }
                }
                // For example, 1000 m with scaleWorldToApp 0.5 and avgWorldScale 2 gives 250.
                float scaledRawDistance = (labelDistance * scaleWorldToApp) / avgWorldScale;
                // Target icon label coordinates relative to the screen centre
                float relativeX, relativeY;
                // Heading relative to the current compass azimuth
                float relativeHeading = (trueHeading - azimuth + 360) % 360;
                // The branch depends on trueHeading, yet every branch works out to x =
                // d·sin(relativeHeading) and y = d·cos(relativeHeading). For example, a
                // relativeHeading of 90 puts the label at x = d, y = 0. The stored screen values
                // are x + labelHorizPivotPx − width/2 and labelVertPivotPx − y − height/2.
                if (trueHeading <= 90) {
                    relativeX = (float) (scaledRawDistance * Math.cos((float) Math.toRadians(90 - relativeHeading)));
                    relativeY = (float) (scaledRawDistance * Math.sin((float) Math.toRadians(90 - relativeHeading)));
                } else if (trueHeading <= 180) {
                    relativeX = (float) (scaledRawDistance * Math.cos((float) Math.toRadians(relativeHeading - 90)));
                    relativeY = (float) (scaledRawDistance * Math.sin((float) Math.toRadians(relativeHeading - 90)) * -1);
                } else if (trueHeading <= 270) {
                    relativeX = (float) (scaledRawDistance * Math.cos((float) Math.toRadians(270 - relativeHeading)) * -1);
                    relativeY = (float) (scaledRawDistance * Math.sin((float) Math.toRadians(270 - relativeHeading)) * -1);
                } else {
                    relativeX = (float) (scaledRawDistance * Math.cos((float) Math.toRadians(relativeHeading - 270)) * -1);
                    relativeY = (float) (scaledRawDistance * Math.sin((float) Math.toRadians(relativeHeading - 270)));
                }
                // Update target info with distance, true heading and screen position coordinates
                pair.setValue(new String[]{((String[]) pair.getValue())[0], ((String[]) pair.getValue())[1], Float.toString(labelDistance),
                        Float.toString(trueHeading), Float.toString(relativeX + labelHorizPivotPx - widthPx / (float) 2),
                        Float.toString(-1 * (relativeY + -1 * labelVertPivotPx) - heightPx / (float) 2),
                        ((String[]) pair.getValue())[6], ((String[]) pair.getValue())[7], ((String[]) pair.getValue())[8],
                        ((String[]) pair.getValue())[9], ((String[]) pair.getValue())[10], ((String[]) pair.getValue())[11],
                        ((String[]) pair.getValue())[12], ((String[]) pair.getValue())[13], ((String[]) pair.getValue())[14],
                        ((String[]) pair.getValue())[15], ((String[]) pair.getValue())[16]});

            } catch (NumberFormatException e) {
                // An entry whose coordinates fail to parse keeps its old values, and the loop
                // moves on to the next entry.
                continue;
            }
        }
    }

}
