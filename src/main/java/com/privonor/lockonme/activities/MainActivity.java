package com.privonor.lockonme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.privonor.lockonme.R;

import androidx.core.content.ContextCompat;

/**
 * Entry screen: plays a timed splash, shows a first-run welcome dialog, then checks fine-location
 * permission and the device location switch before handing over to DASHBOARDActivity.
 */
public class MainActivity extends Activity {

    protected SoundPool soundPool;
    protected int elecSoundId;
    protected int clickSoundId;
    protected int issueSoundId;
    protected int magicSoundId;
    private static SharedPreferences prefs;
    private static float clickVolume, questionVolume;
    /**
     * Static and set by the first load-complete callback from any sample. It outlives this
     * activity, so the null check on soundPool is still needed before playing.
     */
    private static boolean soundLoaded = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native sound resources. The null assignment lets the splash thread and dialog
        // callbacks skip playback once the activity is gone.
        soundPool.release();
        soundPool = null;
    }

    /**
     * From API 28 the LocationManager flag is used. Older devices read the secure LOCATION_MODE
     * setting, where a missing value defaults to 0 (LOCATION_MODE_OFF) and counts as disabled.
     */
    private static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * With location on, goes straight to the dashboard and finishes. Otherwise it plays the issue
     * sound and asks, in a non-cancelable dialog, whether to open location settings.
     */
    void checkLocationEnabled() {
        if (!isLocationEnabled(this)) {
            // Priority 4 puts this above the clicks (priority 1) when all 10 streams are busy.
            // Loop 0 plays once and rate 1 is normal speed.
            soundPool.play(issueSoundId, questionVolume, questionVolume, 4, 0, 1);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button carries the "yes" label and opens settings. The positive
                    // button carries "no" and goes to the dashboard anyway.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MainActivity.this.goToDashboard(dialog, which);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        MainActivity.this.openLocationSettings(dialog, which);
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(R.string.gps_network_not_enabled)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getResources().getString(R.string.open_location_settings))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.yes), dialogClickListener)
                    .setPositiveButton(getString(R.string.no), dialogClickListener);
            AlertDialog alert = builder.create();
            // Showing a dialog on a finishing activity's window can throw, so the dialog is
            // skipped in that case.
            if (!this.isFinishing())
                alert.show();
        } else {
            startActivity(new Intent(MainActivity.this, DASHBOARDActivity.class));
            this.finish();
        }
    }

    /**
     * Request code 62 must match the check in onRequestPermissionsResult. With permission already
     * granted, no request is made and the flow goes straight on.
     */
    public void checkPermissionAndProceed() {
        int hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 62);
        } else {
            checkLocationEnabled();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 62) {
            // grantResults is empty when the request is interrupted, which is handled the same as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                // On denial the only button closes the app, and the dialog cannot be cancelled, so
                // the app does not go on without the permission.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.closeApp(dialog, which);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.dialog_insufficient_permission_title))
                        .setMessage(getResources().getString(R.string.dialog_required_permission))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener);
                AlertDialog alert = builder.create();
                if (!this.isFinishing())
                    alert.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posts the notification on every launch. Tapping it starts the dashboard in a cleared
        // task.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationText = getResources().getString(R.string.notification_text);
        Intent intent = new Intent(this, DASHBOARDActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        Notification notif;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Channel_Id")
                .setContentIntent(pendingIntent)
                .setContentTitle(notificationText)
                .setContentText("May the Force be with you. . .")
                .setSmallIcon(R.drawable.logo6_notif)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // From API 26 a notification must belong to a channel. The same "Channel_Id" string is
        // used for the builder and for the channel created here.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("Channel_Id",
                    "LockOnMe", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("Channel_Id");
        }
        notif = notificationBuilder.build();
        notificationManager.notify(getResources().getInteger(R.integer.notif_id), notif);

        setContentView(R.layout.activity_main);

        final ViewSwitcher vsw = findViewById(R.id.switcherID2);

        TypedValue tv = new TypedValue();
        Resources res = getResources();
        // Volumes come from float dimen resources, so they can be tuned without code changes. The
        // TypedValue is reused for both reads.
        res.getValue(R.dimen.sound_click_aroundVolumeRatio, tv, true);
        clickVolume = tv.getFloat();
        res.getValue(R.dimen.sound_questionVolumeRatio, tv, true);
        questionVolume = tv.getFloat();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(10)
                .build();

        soundPool.setOnLoadCompleteListener(
                (soundPool, sampleId, status) -> soundLoaded = true);

        elecSoundId = soundPool.load(this, R.raw.elec2, 1);
        magicSoundId = soundPool.load(this, R.raw.magic_interface_3_90328980, 1);
        clickSoundId = soundPool.load(this, R.raw.button_click_crisp, 1);
        issueSoundId = soundPool.load(this, R.raw.issue, 1);

        // These keys are reset on every launch, so state from an earlier session does not carry
        // over into this one.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("OWNPOSITIONOK", false).apply();
        prefs.edit().putBoolean("CTRL_broadcast_pos_serv", false).apply();
        prefs.edit().putBoolean("IN_APP", true).apply();
        prefs.edit().putInt("info_code_OPS", 0).apply();
        prefs.edit().putBoolean("REMEDIATION_ENGAGED", false).apply();
        prefs.edit().putInt("OPS_ACCURACY", 666).apply();

        final Activity act = this;

        // Runs on a worker thread so the sleeps don't block the UI. Each view change is posted
        // back with runOnUiThread. Timeline: sound at 650 ms, switches at 780, 1080, 1680 and 2170
        // ms, dialog at 3070 ms.
        Runnable startSplashAnimation = () -> {
            try {
                Thread.sleep(650);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Read once: onDestroy may clear the field meanwhile on the UI thread
            SoundPool splashPool = soundPool;
            if (soundLoaded && splashPool != null)
                splashPool.play(elecSoundId, 1, 1, 1, 0, 1);
            try {
                Thread.sleep(130);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A ViewSwitcher holds two children and showNext wraps around. After four calls the
            // first child is showing again.
            act.runOnUiThread(() -> vsw.showNext());

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            act.runOnUiThread(vsw::showNext);

            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            act.runOnUiThread(() -> vsw.showNext());

            try {
                Thread.sleep(490);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            act.runOnUiThread(() -> vsw.showNext());

            try {
                Thread.sleep(900);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            act.runOnUiThread(() -> showWelcomeDialog());
        };
        new Thread(startSplashAnimation).start();
    }

    private void showWelcomeDialog() {
        // The splash thread gets here even when the user has already left the splash
        if (this.isFinishing() || this.isDestroyed())
            return;
        // The dialog is skipped only when the user has both accepted it before and ticked the
        // checkbox. Either flag alone still shows it.
        boolean installFirstRead = prefs.getBoolean("INSTALL_FIRST_READ5", false);
        boolean welcomeMessg = prefs.getBoolean("WELCOME_MESSAGE", false);
        if (installFirstRead && welcomeMessg)
            checkPermissionAndProceed();
        else {

            if (soundLoaded && soundPool != null)
                soundPool.play(magicSoundId, 0.54f, 0.54f, 1, 0, 1);

            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View promptsView = li.inflate(R.layout.dialog_welcome_message, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK);

            builder.setTitle(R.string.welcome_dialog_title)
                    .setCancelable(false)
                    .setView(promptsView)
                    .setNeutralButton(R.string.ok, this::onWelcomeAccepted);
            Spanned message2 = Html.fromHtml(getResources().getString(R.string.first_time_message2));
            SpannableString spannableString2 = new SpannableString(message2);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Parts 2, 4 and 6 are made bold and coloured over their whole length. The odd parts
            // keep only their own HTML styling.
            spannableString2.setSpan(boldSpan, 0, message2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.LOMblue));
            spannableString2.setSpan(colorSpan, 0, message2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned message4 = Html.fromHtml(getResources().getString(R.string.first_time_message4));
            SpannableString spannableString4 = new SpannableString(message4);
            spannableString4.setSpan(new StyleSpan(Typeface.BOLD), 0, message4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, message4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanned message6 = Html.fromHtml(getResources().getString(R.string.first_time_message6));
            SpannableString spannableString6 = new SpannableString(message6);
            spannableString6.setSpan(new StyleSpan(Typeface.BOLD), 0, message6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, message6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Spaces are inserted before parts 4 and 6 but not before part 2, so any spacing there
            // has to come from the string resources.
            CharSequence msg = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.first_time_message1)),
                    spannableString2, Html.fromHtml(getResources().getString(R.string.first_time_message3)),
                    " ", spannableString4, Html.fromHtml(getResources().getString(R.string.first_time_message5)),
                    " ", spannableString6, Html.fromHtml(getResources().getString(R.string.first_time_message7)));

            ((TextView) promptsView.findViewById(R.id.welcome_dialog_text)).setText(msg);
            ((CheckBox) promptsView.findViewById(R.id.checkbox_welcome)).setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean("WELCOME_MESSAGE", isChecked).apply());
            // The movement method is set after show() so links in the text respond to taps. Both
            // are skipped if the activity is going away.
            if (!this.isFinishing() && !this.isDestroyed()) {
                builder.show();
                ((TextView) promptsView.findViewById(R.id.welcome_dialog_text)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * The first-read flag is saved before the permission check, so even a denial later does not
     * bring the welcome dialog back unless the checkbox is left unticked.
     */
    private void onWelcomeAccepted(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        prefs.edit().putBoolean("INSTALL_FIRST_READ5", true).apply();
        checkPermissionAndProceed();
        dialog.cancel();
    }

    private void goToDashboard(DialogInterface dialog, int which) {
        if (soundLoaded && soundPool != null)
            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        startActivity(new Intent(MainActivity.this, DASHBOARDActivity.class));
        finish();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        if (soundLoaded && soundPool != null)
            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        // The dashboard is started before settings, so it sits under the settings screen and is
        // shown when the user comes back.
        startActivity(new Intent(MainActivity.this, DASHBOARDActivity.class));
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        finish();
    }

    private void closeApp(DialogInterface dialog, int which) {
        if (soundLoaded && soundPool != null)
            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
        finish();
    }
}
