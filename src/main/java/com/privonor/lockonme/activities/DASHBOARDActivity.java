/*
 * Runs the main dashboard screen. onCreate places every button, label, indicator and decorative
 * image at pixel offsets from the screen centre. Each onResume starts a connect-on-startup worker
 * and a status-refresh worker, then applies one of four themes chosen by the APP_THEME preference.
 * The workers sleep between steps and post view changes through runOnUiThread. The broadcast,
 * own-position (OPS) and target status lines are recomputed from state inherited from BaseActivity
 * (the targets and targetInfo maps, the bound position service and the preferences).
 * handleBroadcast maps position-service events onto the OPS label, its button and a seven-step
 * sequence column.
 */
package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.server.TargetServerClient;
import app.server.ServerResponse;

import com.privonor.lockonme.R;
import com.privonor.lockonme.other.OwnPositionService;

import java.util.Map;

import androidx.core.content.ContextCompat;

/**
 * onCreate must have found every view and created the three shared Runnables before onResume
 * starts threads that use them. The status loop keeps running only while resumed is true.
 */
public class DASHBOARDActivity extends BaseActivity {

    private Button infoOpsButton;
    private Button broadcastButton;
    private Button tmsButton;
    private Button displayButton;
    private Button extrasButton;
    private TextView opsStatusText;
    private TextView broadcastStatusText;
    private TextView tmsStatusText;
    private TextView broadcastTitleText;
    private TextView opsTitleText;
    private TextView tmsTitleText;
    private ImageView logoImage;
    private ImageView middlePicImage;
    private ImageView seqImage1;
    private ImageView seqImage2;
    private ImageView seqImage3;
    private ImageView seqImage4;
    private ImageView seqImage5;
    private ImageView seqImage6;
    private ImageView seqImage7;
    private ImageView accuracyStatic1;
    private ImageView accuracyStatic2;
    private ImageView accuracyStatic3;
    private ImageView accuracyStatic4;
    private ImageView accuracyStatic5;
    private ImageView accuracyStatic6;
    private ImageView accuracyDynamic1;
    private ImageView accuracyDynamic2;
    private ImageView accuracyDynamic3;
    private ImageView accuracyDynamic4;
    private ImageView accuracyDynamic5;
    private ImageView accuracyDynamic6;
    private ImageView broadcastIndicator;
    private ImageView tmsIndicator;
    private ImageView opsIndicator;
    private ImageView opsArea;
    private ImageView tmsArea;
    private ImageView broadcastArea;
    private ImageView displayArea;
    private ImageView seqArea;
    private ImageView accuracyArea;
    private ImageView opsSmallLogo;
    private ImageView tmsSmallLogo;
    private ImageView broadcastSmallLogo;
    private ImageView displaySmallLogo;
    private ImageView extrasSmallLogo;
    private ImageView broadcastTextBackground;
    private ImageView opsTextBackground;
    private ImageView tmsTextBackground;
    private RelativeLayout mainLayout;
    /**
     * Sample ids returned by soundPool.load in onResume. They are static, so every resume, and any
     * later instance of this activity, overwrites them with the ids of fresh loads.
     */
    private static int buttonSoundId;
    private static int bleepSoundId;
    private static int interruptionSoundId;
    private static int digitalButtonSoundId;
    private static int sequenceSoundId;
    private static int magicSoundId;
    /**
     * Volume ratios read as floats from dimen resources in onResume. Each one is passed as both
     * the left and the right channel volume to soundPool.play.
     */
    private static float buttonVolume;
    private static float themeVolume;
    private static float interruptionVolume;
    private static float criticalErrorVolume;
    private static float sequenceVolume;

    /**
     * These are created in onCreate and started on a new Thread each time they are needed. Their
     * run methods are synchronized on the one shared instance, so two threads started on the same
     * Runnable run one after the other, never interleaved.
     */
    private static Runnable sequenceAnimTask;
    private static Runnable accuracyFadeTask;
    private static Runnable statusRefresher;
    /**
     * Pause in refreshAfterDelay before the OPS status update is posted to the UI thread.
     */
    private final int timeoutMs = 600;
    /**
     * Set true in onResume and false in onPause. The refresh loop tests it once per cycle, so a
     * pause stops the loop at its next check, not at once.
     */
    private boolean resumed;
    /**
     * The refresh thread currently allowed to loop. A thread that finds itself no longer equal to
     * this field leaves its loop after finishing its current cycle.
     */
    private Thread refreshThread;
    private final int pixelStep = 8;

    private final int iconOffset = 31;
    /**
     * Distance left of the screen centre for the broadcast button. The OPS and target buttons
     * reuse the resulting left margin, so changing it moves all three buttons together.
     */
    private final int broadcastButtonOffset = 157;
    /**
     * Shared by the display area and the accuracy area so that both get the same left margin. The
     * value is negative, so the subtraction adds it back to the centre position.
     */
    private final int displayAreaOffset = -113;


    /**
     * Background loop that refreshes the broadcast line and the accuracy bars, waits one second,
     * refreshes the target line, then waits three seconds. With the 1600 ms start delay, the first
     * broadcast update comes about 1.6 s after resume, and later ones come roughly every 4 s.
     */
    private class StatusRefresher implements Runnable {

        /**
         * synchronized matters because onResume starts a new thread on the same instance each
         * time: the new thread blocks until the older thread leaves run. An InterruptedException
         * only cuts a sleep short and the loop carries on.
         */
        @Override
        public synchronized void run() {
            try {
                // Gives the freshly resumed activity time for the service binding and the first
                // theme pass before any status is drawn.
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Both conditions are needed. resumed stops the loop after onPause, and the identity
            // check retires a thread that onResume has since replaced.
            while (resumed && Thread.currentThread() == refreshThread) {
                // The refresh methods change views, so each one is posted to the UI thread instead
                // of being run on this worker.
                runOnUiThread(this::refreshBroadcastStatus);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Posted about one second after the broadcast refresh, so the two status lines
                // update in turn rather than in the same frame.
                runOnUiThread(this::refreshTmsStatus);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Chooses the broadcast line from two sources. An active broadcast on the position service
         * wins; otherwise any targets entry whose first field is "2" gives CONNECTED; otherwise
         * STANDBY. It then advances the accuracy bar chart by one sample.
         */
        private void refreshBroadcastStatus() {
            boolean hasTargets = false;
            for (Map.Entry<String, String[]> entry : targets.entrySet()) {
                // Every targets value must hold at least one element, since index 0 is read
                // without a length check. An empty map leaves hasTargets false.
                if (entry.getValue()[0].equals("2")) {
                    hasTargets = true;
                    break;
                }
            }

            // positionService is dereferenced without a null check here, so this tick expects the
            // service to be bound already.
            if (positionService.isBroadcasting()) {

                // Only APP_THEME 4 uses the darker green; any other stored value, including
                // out-of-range ones, gets the standard green.
                if (prefs.getInt("APP_THEME", 1) != 4) {
                    broadcastStatusText.setTextColor(getResources().getColor(R.color.myGreen));
                } else {
                    broadcastStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
                }
                broadcastIndicator.setImageResource(R.drawable.mm_ball_indicator_green);
                broadcastStatusText.setText("BROADCAST");

            } else {

                if (hasTargets) {
                    broadcastStatusText.setTextColor(getResources().getColor(R.color.myOrange));
                    broadcastIndicator.setImageResource(R.drawable.mm_ball_indicator_orange);
                    broadcastStatusText.setText("CONNECTED");
                } else {
                    broadcastStatusText.setTextColor(getResources().getColor(R.color.myRed));
                    broadcastIndicator.setImageResource(R.drawable.mm_ball_indicator_red);
                    broadcastStatusText.setText("STANDBY");
                }
            }

            // shift each accuracy bar's height one place to the left, the last one takes the new value
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) accuracyDynamic1.getLayoutParams();
            // Each bar takes the height of its right neighbour, from bar 1 to bar 5 in that order,
            // before bar 6 is overwritten. Bar 1 therefore shows the oldest of the last six
            // samples and bar 6 the newest.
            params1.height = accuracyDynamic2.getLayoutParams().height;
            accuracyDynamic1.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) accuracyDynamic2.getLayoutParams();
            params2.height = accuracyDynamic3.getLayoutParams().height;
            accuracyDynamic2.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) accuracyDynamic3.getLayoutParams();
            params3.height = accuracyDynamic4.getLayoutParams().height;
            accuracyDynamic3.setLayoutParams(params3);

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) accuracyDynamic4.getLayoutParams();
            params4.height = accuracyDynamic5.getLayoutParams().height;
            accuracyDynamic4.setLayoutParams(params4);

            RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) accuracyDynamic5.getLayoutParams();
            params5.height = accuracyDynamic6.getLayoutParams().height;
            accuracyDynamic5.setLayoutParams(params5);

            RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) accuracyDynamic6.getLayoutParams();
            // Higher stored values give shorter bars. For OPS_ACCURACY 20 the ratio is 1 - 40/100
            // = 0.6; for 0 it is 1.0, a full-height bar; for 50 or more it is zero or negative.
            float ratio = 1 - prefs.getInt("OPS_ACCURACY", 666) * 2f / 100f;
            // The maximum height dimension is returned in pixels, so dividing by the display
            // density turns it back into density-independent units. That value is scaled by the
            // ratio and rounded. Example: 120 px at density 2 is 60, and 60 × 0.6 rounds to 36.
            int valueFromPrefs = Math.round(getResources().getDimension(R.dimen.accuracy_bars_maxHeight) / getResources().getDisplayMetrics().density * ratio);
            // The scaled value is converted to pixels with toPx and clamped between the minimum
            // and maximum bar heights. A negative ratio therefore always yields the minimum
            // height.
            params6.height = (int) Math.min(Math.max(toPx(valueFromPrefs), getResources().getDimension(R.dimen.accuracy_bars_minHeight)), getResources().getDimension(R.dimen.accuracy_bars_maxHeight));
            // Writes 666 back after each read, so the next tick uses 666 unless something stores a
            // new value first. With 666 the ratio is 1 - 13.32 = -12.32, and the clamp gives the
            // minimum height.
            prefs.edit().putInt("OPS_ACCURACY", 666).apply();
            accuracyDynamic6.setLayoutParams(params6);
        }

        /**
         * Derives the target line from targetInfo. Every value needs at least eight elements,
         * because the kind of entry is read from index 7.
         */
        private void refreshTmsStatus() {
            if (!targetInfo.isEmpty()) {
                boolean isLockedOn = false;
                boolean isOnPos = false;

                for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                    // POI kinds are skipped entirely, so a map holding only POIs ends in the red
                    // standby state, the same as an empty map.
                    if (entry.getValue()[7].equals("userPOI")
                            || entry.getValue()[7].equals("targetPOI")) {
                        // userPOI and targetPOI entries are ignored
                    } else if (entry.getValue()[7].equals("SMStarget")
                            || entry.getValue()[7].equals("MGRStarget")
                            || entry.getValue()[7].equals("DTMFtarget")
                            || entry.getValue()[7].equals("LATLONtarget")
                            || entry.getValue()[7].equals("USERFIXPOS")) {
                        // The listed fixed-position kinds give the orange FIXED state unless some
                        // other entry is locked on.
                        isOnPos = true;
                    } else {
                        // Any kind not matched above, including a value the code does not list,
                        // counts as locked on.
                        isLockedOn = true;
                    }
                }

                // Locked on takes priority over fixed. For example, one MGRStarget entry plus one
                // unlisted kind shows LOCKEDON in green.
                if (isLockedOn) {
                    if (prefs.getInt("APP_THEME", 1) < 4) {
                        tmsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
                    } else {
                        tmsStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
                    }
                    tmsIndicator.setImageResource(R.drawable.mm_ball_indicator_green);
                    tmsStatusText.setText(R.string.LOCKEDON);
                } else if (isOnPos) {
                    tmsStatusText.setTextColor(getResources().getColor(R.color.myOrange));
                    tmsIndicator.setImageResource(R.drawable.mm_ball_indicator_orange);
                    tmsStatusText.setText(getResources().getString(R.string.FIXED));
                } else {
                    tmsStatusText.setTextColor(getResources().getColor(R.color.myRed));
                    tmsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);
                    tmsStatusText.setText(getResources().getString(R.string.standby_full));
                }

            } else {
                // An empty targetInfo skips the loop and shows the same red standby state as a map
                // of POIs only.
                tmsStatusText.setTextColor(getResources().getColor(R.color.myRed));
                tmsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);
                tmsStatusText.setText(getResources().getString(R.string.standby_full));
            }
        }

    }


    /**
     * Brings the seven sequence images back to full opacity, from 7 down to 1. It runs 100 ms
     * after start and takes about 150 ms more. It must run on a worker thread because it sleeps.
     */
    private class SequenceAnimTask implements Runnable {

        @Override
        public synchronized void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached only after the 100 ms delay, which lets a view change posted just before
            // this thread started be drawn first.
            restoreSequenceStepwise();
        }
    }

    /**
     * Plays a sweep that restores the column from image 7 to 1, holds it, and then dims it from
     * image 1 to 7. The timeline is 100 ms delay, about 150 ms restore, 300 ms hold and about 300
     * ms dim, so the column ends dimmed roughly 850 ms after start.
     */
    private class AccuracyFadeTask implements Runnable {

        @Override
        public synchronized void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Both steps sleep, so this whole sweep stays on the worker thread, and only the
            // single alpha changes reach the UI thread.
            restoreSequenceStepwise();

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            dimSequenceStepwise();
        }
    }

    /**
     * Each helper sets one image to 0.3 alpha, the dimmed state used throughout this class. They
     * exist as separate methods so each can be posted on its own through runOnUiThread with a
     * method reference.
     */
    private void dimSeq1() {
        seqImage1.setAlpha(0.3f);
    }

    private void dimSeq2() {
        seqImage2.setAlpha(0.3f);
    }

    private void dimSeq3() {
        seqImage3.setAlpha(0.3f);
    }

    private void dimSeq4() {
        seqImage4.setAlpha(0.3f);
    }

    private void dimSeq5() {
        seqImage5.setAlpha(0.3f);
    }

    private void dimSeq6() {
        seqImage6.setAlpha(0.3f);
    }

    private void dimSeq7() {
        seqImage7.setAlpha(0.3f);
    }

    /**
     * Full-opacity counterparts of the dim helpers, likewise posted one at a time by the stepwise
     * sweeps.
     */
    private void restoreSeq7() {
        seqImage7.setAlpha(1.0f);
    }

    private void restoreSeq6() {
        seqImage6.setAlpha(1.0f);
    }

    private void restoreSeq5() {
        seqImage5.setAlpha(1.0f);
    }

    private void restoreSeq4() {
        seqImage4.setAlpha(1.0f);
    }

    private void restoreSeq3() {
        seqImage3.setAlpha(1.0f);
    }

    private void restoreSeq2() {
        seqImage2.setAlpha(1.0f);
    }

    private void restoreSeq1() {
        seqImage1.setAlpha(1.0f);
    }

    /**
     * Posts seven restore steps with 25 ms gaps, six gaps or about 150 ms in total. It blocks the
     * calling thread for that time, so the UI thread must never call it directly.
     */
    void restoreSequenceStepwise() {
        runOnUiThread(this::restoreSeq7);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq6);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq5);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq4);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq3);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq2);

        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::restoreSeq1);
    }

    /**
     * Dims from image 1 to image 7, the reverse order of the restore sweep. It has six 50 ms gaps,
     * about 300 ms of blocking on the caller's thread.
     */
    void dimSequenceStepwise() {
        runOnUiThread(this::dimSeq1);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq2);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq3);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq4);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq5);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq6);

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::dimSeq7);
    }

    /**
     * Redraws the whole dashboard for the stored theme. Every branch ends by updating the OPS
     * status, either at once or after timeoutMs, so each theme change also refreshes that line. It
     * is called from onResume, cycleTheme, the extras menu and any tap on a sequence image.
     */
    private void applyTheme() {

        // Values 1, 2 and 3 select their own branches; every other value, including 0 or anything
        // above 4, falls into the last branch and gets the orange layout.
        final int theme = prefs.getInt("APP_THEME", 1);

        // Theme 1 is the plain layout. Themed area images, the middle picture, the sequence column
        // and the accuracy background are hidden, and the small logos, titles and text backgrounds
        // are shown instead.
        if (theme == 1) {

            int textColorToUse1;
            logoImage.setImageResource(R.drawable.mm_logo_theme1c);
            mainLayout.setBackground(getResources().getDrawable(R.drawable.dashboard_theme1_background));

            middlePicImage.setVisibility(View.INVISIBLE);
            broadcastArea.setVisibility(View.INVISIBLE);
            tmsArea.setVisibility(View.INVISIBLE);
            opsArea.setVisibility(View.INVISIBLE);
            displayArea.setVisibility(View.INVISIBLE);
            opsSmallLogo.setVisibility(View.VISIBLE);
            tmsSmallLogo.setVisibility(View.VISIBLE);
            broadcastSmallLogo.setVisibility(View.VISIBLE);
            displaySmallLogo.setVisibility(View.VISIBLE);
            extrasSmallLogo.setVisibility(View.VISIBLE);

            broadcastTitleText.setVisibility(View.VISIBLE);
            opsTitleText.setVisibility(View.VISIBLE);
            tmsTitleText.setVisibility(View.VISIBLE);

            opsTextBackground.setVisibility(View.VISIBLE);
            tmsTextBackground.setVisibility(View.VISIBLE);
            broadcastTextBackground.setVisibility(View.VISIBLE);

            // Hiding only the area and images is enough, because each later theme sets these same
            // views visible again.
            seqArea.setVisibility(View.INVISIBLE);
            seqImage1.setVisibility(View.INVISIBLE);
            seqImage2.setVisibility(View.INVISIBLE);
            seqImage3.setVisibility(View.INVISIBLE);
            seqImage4.setVisibility(View.INVISIBLE);
            seqImage5.setVisibility(View.INVISIBLE);
            seqImage6.setVisibility(View.INVISIBLE);
            seqImage7.setVisibility(View.INVISIBLE);

            // The bars keep their current visibility here. Only their images change, so bars
            // hidden by theme 3 stay hidden when moving to theme 1.
            accuracyArea.setVisibility(View.INVISIBLE);
            accuracyStatic1.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyStatic2.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyStatic3.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyStatic4.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyStatic5.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyStatic6.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_static1);
            accuracyDynamic1.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);
            accuracyDynamic2.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);
            accuracyDynamic3.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);
            accuracyDynamic4.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);
            accuracyDynamic5.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);
            accuracyDynamic6.setImageResource(R.drawable.dashboard_theme1_accuracy_bar_dynamic1);


            broadcastButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
            broadcastButton.setTextColor(getResources().getColor(R.color.button_color_theme1));

            // The refreshers set a colour together with each text. Because this branch replaces
            // the colour scheme, it recolours by comparing the text currently shown: BROADCAST
            // gives green, CONNECTED gives orange, and anything else, including an empty label,
            // gives red.
            broadcastStatusText.setTypeface(null, Typeface.NORMAL);

            if (broadcastStatusText.getText().equals("BROADCAST")) {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myGreen));
            } else if (broadcastStatusText.getText().equals("CONNECTED")) {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myOrange));
            } else {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }
            broadcastStatusText.setVisibility(View.VISIBLE);
            broadcastIndicator.setVisibility(View.INVISIBLE);

            tmsButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
            tmsButton.setTextColor(getResources().getColor(R.color.button_color_theme1));

            tmsStatusText.setTypeface(null, Typeface.NORMAL);

            // The comparison is against the localized string resources, so this works in any
            // language the strings are translated into.
            if (tmsStatusText.getText().equals(getResources().getText(R.string.LOCKEDON))) {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
            } else if (tmsStatusText.getText().equals(getResources().getText(R.string.FIXED))) {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myOrange));
            } else {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }
            tmsStatusText.setVisibility(View.VISIBLE);
            tmsIndicator.setVisibility(View.INVISIBLE);

            // A stored info_code_OPS above 1 gives the button its critical-error background; both
            // cases use the same text colour.
            if (prefs.getInt("info_code_OPS", 1) <= 1) {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
                textColorToUse1 = getResources().getColor(R.color.button_color_theme1);
            } else {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_critical_error_states));
                textColorToUse1 = getResources().getColor(R.color.button_color_theme1);
            }

            infoOpsButton.setTextColor(textColorToUse1);
            opsStatusText.setTypeface(null, Typeface.NORMAL);

            // Only the text that equals the localized "active" string turns green; any other OPS
            // text is shown in red.
            if (opsStatusText.getText().equals(getResources().getText(R.string.active))) {
                opsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
            } else {
                opsStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }

            opsStatusText.setVisibility(View.VISIBLE);
            opsIndicator.setVisibility(View.INVISIBLE);


            extrasButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
            extrasButton.setTextColor(getResources().getColor(R.color.button_color_theme1));

            displayButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
            displayButton.setTextColor(getResources().getColor(R.color.button_color_theme1));

            // With an error code above 1 or remediation engaged, the OPS update runs immediately
            // on this thread. Otherwise a worker waits timeoutMs (600 ms) and then posts it. Each
            // of the four branches repeats this choice.
            if (prefs.getInt("info_code_OPS", 1) > 1 || prefs.getBoolean("REMEDIATION_ENGAGED", false)) {

                updateOwnPositionStatus();
            } else {

                new Thread(DASHBOARDActivity.this::refreshAfterDelay).start();
            }

        } else if (theme == 2) {

            // Theme 2 shows the middle picture and every themed area image, and hides the theme 1
            // logos, titles and text backgrounds.
            logoImage.setImageResource(R.drawable.mm_logo_theme2c);
            mainLayout.setBackground(getResources().getDrawable(R.drawable.mm_background4b));


            middlePicImage.setImageResource(R.drawable.dashboard_theme2_middlepic1);
            middlePicImage.setVisibility(View.VISIBLE);
            broadcastArea.setImageResource(R.drawable.dashboard_theme2_broadarea_3);
            broadcastArea.setVisibility(View.VISIBLE);
            tmsArea.setImageResource(R.drawable.dashboard_theme2_tmsarea_2);
            tmsArea.setVisibility(View.VISIBLE);
            opsArea.setImageResource(R.drawable.dashboard_theme2_opsarea_3);
            opsArea.setVisibility(View.VISIBLE);
            displayArea.setImageResource(R.drawable.dashboard_theme2_displayarea_1);
            displayArea.setVisibility(View.VISIBLE);

            // The accuracy background reuses the display area drawable, so both panels share one
            // frame image.
            accuracyArea.setImageResource(R.drawable.dashboard_theme2_displayarea_1);
            accuracyArea.setVisibility(View.VISIBLE);


            opsSmallLogo.setVisibility(View.INVISIBLE);
            tmsSmallLogo.setVisibility(View.INVISIBLE);
            broadcastSmallLogo.setVisibility(View.INVISIBLE);
            displaySmallLogo.setVisibility(View.INVISIBLE);
            extrasSmallLogo.setVisibility(View.INVISIBLE);

            broadcastTitleText.setVisibility(View.INVISIBLE);
            opsTitleText.setVisibility(View.INVISIBLE);
            tmsTitleText.setVisibility(View.INVISIBLE);


            opsTextBackground.setVisibility(View.INVISIBLE);
            tmsTextBackground.setVisibility(View.INVISIBLE);
            broadcastTextBackground.setVisibility(View.INVISIBLE);

            seqArea.setImageResource(R.drawable.dashboard_theme2_seqarea_1);
            seqArea.setVisibility(View.VISIBLE);
            seqImage1.setVisibility(View.VISIBLE);
            seqImage2.setVisibility(View.VISIBLE);
            seqImage3.setVisibility(View.VISIBLE);
            seqImage4.setVisibility(View.VISIBLE);
            seqImage5.setVisibility(View.VISIBLE);
            seqImage6.setVisibility(View.VISIBLE);
            seqImage7.setVisibility(View.VISIBLE);

            accuracyStatic1.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyStatic2.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyStatic3.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyStatic4.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyStatic5.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyStatic6.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_static1);
            accuracyDynamic1.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);
            accuracyDynamic2.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);
            accuracyDynamic3.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);
            accuracyDynamic4.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);
            accuracyDynamic5.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);
            accuracyDynamic6.setImageResource(R.drawable.dashboard_theme2_accuracy_bar_dynamic3);


            // Theme 2 does not recolour the status texts, so they keep whatever colours the last
            // refresh or theme pass gave them.
            broadcastButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            broadcastButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            broadcastStatusText.setTypeface(null, Typeface.NORMAL);


            broadcastStatusText.setVisibility(View.VISIBLE);
            broadcastIndicator.setVisibility(View.INVISIBLE);

            tmsButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            tmsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            tmsStatusText.setTypeface(null, Typeface.NORMAL);


            tmsStatusText.setVisibility(View.VISIBLE);
            tmsIndicator.setVisibility(View.INVISIBLE);

            if (prefs.getInt("info_code_OPS", 1) <= 1) {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            } else {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_critical_error_states));
            }

            infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            opsStatusText.setTypeface(null, Typeface.NORMAL);

            opsStatusText.setVisibility(View.VISIBLE);
            opsIndicator.setVisibility(View.INVISIBLE);

            extrasButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            extrasButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            displayButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            displayButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            if (prefs.getInt("info_code_OPS", 1) > 1 || prefs.getBoolean("REMEDIATION_ENGAGED", false)) {

                updateOwnPositionStatus();
            } else {

                new Thread(DASHBOARDActivity.this::refreshAfterDelay).start();
            }

        } else if (theme == 3) {

            // Theme 3 is like theme 2 but without the middle picture. It shows the red/green
            // indicator balls in place of the status texts.
            logoImage.setImageResource(R.drawable.mm_logo_theme3c);
            mainLayout.setBackground(getResources().getDrawable(R.drawable.mm_background5b));


            middlePicImage.setVisibility(View.INVISIBLE);
            broadcastArea.setImageResource(R.drawable.dashboard_theme3_broadarea_3);
            broadcastArea.setVisibility(View.VISIBLE);
            tmsArea.setImageResource(R.drawable.dashboard_theme3_tmsarea_2);
            tmsArea.setVisibility(View.VISIBLE);
            opsArea.setImageResource(R.drawable.dashboard_theme3_opsarea_3);
            opsArea.setVisibility(View.VISIBLE);
            displayArea.setImageResource(R.drawable.dashboard_theme3_displayarea_1);
            displayArea.setVisibility(View.VISIBLE);

            // The accuracy background image is swapped, but its visibility is left as the previous
            // theme set it.
            accuracyArea.setImageResource(R.drawable.dashboard_theme3_displayarea_1);


            opsSmallLogo.setVisibility(View.INVISIBLE);
            tmsSmallLogo.setVisibility(View.INVISIBLE);
            broadcastSmallLogo.setVisibility(View.INVISIBLE);
            displaySmallLogo.setVisibility(View.INVISIBLE);
            extrasSmallLogo.setVisibility(View.INVISIBLE);
            broadcastTitleText.setVisibility(View.INVISIBLE);
            opsTitleText.setVisibility(View.INVISIBLE);
            tmsTitleText.setVisibility(View.INVISIBLE);


            opsTextBackground.setVisibility(View.INVISIBLE);
            tmsTextBackground.setVisibility(View.INVISIBLE);
            broadcastTextBackground.setVisibility(View.INVISIBLE);

            seqArea.setImageResource(R.drawable.dashboard_theme3_seqarea_1);
            seqArea.setVisibility(View.VISIBLE);
            seqImage1.setVisibility(View.VISIBLE);
            seqImage2.setVisibility(View.VISIBLE);
            seqImage3.setVisibility(View.VISIBLE);
            seqImage4.setVisibility(View.VISIBLE);
            seqImage5.setVisibility(View.VISIBLE);
            seqImage6.setVisibility(View.VISIBLE);
            seqImage7.setVisibility(View.VISIBLE);


            accuracyStatic1.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyStatic2.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyStatic3.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyStatic4.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyStatic5.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyStatic6.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_static1);
            accuracyDynamic1.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);
            accuracyDynamic2.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);
            accuracyDynamic3.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);
            accuracyDynamic4.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);
            accuracyDynamic5.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);
            accuracyDynamic6.setImageResource(R.drawable.dashboard_theme3_accuracy_bar_dynamic1);

            // The first static and dynamic bar are hidden in this theme. Theme 4 sets all twelve
            // bars visible again.
            accuracyStatic1.setVisibility(View.INVISIBLE);
            accuracyDynamic1.setVisibility(View.INVISIBLE);


            broadcastButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            broadcastButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            broadcastStatusText.setTypeface(null, Typeface.NORMAL);


            // The refreshers keep updating the hidden text and the visible indicator image, so
            // switching back to a text theme shows up-to-date values.
            broadcastStatusText.setVisibility(View.INVISIBLE);
            broadcastIndicator.setVisibility(View.VISIBLE);

            tmsButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            tmsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            tmsStatusText.setTypeface(null, Typeface.NORMAL);

            tmsStatusText.setVisibility(View.INVISIBLE);
            tmsIndicator.setVisibility(View.VISIBLE);


            if (prefs.getInt("info_code_OPS", 1) <= 1) {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            } else {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_critical_error_states));
            }

            infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            opsStatusText.setTypeface(null, Typeface.NORMAL);

            // updateOwnPositionStatus also leaves this text invisible while APP_THEME is 3.
            opsStatusText.setVisibility(View.INVISIBLE);
            opsIndicator.setVisibility(View.VISIBLE);

            extrasButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            extrasButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            displayButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
            displayButton.setTextColor(getResources().getColor(R.color.button_color_theme2));

            if (prefs.getInt("info_code_OPS", 1) > 1 || prefs.getBoolean("REMEDIATION_ENGAGED", false)) {

                updateOwnPositionStatus();
            } else {

                new Thread(DASHBOARDActivity.this::refreshAfterDelay).start();
            }

        } else { //case 4:


            // Orange theme, also used for any out-of-range APP_THEME value. It uses a flat
            // background colour instead of a drawable and bold status texts.
            int textColorToUse1;
            logoImage.setImageResource(R.drawable.mm_logo_theme_orange_c);
            // A plain colour replaces the background drawable used by themes 1 to 3.
            mainLayout.setBackgroundColor(getResources().getColor(R.color.myOrangeBG));


            middlePicImage.setImageResource(R.drawable.dashboard_theme2_middlepic1);
            middlePicImage.setVisibility(View.VISIBLE);
            broadcastArea.setImageResource(R.drawable.dashboard_theme4_broadarea_3);
            broadcastArea.setVisibility(View.VISIBLE);
            tmsArea.setImageResource(R.drawable.dashboard_theme4_tmsarea_2);
            tmsArea.setVisibility(View.VISIBLE);
            opsArea.setImageResource(R.drawable.dashboard_theme4_opsarea_3);
            opsArea.setVisibility(View.VISIBLE);
            displayArea.setImageResource(R.drawable.dashboard_theme4_displayarea_1);
            displayArea.setVisibility(View.VISIBLE);
            accuracyArea.setImageResource(R.drawable.dashboard_theme4_displayarea_1);

            opsSmallLogo.setVisibility(View.INVISIBLE);
            tmsSmallLogo.setVisibility(View.INVISIBLE);
            broadcastSmallLogo.setVisibility(View.INVISIBLE);
            displaySmallLogo.setVisibility(View.INVISIBLE);
            extrasSmallLogo.setVisibility(View.INVISIBLE);

            broadcastTitleText.setVisibility(View.INVISIBLE);
            opsTitleText.setVisibility(View.INVISIBLE);
            tmsTitleText.setVisibility(View.INVISIBLE);


            opsTextBackground.setVisibility(View.INVISIBLE);
            tmsTextBackground.setVisibility(View.INVISIBLE);
            broadcastTextBackground.setVisibility(View.INVISIBLE);


            seqArea.setImageResource(R.drawable.dashboard_theme4_seqarea_1);
            seqArea.setVisibility(View.VISIBLE);
            seqImage1.setVisibility(View.VISIBLE);
            seqImage2.setVisibility(View.VISIBLE);
            seqImage3.setVisibility(View.VISIBLE);
            seqImage4.setVisibility(View.VISIBLE);
            seqImage5.setVisibility(View.VISIBLE);
            seqImage6.setVisibility(View.VISIBLE);
            seqImage7.setVisibility(View.VISIBLE);

            accuracyStatic1.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyStatic2.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyStatic3.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyStatic4.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyStatic5.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyStatic6.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_static1);
            accuracyDynamic1.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            accuracyDynamic2.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            accuracyDynamic3.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            accuracyDynamic4.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            accuracyDynamic5.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            accuracyDynamic6.setImageResource(R.drawable.dashboard_theme4_accuracy_bar_dynamic1);
            // All twelve bars are set visible explicitly, which undoes the two bars that theme 3
            // hides.
            accuracyStatic1.setVisibility(View.VISIBLE);
            accuracyStatic2.setVisibility(View.VISIBLE);
            accuracyStatic3.setVisibility(View.VISIBLE);
            accuracyStatic4.setVisibility(View.VISIBLE);
            accuracyStatic5.setVisibility(View.VISIBLE);
            accuracyStatic6.setVisibility(View.VISIBLE);
            accuracyDynamic1.setVisibility(View.VISIBLE);
            accuracyDynamic2.setVisibility(View.VISIBLE);
            accuracyDynamic3.setVisibility(View.VISIBLE);
            accuracyDynamic4.setVisibility(View.VISIBLE);
            accuracyDynamic5.setVisibility(View.VISIBLE);
            accuracyDynamic6.setVisibility(View.VISIBLE);

            broadcastButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
            broadcastButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));

            // The status texts are set to bold in this theme only; the other themes reset them to
            // normal weight.
            broadcastStatusText.setTypeface(null, Typeface.BOLD);

            // Same text-based recolouring as theme 1, but with the darker theme 4 green for the
            // good states.
            if (broadcastStatusText.getText().equals("BROADCAST")) {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
            } else if (broadcastStatusText.getText().equals("CONNECTED")) {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myOrange));
            } else {
                broadcastStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }
            broadcastStatusText.setVisibility(View.VISIBLE);
            broadcastIndicator.setVisibility(View.INVISIBLE);

            tmsButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
            tmsButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));

            tmsStatusText.setTypeface(null, Typeface.BOLD);

            if (tmsStatusText.getText().equals(getResources().getText(R.string.LOCKEDON))) {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
            } else if (tmsStatusText.getText().equals(getResources().getText(R.string.FIXED))) {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myOrange));
            } else {
                tmsStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }
            tmsStatusText.setVisibility(View.VISIBLE);
            tmsIndicator.setVisibility(View.INVISIBLE);

            // Same rule as the other themes: a stored info_code_OPS above 1 selects the
            // critical-error button background.
            if (prefs.getInt("info_code_OPS", 1) <= 1) {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
                textColorToUse1 = getResources().getColor(R.color.button_color_orangeTheme);
            } else {
                infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_critical_error_states));
                textColorToUse1 = getResources().getColor(R.color.button_color_orangeTheme);
            }

            infoOpsButton.setTextColor(textColorToUse1);
            opsStatusText.setTypeface(null, Typeface.BOLD);

            if (opsStatusText.getText().equals(getResources().getText(R.string.active))) {
                opsStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
            } else {
                opsStatusText.setTextColor(getResources().getColor(R.color.myRed));
            }

            opsStatusText.setVisibility(View.VISIBLE);
            opsIndicator.setVisibility(View.INVISIBLE);


            extrasButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
            extrasButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));

            displayButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
            displayButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));

            // Same immediate-or-delayed OPS update as the other branches.
            if (prefs.getInt("info_code_OPS", 1) > 1 || prefs.getBoolean("REMEDIATION_ENGAGED", false)) {

                updateOwnPositionStatus();
            } else {
                new Thread(DASHBOARDActivity.this::refreshAfterDelay).start();
            }

        }

    }

    /**
     * Shuts the app down: it clears the broadcast control preference, stops the position service,
     * clears the server client's running flag, cancels every notification posted by this app and
     * finishes the activity.
     */
    private void exitApp() {
        // The preference is stored before the service is stopped, so a later check of the
        // preference already sees broadcasting switched off.
        prefs.edit().putBoolean("CTRL_broadcast_pos_serv", false).apply();
        stopService(new Intent(DASHBOARDActivity.this, OwnPositionService.class));

        // A static flag on the server client class, so it affects every user of that client in the
        // process, not only this screen.
        TargetServerClient.running = false;
        // clear any leftover notifications
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        finish();
    }

    /**
     * Turns the first back press into a warning. onResume sets it false again, so leaving and
     * returning to the screen needs two fresh presses.
     */
    private boolean exitWarningShown = false;

    @Override
    public void onBackPressed() {
        // While broadcasting, back always asks for confirmation, and the two-press warning is
        // bypassed. Otherwise the first press shows the warning toast and the second calls
        // exitApp.
        if (positionService.isBroadcasting()) {

            runOnUiThread(this::showExitDialog);

        } else {
            if (!exitWarningShown) {
                statusToast.setText(R.string.appquitwarning);
                statusToast.show();
                exitWarningShown = true;
            } else {

                exitApp();
            }
        }

    }

    /**
     * Binds every view, wires the click handlers, creates the shared Runnables and computes all
     * absolute margins from the screen size. It runs before onResume, which depends on all of
     * these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mainLayout = findViewById(R.id.MM_layout_ID);
        infoOpsButton = findViewById(R.id.button_stdInfo_OPS);
        tmsButton = findViewById(R.id.button_mainmenu_TMS);
        displayButton = findViewById(R.id.button_display);
        extrasButton = findViewById(R.id.button_extras);
        broadcastButton = findViewById(R.id.button_position_broadcast);
        opsStatusText = findViewById(R.id.textView_OwnPosService);
        broadcastStatusText = findViewById(R.id.textView_pingOwnPos);
        tmsStatusText = findViewById(R.id.textView_TMS_val);
        broadcastTitleText = findViewById(R.id.textView_BROADCAST_title);
        opsTitleText = findViewById(R.id.textView_OPS_title);
        tmsTitleText = findViewById(R.id.textView_TMS_title);
        logoImage = findViewById(R.id.dashboard_logo);
        middlePicImage = findViewById(R.id.dashboard_middlepic_id);
        seqImage1 = findViewById(R.id.seq1);
        seqImage2 = findViewById(R.id.seq2);
        seqImage3 = findViewById(R.id.seq3);
        seqImage4 = findViewById(R.id.seq4);
        seqImage5 = findViewById(R.id.seq5);
        seqImage6 = findViewById(R.id.seq6);
        seqImage7 = findViewById(R.id.seq7);
        opsIndicator = findViewById(R.id.OPS_red_green_indicator);
        broadcastIndicator = findViewById(R.id.BROADCAST_red_green_indicator);
        tmsIndicator = findViewById(R.id.TMS_red_green_indicator);

        broadcastArea = findViewById(R.id.BROADCAST_area);
        tmsArea = findViewById(R.id.TMS_area);
        opsArea = findViewById(R.id.OPS_area);
        displayArea = findViewById(R.id.display_area);
        seqArea = findViewById(R.id.seq_area);
        accuracyArea = findViewById(R.id.accuracy_area);
        opsSmallLogo = findViewById(R.id.OPS_smalllogo);
        tmsSmallLogo = findViewById(R.id.TMS_smalllogo);
        broadcastSmallLogo = findViewById(R.id.BROADCAST_smalllogo);
        displaySmallLogo = findViewById(R.id.display_smalllogo);
        extrasSmallLogo = findViewById(R.id.extras_smalllogo);
        broadcastTextBackground = findViewById(R.id.BROADCAST_textView_background);
        opsTextBackground = findViewById(R.id.OPS_textView_background);
        tmsTextBackground = findViewById(R.id.TMS_textView_background);

        accuracyStatic1 = findViewById(R.id.accuracy_bar_static1);
        accuracyStatic2 = findViewById(R.id.accuracy_bar_static2);
        accuracyStatic3 = findViewById(R.id.accuracy_bar_static3);
        accuracyStatic4 = findViewById(R.id.accuracy_bar_static4);
        accuracyStatic5 = findViewById(R.id.accuracy_bar_static5);
        accuracyStatic6 = findViewById(R.id.accuracy_bar_static6);

        accuracyDynamic1 = findViewById(R.id.accuracy_bar_dynamic1);
        accuracyDynamic2 = findViewById(R.id.accuracy_bar_dynamic2);
        accuracyDynamic3 = findViewById(R.id.accuracy_bar_dynamic3);
        accuracyDynamic4 = findViewById(R.id.accuracy_bar_dynamic4);
        accuracyDynamic5 = findViewById(R.id.accuracy_bar_dynamic5);
        accuracyDynamic6 = findViewById(R.id.accuracy_bar_dynamic6);

        // Margins are computed once, from the screen size in pixels at creation. A later size
        // change is not picked up until the activity is created again.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int metricsMaxHeight = metrics.heightPixels;
        final int metricsMaxWidth = metrics.widthPixels;

        // The logo acts as a theme switch, and every sequence image re-applies the current theme
        // through SequenceClickListener.
        infoOpsButton.setOnClickListener(this::openPositionService);
        broadcastButton.setOnClickListener(this::openConnectedTargets);
        tmsButton.setOnClickListener(this::openExternalTargets);
        displayButton.setOnClickListener(this::showDisplayDialog);
        extrasButton.setOnClickListener(this::showExtraMenu);
        logoImage.setOnClickListener(this::cycleTheme);

        // Replacing the static Runnables here means a thread started by an older instance keeps
        // its own object while new starts use this instance's.
        sequenceAnimTask = new SequenceAnimTask();

        accuracyFadeTask = new AccuracyFadeTask();

        // One listener instance serves all seven images, since the handler does not depend on
        // which image was tapped.
        SequenceClickListener seqClickListener = new SequenceClickListener();
        seqImage1.setOnClickListener(seqClickListener);
        seqImage2.setOnClickListener(seqClickListener);
        seqImage3.setOnClickListener(seqClickListener);
        seqImage4.setOnClickListener(seqClickListener);
        seqImage5.setOnClickListener(seqClickListener);
        seqImage6.setOnClickListener(seqClickListener);
        seqImage7.setOnClickListener(seqClickListener);

        // Created once per activity and shared by every refresh thread that onResume starts.
        statusRefresher = new StatusRefresher();


        //---------------------------------------- RUNTIME MARGIN CALCULATIONS
        //----------------------------------------------------------------------------------------------

        //broadcast button
        RelativeLayout.LayoutParams broadcastParams = (RelativeLayout.LayoutParams) broadcastButton.getLayoutParams();
        // Positions are offsets from the screen centre. On a 1080 by 1920 screen the centre is
        // (540, 960): the button's left edge sits toPx(157) pixels left of 540, and its top sits
        // toPx(29) pixels above 960.
        int broadcastmarginLeft = metricsMaxWidth / 2 - toPx(broadcastButtonOffset);
        int broadcastmarginTop = metricsMaxHeight / 2 - toPx(29);
        broadcastParams.setMargins(broadcastmarginLeft, broadcastmarginTop, 0, 0);
        broadcastButton.setLayoutParams(broadcastParams);

        //broadcast text
        RelativeLayout.LayoutParams broadcastTextParams = (RelativeLayout.LayoutParams) broadcastStatusText.getLayoutParams();
        // The status texts of the three rows all share this left margin, 14 units left of the
        // centre.
        int broadcastTextmarginLeft = metricsMaxWidth / 2 - toPx(14);
        int broadcastTextmarginTop = metricsMaxHeight / 2 - toPx(17);
        broadcastTextParams.leftMargin = broadcastTextmarginLeft;
        broadcastTextParams.topMargin = broadcastTextmarginTop;
        broadcastStatusText.setLayoutParams(broadcastTextParams);

        //broadcast text background
        RelativeLayout.LayoutParams broadcastTextBackgroundParams = (RelativeLayout.LayoutParams) broadcastTextBackground.getLayoutParams();
        // The text background sits 3 units left of and 2 units above its text. The OPS and target
        // backgrounds copy this left margin.
        int broadcastTextBackgroundmarginLeft = broadcastTextParams.leftMargin - toPx(3);
        int broadcastTextBackgroundmarginTop = broadcastTextParams.topMargin - toPx(2);
        broadcastTextBackgroundParams.leftMargin = broadcastTextBackgroundmarginLeft;
        broadcastTextBackgroundParams.topMargin = broadcastTextBackgroundmarginTop;
        broadcastTextBackground.setLayoutParams(broadcastTextBackgroundParams);

        //broadcast red-green indicator
        RelativeLayout.LayoutParams broadcastIndicatorParams = (RelativeLayout.LayoutParams) broadcastIndicator.getLayoutParams();
        // Indicators sit 10 units above their button's top edge: -39 against -29 here, -119
        // against -109 for OPS, and +41 against +51 for targets.
        int broadcastIndicatorLeft = metricsMaxWidth / 2 - toPx(4);
        int broadcastIndicatorTop = metricsMaxHeight / 2 - toPx(39);
        broadcastIndicatorParams.leftMargin = broadcastIndicatorLeft;
        broadcastIndicatorParams.topMargin = broadcastIndicatorTop;
        broadcastIndicator.setLayoutParams(broadcastIndicatorParams);
        broadcastIndicator.setImageResource(R.drawable.mm_ball_indicator_red);

        //broadcast area
        RelativeLayout.LayoutParams broadcastAreaParams = (RelativeLayout.LayoutParams) broadcastArea.getLayoutParams();
        // Area frames start 31 units above their button in all three rows (-60, -140, +20 against
        // -29, -109, +51) and share the 189-unit left offset.
        int broadcastAreamarginLeft = metricsMaxWidth / 2 - toPx(189);
        int broadcastAreamarginTop = metricsMaxHeight / 2 - toPx(60); //vertical offset from center
        broadcastAreaParams.leftMargin = broadcastAreamarginLeft;
        broadcastAreaParams.topMargin = broadcastAreamarginTop;
        broadcastArea.setLayoutParams(broadcastAreaParams);

        //broadcast small logo
        broadcastSmallLogo.setImageResource(R.drawable.dashboard_theme1_broadcast_logo);
        RelativeLayout.LayoutParams broadcastSmallLogoParams = (RelativeLayout.LayoutParams) broadcastSmallLogo.getLayoutParams();
        // Derived from the button margin rather than the centre, so moving the button moves its
        // logo with it.
        int broadcastSmallLogomarginLeft = broadcastmarginLeft - toPx(51); //horizontal offset from button
        int broadcastSmallLogomarginTop = broadcastmarginTop - toPx(4);
        broadcastSmallLogoParams.leftMargin = broadcastSmallLogomarginLeft;
        broadcastSmallLogoParams.topMargin = broadcastSmallLogomarginTop;
        broadcastSmallLogo.setLayoutParams(broadcastSmallLogoParams);

        //broadcast TextView title
        RelativeLayout.LayoutParams broadcastTitleParams = (RelativeLayout.LayoutParams) broadcastTitleText.getLayoutParams();
        // Titles sit 18 units above their buttons and 1 unit right of them, in each of the three
        // rows.
        int broadcastTitleMarginLeft = broadcastmarginLeft + toPx(1);
        int broadcastTitleMarginTop = broadcastmarginTop - toPx(18);
        broadcastTitleParams.leftMargin = broadcastTitleMarginLeft;
        broadcastTitleParams.topMargin = broadcastTitleMarginTop;
        broadcastTitleText.setLayoutParams(broadcastTitleParams);

        //ops button
        RelativeLayout.LayoutParams opsParams = (RelativeLayout.LayoutParams) infoOpsButton.getLayoutParams();
        // The OPS row is 80 units above the broadcast row and the target row 80 below it, so the
        // three buttons form one column with equal spacing.
        int opsmarginLeft = broadcastmarginLeft;
        int opsmarginTop = metricsMaxHeight / 2 - toPx(109);
        opsParams.setMargins(opsmarginLeft, opsmarginTop, 0, 0);
        infoOpsButton.setLayoutParams(opsParams);

        //ops text
        RelativeLayout.LayoutParams opsTextParams = (RelativeLayout.LayoutParams) opsStatusText.getLayoutParams();
        opsTextParams.leftMargin = broadcastTextmarginLeft;
        // As in every row, the text sits 12 units below its button's top edge.
        opsTextParams.topMargin = metricsMaxHeight / 2 - toPx(97);
        opsStatusText.setLayoutParams(opsTextParams);

        //ops text BACKGROUND
        RelativeLayout.LayoutParams opsTextBackgroundParams = (RelativeLayout.LayoutParams) opsTextBackground.getLayoutParams();
        opsTextBackgroundParams.leftMargin = broadcastTextBackgroundmarginLeft;
        // Takes the topMargin just assigned to the OPS text, so this must follow that assignment.
        opsTextBackgroundParams.topMargin = opsTextParams.topMargin - toPx(2);
        opsTextBackground.setLayoutParams(opsTextBackgroundParams);

        //ops red-green indicator
        RelativeLayout.LayoutParams opsIndicatorParams = (RelativeLayout.LayoutParams) opsIndicator.getLayoutParams();
        int opsIndicatorLeft = broadcastIndicatorParams.leftMargin;
        // The left margin is copied from the broadcast indicator, which keeps all three balls in
        // one vertical line.
        int opsIndicatorTop = metricsMaxHeight / 2 - toPx(119);
        opsIndicatorParams.leftMargin = opsIndicatorLeft;
        opsIndicatorParams.topMargin = opsIndicatorTop;
        opsIndicator.setLayoutParams(opsIndicatorParams);
        opsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);

        //ops area
        RelativeLayout.LayoutParams opsAreaParams = (RelativeLayout.LayoutParams) opsArea.getLayoutParams();
        int opsAreamarginLeft = metricsMaxWidth / 2 - toPx(189);
        // Same 31-unit lift above the button as the broadcast area.
        int opsAreamarginTop = metricsMaxHeight / 2 - toPx(140);
        opsAreaParams.leftMargin = opsAreamarginLeft;
        opsAreaParams.topMargin = opsAreamarginTop;
        opsArea.setLayoutParams(opsAreaParams);

        //ops small logo
        opsSmallLogo.setImageResource(R.drawable.dashboard_theme1_ops_logo);
        RelativeLayout.LayoutParams opsSmallLogoParams = (RelativeLayout.LayoutParams) opsSmallLogo.getLayoutParams();
        // The OPS and target small logos sit 54 units left of their buttons, slightly further left
        // than the broadcast logo at 51.
        int opsSmallLogomarginLeft = opsmarginLeft - toPx(54);
        int opsSmallLogomarginTop = opsmarginTop - toPx(8);
        opsSmallLogoParams.leftMargin = opsSmallLogomarginLeft;
        opsSmallLogoParams.topMargin = opsSmallLogomarginTop;
        opsSmallLogo.setLayoutParams(opsSmallLogoParams);

        //ops TextView title
        RelativeLayout.LayoutParams opsTitleParams = (RelativeLayout.LayoutParams) opsTitleText.getLayoutParams();
        int opsTitlemarginLeft = opsmarginLeft + toPx(1);
        int opsTitlemarginTop = opsmarginTop - toPx(18);
        opsTitleParams.leftMargin = opsTitlemarginLeft;
        opsTitleParams.topMargin = opsTitlemarginTop;
        opsTitleText.setLayoutParams(opsTitleParams);

        //tms button
        RelativeLayout.LayoutParams tmsParams = (RelativeLayout.LayoutParams) tmsButton.getLayoutParams();
        int tmsmarginLeft = broadcastmarginLeft;
        // The only row below the centre, hence the addition.
        int tmsmarginTop = metricsMaxHeight / 2 + toPx(51);
        tmsParams.setMargins(tmsmarginLeft, tmsmarginTop, 0, 0);
        tmsButton.setLayoutParams(tmsParams);

        //tms text
        RelativeLayout.LayoutParams tmsTextParams = (RelativeLayout.LayoutParams) tmsStatusText.getLayoutParams();
        tmsTextParams.leftMargin = broadcastTextmarginLeft;
        // 12 units below the target button's top edge, the same offset as the other rows.
        tmsTextParams.topMargin = metricsMaxHeight / 2 + toPx(63);
        tmsStatusText.setLayoutParams(tmsTextParams);

        //tms text BACKGROUND
        RelativeLayout.LayoutParams tmsTextBackgroundParams = (RelativeLayout.LayoutParams) tmsTextBackground.getLayoutParams();
        tmsTextBackgroundParams.leftMargin = broadcastTextBackgroundmarginLeft;
        tmsTextBackgroundParams.topMargin = tmsTextParams.topMargin - toPx(2);
        tmsTextBackground.setLayoutParams(tmsTextBackgroundParams);

        //tms red-green indicator
        RelativeLayout.LayoutParams tmsIndicatorParams = (RelativeLayout.LayoutParams) tmsIndicator.getLayoutParams();
        int tmsIndicatorLeft = broadcastIndicatorParams.leftMargin;
        // 10 units above the target button, matching the other indicators.
        int tmsIndicatorTop = metricsMaxHeight / 2 + toPx(41);
        tmsIndicatorParams.leftMargin = tmsIndicatorLeft;
        tmsIndicatorParams.topMargin = tmsIndicatorTop;
        tmsIndicator.setLayoutParams(tmsIndicatorParams);
        tmsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);

        //tms area
        RelativeLayout.LayoutParams tmsAreaParams = (RelativeLayout.LayoutParams) tmsArea.getLayoutParams();
        int tmsAreamarginLeft = metricsMaxWidth / 2 - toPx(189);
        // 31 units above the target button, matching the other area frames.
        int tmsAreamarginTop = metricsMaxHeight / 2 + toPx(20);
        tmsAreaParams.leftMargin = tmsAreamarginLeft;
        tmsAreaParams.topMargin = tmsAreamarginTop;
        tmsArea.setLayoutParams(tmsAreaParams);

        //tms small logo
        tmsSmallLogo.setImageResource(R.drawable.dashboard_theme1_tms_logo);
        RelativeLayout.LayoutParams tmsSmallLogoParams = (RelativeLayout.LayoutParams) tmsSmallLogo.getLayoutParams();
        int tmsSmallLogomarginLeft = tmsmarginLeft - toPx(54);
        int tmsSmallLogomarginTop = tmsmarginTop + toPx(0);
        tmsSmallLogoParams.leftMargin = tmsSmallLogomarginLeft;
        tmsSmallLogoParams.topMargin = tmsSmallLogomarginTop;
        tmsSmallLogo.setLayoutParams(tmsSmallLogoParams);

        //tms TextView title
        RelativeLayout.LayoutParams tmsTitleParams = (RelativeLayout.LayoutParams) tmsTitleText.getLayoutParams();
        int tmsTitlemarginLeft = tmsmarginLeft + toPx(1);
        int tmsTitlemarginTop = tmsmarginTop - toPx(18);
        tmsTitleParams.leftMargin = tmsTitlemarginLeft;
        tmsTitleParams.topMargin = tmsTitlemarginTop;
        tmsTitleText.setLayoutParams(tmsTitleParams);

        //display button
        RelativeLayout.LayoutParams displayParams = (RelativeLayout.LayoutParams) displayButton.getLayoutParams();
        // Subtracting a negative offset places the display button to the right of the centre line,
        // level with the broadcast button.
        int displaymarginLeft = metricsMaxWidth / 2 - toPx(-123); //horizontal offset from center
        int displaymarginTop = broadcastmarginTop;
        displayParams.leftMargin = displaymarginLeft;
        displayParams.topMargin = displaymarginTop;
        displayButton.setLayoutParams(displayParams);

        //display area
        RelativeLayout.LayoutParams displayAreaParams = (RelativeLayout.LayoutParams) displayArea.getLayoutParams();
        // Level with the broadcast area on the left side, mirroring that frame across the screen.
        int displayAreamarginLeft = metricsMaxWidth / 2 - toPx(displayAreaOffset);
        int displayAreamarginTop = broadcastAreamarginTop;
        displayAreaParams.leftMargin = displayAreamarginLeft;
        displayAreaParams.topMargin = displayAreamarginTop;
        displayArea.setLayoutParams(displayAreaParams);

        //display small logo
        displaySmallLogo.setImageResource(R.drawable.dashboard_theme1_display_logo);
        RelativeLayout.LayoutParams displaySmallLogoParams = (RelativeLayout.LayoutParams) displaySmallLogo.getLayoutParams();
        displaySmallLogoParams.leftMargin = displaymarginLeft - toPx(55);
        displaySmallLogoParams.topMargin = displaymarginTop - toPx(2);
        displaySmallLogo.setLayoutParams(displaySmallLogoParams);

        //extras button
        RelativeLayout.LayoutParams extrasParams = (RelativeLayout.LayoutParams) extrasButton.getLayoutParams();
        // The extras button is stacked under the display button and level with the target row.
        extrasParams.leftMargin = displaymarginLeft; //no horizontal offset
        extrasParams.topMargin = tmsmarginTop;
        extrasButton.setLayoutParams(extrasParams);

        //extras small logo
        extrasSmallLogo.setImageResource(R.drawable.dashboard_theme1_extras_logo_small);
        RelativeLayout.LayoutParams extrasSmallLogoParams = (RelativeLayout.LayoutParams) extrasSmallLogo.getLayoutParams();
        extrasSmallLogoParams.leftMargin = extrasParams.leftMargin - toPx(52);
        extrasSmallLogoParams.topMargin = extrasParams.topMargin + toPx(1);
        extrasSmallLogo.setLayoutParams(extrasSmallLogoParams);

        //lockonme logo
        RelativeLayout.LayoutParams logoImageParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
        // The logo, which doubles as the theme switch, is placed right of centre, level with the
        // upper part of the OPS row.
        int logomarginLeft = metricsMaxWidth / 2 - toPx(-116);
        int logomarginTop = metricsMaxHeight / 2 - toPx(115);
        logoImageParams.leftMargin = logomarginLeft;
        logoImageParams.topMargin = logomarginTop;
        logoImage.setLayoutParams(logoImageParams);

        //sequence background
        RelativeLayout.LayoutParams seqAreaParams = (RelativeLayout.LayoutParams) seqArea.getLayoutParams();
        // The sequence column is anchored 11 units above the OPS button, on the far left.
        int seqAreamarginLeft = metricsMaxWidth / 2 - toPx(239);
        int seqAreamarginTop = opsmarginTop - toPx(11);
        seqAreaParams.leftMargin = seqAreamarginLeft;
        seqAreaParams.topMargin = seqAreamarginTop;
        seqArea.setLayoutParams(seqAreaParams);

        //sequence indicators
        RelativeLayout.LayoutParams seq1Params = (RelativeLayout.LayoutParams) seqImage1.getLayoutParams();
        // Only the first image gets absolute margins; the others chain from it, so moving this one
        // moves the whole column.
        int seq1marginLeft = seqAreaParams.leftMargin + toPx(4);
        int seq1marginTop = seqAreaParams.topMargin + toPx(8);
        seq1Params.leftMargin = seq1marginLeft;
        seq1Params.topMargin = seq1marginTop;
        seqImage1.setLayoutParams(seq1Params);

        RelativeLayout.LayoutParams seq2Params = (RelativeLayout.LayoutParams) seqImage2.getLayoutParams();
        // Each image is placed below and left-aligned with the one before, with a 4-unit gap, so
        // the seven images form a fixed column whatever the screen size.
        seq2Params.addRule(RelativeLayout.BELOW, seqImage1.getId());
        seq2Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage1.getId());
        seq2Params.topMargin = toPx(4);
        seqImage2.setLayoutParams(seq2Params);

        RelativeLayout.LayoutParams seq3Params = (RelativeLayout.LayoutParams) seqImage3.getLayoutParams();
        seq3Params.addRule(RelativeLayout.BELOW, seqImage2.getId());
        seq3Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage2.getId());
        seq3Params.topMargin = toPx(4);
        seqImage3.setLayoutParams(seq3Params);

        RelativeLayout.LayoutParams seq4Params = (RelativeLayout.LayoutParams) seqImage4.getLayoutParams();
        seq4Params.addRule(RelativeLayout.BELOW, seqImage3.getId());
        seq4Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage3.getId());
        seq4Params.topMargin = toPx(4);
        seqImage4.setLayoutParams(seq4Params);

        RelativeLayout.LayoutParams seq5Params = (RelativeLayout.LayoutParams) seqImage5.getLayoutParams();
        seq5Params.addRule(RelativeLayout.BELOW, seqImage4.getId());
        seq5Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage4.getId());
        seq5Params.topMargin = toPx(4);
        seqImage5.setLayoutParams(seq5Params);

        RelativeLayout.LayoutParams seq6Params = (RelativeLayout.LayoutParams) seqImage6.getLayoutParams();
        seq6Params.addRule(RelativeLayout.BELOW, seqImage5.getId());
        seq6Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage5.getId());
        seq6Params.topMargin = toPx(4);
        seqImage6.setLayoutParams(seq6Params);

        RelativeLayout.LayoutParams seq7Params = (RelativeLayout.LayoutParams) seqImage7.getLayoutParams();
        seq7Params.addRule(RelativeLayout.BELOW, seqImage6.getId());
        seq7Params.addRule(RelativeLayout.ALIGN_LEFT, seqImage6.getId());
        seq7Params.topMargin = toPx(4);
        seqImage7.setLayoutParams(seq7Params);

        //accuracy background
        RelativeLayout.LayoutParams accuracyAreaParams = (RelativeLayout.LayoutParams) accuracyArea.getLayoutParams();
        // Level with the target area and sharing the display area's left margin, so it sits
        // directly under the display frame.
        int accuracyAreamarginLeft = metricsMaxWidth / 2 - toPx(displayAreaOffset);
        int accuracyAreamarginTop = tmsAreamarginTop;
        accuracyAreaParams.leftMargin = accuracyAreamarginLeft;
        accuracyAreaParams.topMargin = accuracyAreamarginTop;
        accuracyArea.setLayoutParams(accuracyAreaParams);

        //accuracy bars
        RelativeLayout.LayoutParams accuracyStatic1Params = (RelativeLayout.LayoutParams) accuracyStatic1.getLayoutParams();
        // Only the first static bar is positioned here; the other bars keep the placement given by
        // the layout file.
        int accuracyStatic1marginLeft = metricsMaxWidth / 2 - toPx(25);
        int accuracyStatic1marginTop = opsmarginTop + toPx(32);
        accuracyStatic1Params.leftMargin = accuracyStatic1marginLeft;
        accuracyStatic1Params.topMargin = accuracyStatic1marginTop;
        accuracyStatic1.setLayoutParams(accuracyStatic1Params);

    }

    /**
     * Clearing resumed lets the refresh loop end, though a thread may still post the refresh of
     * its current cycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    /**
     * Each resume starts two workers: a one-shot startup connection attempt and a fresh
     * status-refresh loop. It then resets the per-visit flags, applies the theme and reloads the
     * sounds.
     */
    @Override
    public void onResume() {
        super.onResume();


        resumed = true;
        // Runs on its own thread because connectOnStartup sleeps and makes blocking server calls.
        Thread connectThread = new Thread(() -> DASHBOARDActivity.this.connectOnStartup());
        connectThread.start();

        // A new thread is started on every resume, all running the same shared Runnable. An
        // earlier thread's loop ends after its current cycle, as it is no longer the current one.
        refreshThread = new Thread(statusRefresher);
        refreshThread.start();

        // Both flags are per visit: the back-press warning starts over each time the screen
        // returns.
        calibrationPending = false;
        exitWarningShown = false;

        // This runs before the sounds below are loaded; applyTheme itself plays no sound.
        applyTheme();
        // soundPool.load returns a new id each time, so resuming repeatedly loads the same samples
        // again and overwrites the static ids.
        buttonSoundId = soundPool.load(this, R.raw.stone_button, 1);
        bleepSoundId = soundPool.load(this, R.raw.bleep1, 1);
        interruptionSoundId = soundPool.load(this, R.raw.interruption1, 1);

        sequenceSoundId = soundPool.load(this, R.raw.sound_seq, 1);

        digitalButtonSoundId = soundPool.load(this, R.raw.digital_button, 1);
        magicSoundId = soundPool.load(this, R.raw.magic_interface_3_90328980, 1);

        // The third argument resolves references, so a dimension defined by pointing at another
        // resource still yields its float value.
        TypedValue volumeTv = new TypedValue();
        getResources().getValue(R.dimen.sound_buttonVolumeRatio, volumeTv, true);
        buttonVolume = volumeTv.getFloat();

        TypedValue interruptionVolumeTv = new TypedValue();
        getResources().getValue(R.dimen.sound_interruptionVolumeRatio, interruptionVolumeTv, true);
        interruptionVolume = interruptionVolumeTv.getFloat();


        TypedValue criticalErrorVolumeTv = new TypedValue();
        getResources().getValue(R.dimen.sound_critical_error_OPSVolumeRatio, criticalErrorVolumeTv, true);
        criticalErrorVolume = criticalErrorVolumeTv.getFloat();

        TypedValue sequenceVolumeTv = new TypedValue();
        getResources().getValue(R.dimen.sound_seqVolumeRatio, sequenceVolumeTv, true);
        sequenceVolume = sequenceVolumeTv.getFloat();

        TypedValue themeVolumeTv = new TypedValue();
        getResources().getValue(R.dimen.sound_switching_themeVolumeRatio, themeVolumeTv, true);
        themeVolume = themeVolumeTv.getFloat();

    }

    /**
     * Sets the OPS line from stored preferences. A good own position marks it active and then
     * plays the fade sweep, ending dimmed. Otherwise the line turns red, and the remediation flag
     * and error code decide which sweep runs.
     */
    void updateOwnPositionStatus() {
        if (prefs.getBoolean("OWNPOSITIONOK", false)) {

            // Reuses the active-state handling of handleBroadcast. That step dims all seven
            // sequence images first, so the fade sweep starts from a dimmed column.
            handleBroadcast(10, 1, 1);

            // The sweep sleeps, so it gets its own thread and posts each alpha change back.
            new Thread(accuracyFadeTask).start();

        } else {

            opsStatusText.setTextColor(getResources().getColor(R.color.myRed));

            opsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);

            // Without remediation the line always shows the full standby text with the fade sweep.
            // With remediation, both the text and the animation change only when info_code_OPS is
            // above 1; otherwise they are left as they were.
            if (!prefs.getBoolean("REMEDIATION_ENGAGED", false)) {


                new Thread(accuracyFadeTask).start();

                opsStatusText.setText(R.string.standby_full);
            } else if (prefs.getInt("info_code_OPS", 1) > 1) {

                // This sweep ends with every sequence image at full opacity, unlike the fade
                // sweep, which ends dimmed.
                new Thread(sequenceAnimTask).start();

                opsStatusText.setText(R.string.standby_full);
            }

            // Theme 3 shows the indicator ball instead of this text, so the text is made visible
            // only for the other themes.
            if (prefs.getInt("APP_THEME", 1) != 3) {
                opsStatusText.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Runs on a worker started by applyTheme. It waits timeoutMs (600 ms) and then posts the OPS
     * update to the UI thread.
     */
    private void refreshAfterDelay() {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(this::updateOwnPositionStatus);
    }

    /**
     * Runs on the connect worker and blocks. It waits up to five polls, 2 s apart, for
     * OWNPOSITIONOK, then either reports that broadcasting could not start or switches
     * broadcasting on with a notification and a success toast.
     */
    private void startBroadcastOnConnect(String username, String trackingCode) {
        int counter = 0;

        // The flag is tested before each sleep, so if it is already true no time is spent. At
        // worst the wait is 5 × 2000 ms = 10 s.
        while (counter < 5 && !prefs.getBoolean("OWNPOSITIONOK", false)) {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            counter++;
        }

        // Read again after the loop, so a flag that turns true during the final sleep still
        // counts.
        if (!prefs.getBoolean("OWNPOSITIONOK", false)) {

            runOnUiThread(this::showNoBroadcastDialog);
        } else {
            // Broadcasting is switched on before the notification is shown, so the notification
            // reflects the new state.
            positionService.setBroadcasting(true);
            int interval = getResources().getInteger(R.integer.in_app_brd_interval_default);
            // Integer division truncates: an interval resource of 5000 ms gives "5 SEC", and 2500
            // ms gives "2 SEC".
            String brdIntervalString = interval / 1000 + " SEC";
            String title = getResources().getString(R.string.notification_broadcast);
            String text = getResources().getString(R.string.notification_broadcastInterval) + "  " + brdIntervalString;
            positionService.showNotification(title, true, text);

            // The user and tracking code are inserted as HTML bold text, so markup characters in
            // them are interpreted by Html.fromHtml.
            CharSequence msg = Html.fromHtml(getResources().getString(R.string.connection_success)
                    + " <b>" + username + "</b> / <b>" + trackingCode + "</b> <br/><br/>"
                    + getResources().getString(R.string.plus_brd_success));

            // The toast is posted to the UI thread because this method runs on the connect worker.
            runOnUiThread(() -> showMessage(msg));
        }
    }

    /**
     * Same as showSuccessMessage: both hand the text to postToast.
     */
    private void showMessage(CharSequence s) {
        postToast(s);
    }

    /**
     * Plays the click sound, then closes the dialog.
     */
    private static void cancelNoBroadcastDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.cancel();
    }

    /**
     * Must run on the UI thread; it is reached only through runOnUiThread. The dialog cannot be
     * cancelled, so the OK button is the only way to close it.
     */
    private void showNoBroadcastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.pb_OPS_no_brd_at_startup)))
                .setCancelable(false).setNeutralButton(R.string.ok, DASHBOARDActivity::cancelNoBroadcastDialog);
        builder.create();

        // Skips showing while the activity is finishing or destroyed, because a dialog cannot be
        // attached to a window that is going away.
        if (!isFinishing() && !isDestroyed()) {
            builder.show();
        }
        // The issue sound plays even when the dialog was skipped.
        soundPool.play(issueSoundId, issueVolume, issueVolume, 3, 0, 1f);
    }

    /**
     * Same click-and-cancel handling for the background-location dialog built in connectOnStartup.
     */
    private static void cancelBgLocationDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.cancel();
    }

    /**
     * Closes with dismiss instead of cancel, so a cancel listener on the dialog would not run.
     */
    private static void dismissNoInternetDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    /**
     * Shown when the startup connection does not end with response code 2. Unlike the other
     * startup dialogs it can be cancelled with back.
     */
    private void showCantDownloadPoisDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.cant_dl_userPOIs_no_conn_at_startup)))
                .setCancelable(true).setNeutralButton(R.string.ok, DASHBOARDActivity::dismissNoInternetDialog);
        builder.create();

        if (!isFinishing() && !isDestroyed()) {
            builder.show();
        }
        soundPool.play(issueSoundId, issueVolume, issueVolume, 3, 0, 1f);
    }

    /**
     * Shown when the network is down at startup; it cannot be cancelled, so only OK closes it.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(Html.fromHtml(getResources().getString(R.string.pb_internet_no_conn_at_startup)))
                .setCancelable(false).setNeutralButton(R.string.ok, DASHBOARDActivity::dismissDialog);

        builder.create();

        if (!isFinishing() && !isDestroyed()) {
            builder.show();
        }
        soundPool.play(issueSoundId, issueVolume, issueVolume, 3, 0, 1f);
    }

    /**
     * Same as dismissNoInternetDialog: it plays the click sound and dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
        dialog.dismiss();
    }

    /**
     * Runs on a worker at every resume. If no connected targets entry exists and CONNECT_STARTUP
     * is on, it connects with the stored credentials, records the connection and may start
     * broadcasting. Otherwise it only shows the broadcast notification again if a broadcast is
     * running.
     */
    private void connectOnStartup() {
        try {
            // A short delay before the targets map and the service state are read.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean hasConnectedTarget = false;
        // Unlike the broadcast refresher, this loop does not break early; the result is the same,
        // true if any entry's first field is "2".
        for (Map.Entry<String, String[]> entry : targets.entrySet()) {
            if (entry.getValue()[0].equals("2")) {
                hasConnectedTarget = true;
            }
        }

        // An existing connection or the preference being off skips the startup connection
        // entirely.
        if (!hasConnectedTarget && prefs.getBoolean("CONNECT_STARTUP", false)) {

            // No server call is tried without a network; the user gets a dialog instead.
            if (!isNetworkDown(DASHBOARDActivity.this)) {

                ServerResponse response;
                String creationDate = "";
                // -50 is below the retry threshold of -10, so if no response were ever read it
                // would still count as a failure.
                int responseCode = -50;
                String username = prefs.getString("USER_ID", "");
                String password = prefs.getString("USER_PWD", "");
                String trackingCode = prefs.getString("USER_TRACKING_CODE", "");

                // Up to 20 attempts, 400 ms apart. A code below -10 is retried; any code of -10 or
                // above ends the loop at once, success or not. The sleeps alone add up to about 8
                // s in the worst case.
                int maxTries = 20;
                int counter = 0;
                while (counter < maxTries) {
                    response = TargetServerClient.connectTarget(username, password, trackingCode);
                    responseCode = response.getCode();
                    creationDate = response.getValue();
                    // The sleep comes after this check, so a good first answer returns without any
                    // delay.
                    if (responseCode >= -10) {
                        break;
                    }

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    counter++;
                }


                // Only code 2 counts as connected. Any other result, including running out of
                // retries, shows the cannot-download dialog.
                if (responseCode == 2) {

                    // Target retrieval is started asynchronously, so this thread goes on without
                    // waiting for it.
                    TargetServerClient.retrieveTargetsAsync(username, trackingCode);

                    // The layout matches what the refreshers read: index 0 is the connection
                    // marker "2", then the password and the creation date.
                    String[] targetDetails = new String[3];
                    targetDetails[0] = "2";
                    targetDetails[1] = password;
                    targetDetails[2] = creationDate;

                    // The key is user/tracking code, so reconnecting with the same pair replaces the old
                    // entry.
                    targets.put(username + '/' + trackingCode, targetDetails);

                    // The position service gets the same credentials so that its own server calls
                    // use this connection.
                    positionService.setCredentials(username, password, trackingCode);


                    // Automatic broadcasting is attempted only when BRD_ONCE_CONN is set and the
                    // service is not already broadcasting.
                    if (prefs.getBoolean("BRD_ONCE_CONN", false) && !positionService.isBroadcasting()) {

                        // From Android 10 on, background location is a separate permission.
                        // Without it, broadcasting is not started and a dialog explains what is
                        // needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && ContextCompat.checkSelfPermission(this,
                                        "android.permission.ACCESS_BACKGROUND_LOCATION")
                                != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                            alert.setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(getResources().getString(R.string.dialog_insufficient_permission_title))
                                    .setMessage(Html.fromHtml(getResources().getString(R.string.dialog_required_permission_bg_pos), Html.FROM_HTML_MODE_LEGACY))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), DASHBOARDActivity::cancelBgLocationDialog);

                            // A dialog needs the UI thread's looper; this runs on the connect worker.
                            runOnUiThread(() -> {
                                AlertDialog alertDialog = alert.create();

                                if (!isFinishing() && !isDestroyed()) {
                                    alertDialog.show();
                                }
                            });
                            // Played from the worker right away, independent of whether the posted
                            // dialog is later shown.
                            soundPool.play(issueSoundId, issueVolume, issueVolume, 3, 0, 1f);
                        } else {


                            // Called directly on this worker thread, which is where its polling
                            // loop must run.
                            startBroadcastOnConnect(username, trackingCode);

                        }

                    } else {

                        // Connected without automatic broadcasting, so only the connection itself
                        // is announced.
                        CharSequence msg2 = Html.fromHtml(getResources().getString(R.string.connection_success) + " <b>" + username + "</b> / <b>" + trackingCode + "</b> ");
                        runOnUiThread(() -> showSuccessMessage(msg2));
                    }
                } else {

                    // Dialogs need the UI thread, so each failure dialog is posted there.
                    runOnUiThread(DASHBOARDActivity.this::showCantDownloadPoisDialog);
                }
            } else {

                runOnUiThread(DASHBOARDActivity.this::showNoInternetDialog);
            }

        } else {

            // In this branch either a connection already exists or startup connection is off, so
            // the only job left is to show the broadcast notification again while broadcasting.
            if (positionService != null) {
                if (positionService.isBroadcasting()) {
                    int interval = getResources().getInteger(R.integer.in_app_brd_interval_default);
                    String brdIntervalString = interval / 1000 + " SEC";
                    String title = getResources().getString(R.string.notification_broadcast);
                    String text = getResources().getString(R.string.notification_broadcastInterval) + "  " + brdIntervalString;
                    positionService.showNotification(title, true, text);
                }
            } else {
                // wait until the position service is bound
                while (!bound) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The null check is repeated because bound turning true does not by itself prove
                // the service reference is set.
                if (positionService != null && positionService.isBroadcasting()) {
                    int interval = getResources().getInteger(R.integer.in_app_brd_interval_default);
                    String brdIntervalString = interval / 1000 + " SEC";
                    String title = getResources().getString(R.string.notification_broadcast);
                    String text = getResources().getString(R.string.notification_broadcastInterval) + "  " + brdIntervalString;
                    positionService.showNotification(title, true, text);
                }
            }
        }
    }

    /**
     * Success text from connectOnStartup, shown through postToast on the UI thread.
     */
    private void showSuccessMessage(CharSequence s) {
        postToast(s);
    }

    /**
     * operation selects the event. 10 means active, 12 means not active with notifLevel as a severity, 13
     * plays an alert at notifLevel 0, and 49 and 50 report codes 601 or 699. Other values are
     * ignored.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void handleBroadcast(int operation, int notifLevel, int code) {
        // The theme is read once per event and selects both colours and button drawables. Values
        // other than 1 to 3 get the orange-theme resources, matching applyTheme.
        int theme = prefs.getInt("APP_THEME", 1);


        switch (operation) {
            // Active: green text and indicator, a standard button background instead of the
            // critical one, and every sequence image dimmed, so all seven show the resting state.
            case 10:

                if (theme < 4) {
                    opsStatusText.setTextColor(getResources().getColor(R.color.myGreen));
                } else {
                    opsStatusText.setTextColor(getResources().getColor(R.color.myGreenTheme4));
                }

                opsIndicator.setImageResource(R.drawable.mm_ball_indicator_green);

                opsStatusText.setText(getResources().getText(R.string.active));

                if (theme == 1) {
                    infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_standard_states));
                    infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme1));
                } else if (theme == 2 || theme == 3) {
                    infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_standard_states));
                    infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
                } else {
                    infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_standard_states));
                    infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));
                }

                seqImage1.setAlpha(0.3f);
                seqImage2.setAlpha(0.3f);
                seqImage3.setAlpha(0.3f);
                seqImage4.setAlpha(0.3f);
                seqImage5.setAlpha(0.3f);
                seqImage6.setAlpha(0.3f);
                seqImage7.setAlpha(0.3f);
                break;

            case 49:
                // The interruption sound plays for every code; only codes 601 and 699 also show a
                // toast explaining why the position is out of date.
                soundPool.play(interruptionSoundId, interruptionVolume, interruptionVolume, 1, 0, 1f);

                if (code == 601) {
                    CharSequence msg2 = TextUtils.concat(
                            Html.fromHtml(getResources().getString(R.string.positionOutOfDate)),
                            Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                            Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));

                    postToast(msg2);
                } else if (code == 699) {
                    CharSequence msg2 = TextUtils.concat(
                            Html.fromHtml(getResources().getString(R.string.positionOutOfDate)),
                            Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                            Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));

                    postToast(msg2);
                }

                break;

            // Same two codes as case 49, but reported in a dialog through showMessageDialog and
            // without a sound.
            case 50:

                if (code == 601) {
                    CharSequence msg2 = TextUtils.concat(
                            Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                            Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                            Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));

                    showMessageDialog(this, msg2);
                } else if (code == 699) {
                    CharSequence msg2 = TextUtils.concat(
                            Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                            Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                            Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));

                    showMessageDialog(this, msg2);
                }

                break;

            case 13:
                // Priority 4 is the highest used in this class, so the bleep is the last sound the
                // pool would drop when its streams run short.
                if (notifLevel == 0) {
                    soundPool.play(bleepSoundId, criticalErrorVolume, criticalErrorVolume, 4, 0, 1f);

                }
                break;

            case 12:

                opsStatusText.setTextColor(getResources().getColor(R.color.myRed));

                opsIndicator.setImageResource(R.drawable.mm_ball_indicator_red);

                // Level 0 is the critical case: full standby text, every sequence image lit and
                // the critical-error button background. Other levels show a numbered standby and
                // light only part of the column.
                if (notifLevel == 0) {

                    opsStatusText.setText(R.string.standby_full);

                    seqImage1.setAlpha(1.0f);
                    seqImage2.setAlpha(1.0f);
                    seqImage3.setAlpha(1.0f);
                    seqImage4.setAlpha(1.0f);
                    seqImage5.setAlpha(1.0f);
                    seqImage6.setAlpha(1.0f);
                    seqImage7.setAlpha(1.0f);

                    if (theme == 1) {
                        infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_theme1_critical_error_states));
                        infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme1));
                    } else if (theme == 2 || theme == 3) {
                        infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_critical_error_states));
                        infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_theme2));
                    } else {
                        infoOpsButton.setBackground(getResources().getDrawable(R.drawable.button_orangetheme_critical_error_states));
                        infoOpsButton.setTextColor(getResources().getColor(R.color.button_color_orangeTheme));
                    }


                } else {

                    // For example, level 9 shows the standby string followed by "-9".
                    opsStatusText.setText(getResources().getString(R.string.standby) + "-" + notifLevel);

                    // Images 1 to 6 form a scale. Level 3 or less, negatives included, lights all
                    // six; 4 and 5 dim image 1; 6 and 7 dim images 1 and 2; 8 and 9 dim three; 10
                    // and 11 dim four; 12 and 13 dim five; 14 and above dim all six.
                    if (notifLevel <= 3) {
                        seqImage1.setAlpha(1.0f);
                        seqImage2.setAlpha(1.0f);
                        seqImage3.setAlpha(1.0f);
                        seqImage4.setAlpha(1.0f);
                        seqImage5.setAlpha(1.0f);
                        seqImage6.setAlpha(1.0f);
                    } else if (notifLevel > 5) {
                        if (notifLevel <= 7) {
                            seqImage1.setAlpha(0.3f);
                            seqImage2.setAlpha(0.3f);
                            seqImage3.setAlpha(1.0f);
                            seqImage4.setAlpha(1.0f);
                            seqImage5.setAlpha(1.0f);
                            seqImage6.setAlpha(1.0f);
                        } else if (notifLevel <= 9) {
                            seqImage1.setAlpha(0.3f);
                            seqImage2.setAlpha(0.3f);
                            seqImage3.setAlpha(0.3f);
                            seqImage4.setAlpha(1.0f);
                            seqImage5.setAlpha(1.0f);
                            seqImage6.setAlpha(1.0f);
                        } else if (notifLevel <= 11) {
                            seqImage1.setAlpha(0.3f);
                            seqImage2.setAlpha(0.3f);
                            seqImage3.setAlpha(0.3f);
                            seqImage4.setAlpha(0.3f);
                            seqImage5.setAlpha(1.0f);
                            seqImage6.setAlpha(1.0f);
                        } else if (notifLevel <= 13) {
                            seqImage1.setAlpha(0.3f);
                            seqImage2.setAlpha(0.3f);
                            seqImage3.setAlpha(0.3f);
                            seqImage4.setAlpha(0.3f);
                            seqImage5.setAlpha(0.3f);
                            seqImage6.setAlpha(1.0f);
                        } else {
                            seqImage1.setAlpha(0.3f);
                            seqImage2.setAlpha(0.3f);
                            seqImage3.setAlpha(0.3f);
                            seqImage4.setAlpha(0.3f);
                            seqImage5.setAlpha(0.3f);
                            seqImage6.setAlpha(0.3f);
                        }
                    } else {
                        // This branch covers only levels 4 and 5, the range left between the two
                        // tests above.
                        seqImage1.setAlpha(0.3f);
                        seqImage2.setAlpha(1.0f);
                        seqImage3.setAlpha(1.0f);
                        seqImage4.setAlpha(1.0f);
                        seqImage5.setAlpha(1.0f);
                        seqImage6.setAlpha(1.0f);
                    }

                    // Image 7 stays lit for every non-zero level, so the column never goes fully
                    // dark here.
                    seqImage7.setAlpha(1.0f);


                }
                break;
        }
    }

    /**
     * Each navigation button plays the button sound first; these screens open on top of the
     * dashboard, which is not finished.
     */
    private void openExternalTargets(View v) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1);
        startActivity(new Intent(DASHBOARDActivity.this, ExternalTargetsActivity.class));
    }

    private void openConnectedTargets(View v) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1);
        Intent intent = new Intent(DASHBOARDActivity.this, ConnectedTargetActivity.class);
        startActivity(intent);
    }

    private void openPositionService(View v) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1);
        startActivity(new Intent(DASHBOARDActivity.this, PositionServiceActivity.class));
    }

    /**
     * The negative button carries "yes" and exits; the positive button carries "cancel" and only
     * plays the click sound, and the dialog closes by itself after either.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.exit_despite_broadcasting_title);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.exit_despite_broadcasting_text)))
                .setNegativeButton(getResources().getString(R.string.yes), (dialog, which) -> {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
                    exitApp();
                })
                .setPositiveButton(getString(R.string.cancel),
                        (dialog, which) -> {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1);
                        });

        // Unlike the startup dialogs, this one is shown without a finishing check, since it is
        // reached only from a back press on the live activity.
        builder.create().show();
    }

    /**
     * Offers the four display screens in a list. Every choice starts its screen and finishes the
     * dashboard, except when the heading prompt rejects its input.
     */
    private void showDisplayDialog(View v) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);

        final Dialog dialog = new Dialog(DASHBOARDActivity.this);

        dialog.setContentView(R.layout.listview_select_radars);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.select_display);
        // The dialog is shown before the adapter is set; the list fills in once the adapter is
        // attached below.
        dialog.show();

        String[] radars = getResources().getStringArray(R.array.dialog_array_select_radar);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(DASHBOARDActivity.this, R.layout.select_radar_item_font, radars);

        ListView listView = dialog.findViewById(R.id.listViewRadars);
        listView.setAdapter(adapter);
        // List positions follow the order of the string array, so reordering that array changes
        // which screen each row opens.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
            if (position == 0) {
                startActivity(new Intent(DASHBOARDActivity.this, GmapActivity.class));
                finish();
            } else if (position == 1) {
                // A muted media stream only triggers a warning toast; the screen is opened either
                // way.
                if (((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    Toast.makeText(DASHBOARDActivity.this,
                            getResources().getString(R.string.volume_muted),
                            Toast.LENGTH_LONG).show();
                }
                startActivity(new Intent(DASHBOARDActivity.this, MarineRadarActivity.class));
                finish();
            } else if (position == 2) {

                // Without sensors, the user types a heading into azimuth first; with sensors the
                // screen opens directly.
                if (!sensorsAvailable) {
                    // no compass: ask the user for the heading
                    View noCompassDlgView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_no_compass_what_heading, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK);
                    dialogBuilder.setCancelable(false).setTitle(R.string.heading_required).setView(noCompassDlgView);
                    EditText editTextHDG = noCompassDlgView.findViewById(R.id.editHDG);
                    dialogBuilder.setNegativeButton(R.string.ok,
                            (dialogInterface, i) -> {
                                soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

                                // Empty or non-numeric input closes the dialog and stays here.
                                try {
                                    // The parsed value is stored in azimuth before the
                                    // muted-volume check, so a valid entry is set even though the
                                    // check may still show a toast.
                                    azimuth = Float.parseFloat(editTextHDG.getText().toString().trim());
                                } catch (NumberFormatException e) {
                                    return;
                                }


                                if (((AudioManager) getSystemService(AUDIO_SERVICE))
                                        .getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                                    Toast.makeText(DASHBOARDActivity.this,
                                            getResources().getString(R.string.volume_muted),
                                            Toast.LENGTH_LONG).show();
                                }
                                // The dashboard is finished as soon as the new screen is started,
                                // so back from it does not return here.
                                startActivity(new Intent(DASHBOARDActivity.this, AliensMTactivity.class));
                                finish();
                            });
                    dialogBuilder.show();
                } else {

                    if (((AudioManager) getSystemService(AUDIO_SERVICE))
                            .getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        Toast.makeText(DASHBOARDActivity.this,
                                getResources().getString(R.string.volume_muted),
                                Toast.LENGTH_LONG).show();
                    }
                    startActivity(new Intent(DASHBOARDActivity.this, AliensMTactivity.class));
                    finish();
                }
            } else if (position == 3) {
                startActivity(new Intent(DASHBOARDActivity.this, CompassActivity.class));
                finish();
            }
            // Dismisses the list dialog for every row, including when the heading dialog is still
            // open on top.
            dialog.dismiss();
        });

    }

    /**
     * Extras list: row 0 cycles the theme in place, rows 1 to 3 open other screens or links, and
     * row 4 shows the welcome text without its checkbox.
     */
    private void showExtraMenu(View v) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1f);

        final Dialog dialog = new Dialog(DASHBOARDActivity.this);

        dialog.setContentView(R.layout.listview_extra_menu);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.extras_dialog_title);
        dialog.show();

        String[] menuItems = getResources().getStringArray(R.array.dialog_array_extra_menu_items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(DASHBOARDActivity.this, R.layout.select_radar_item_font , menuItems);

        ListView listView = dialog.findViewById(R.id.listViewID);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);

            if (position == 0) {

                // Same cycle as cycleTheme, 1 to 2 to 3 to 4 and then back to 1, with any other
                // value going to 1, but without the theme-switch sound.
                int appTheme = prefs.getInt("APP_THEME", 1);
                if (appTheme == 1) {
                    prefs.edit().putInt("APP_THEME", 2).apply();

                } else if (appTheme == 2) {
                    prefs.edit().putInt("APP_THEME", 3).apply();

                } else if (appTheme == 3) {
                    prefs.edit().putInt("APP_THEME", 4).apply();
                } else {

                    prefs.edit().putInt("APP_THEME", 1).apply();
                }


                applyTheme();
            } else if (position == 1) {
                Intent externalTargetsIntent = new Intent(DASHBOARDActivity.this, ExternalTargetsActivity.class);
                // The integer extra tells the targets screen it was opened from this menu rather
                // than from the main button.
                externalTargetsIntent.putExtra("com.privonor.lockonme.org", 1);
                startActivity(externalTargetsIntent);
            } else if (position == 2) {
                // Addresses come from string resources, so the destinations can be changed without
                // touching this code.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.userguideURL)));
                startActivity(browserIntent);
            } else if (position == 3) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.contactURL)));
                startActivity(browserIntent);
            } else if (position == 4) {
                // Reuses the welcome dialog layout; the checkbox in it is hidden below, because
                // this is the on-demand copy of that message.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dlgView = inflater.inflate(R.layout.dialog_welcome_message, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(DASHBOARDActivity.this, AlertDialog.THEME_HOLO_DARK)
                        .setTitle(R.string.welcome_dialog_title)
                        .setCancelable(false)
                        .setView(dlgView)
                        .setNeutralButton(R.string.ok, (dialog1, which) -> {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 1, 0, 1f);
                            dialog1.cancel();
                        });

                // parts 2, 4 and 6 of the message are shown bold and blue
                Spanned message2 = Html.fromHtml(getResources().getString(R.string.first_time_message2));
                SpannableString highlighted2 = new SpannableString(message2);
                highlighted2.setSpan(new StyleSpan(Typeface.BOLD), 0, message2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlighted2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, message2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Spanned message4 = Html.fromHtml(getResources().getString(R.string.first_time_message4));
                SpannableString highlighted4 = new SpannableString(message4);
                highlighted4.setSpan(new StyleSpan(Typeface.BOLD), 0, message4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlighted4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, message4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Spanned message6 = Html.fromHtml(getResources().getString(R.string.first_time_message6));
                SpannableString highlighted6 = new SpannableString(message6);
                highlighted6.setSpan(new StyleSpan(Typeface.BOLD), 0, message6.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlighted6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LOMblue)), 0, message6.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The seven parts are joined in order, with a space after parts 3 and 5, so the
                // highlighted spans keep their styling inside one CharSequence.
                CharSequence aboutMsgText = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.first_time_message1)),
                        highlighted2,
                        Html.fromHtml(getResources().getString(R.string.first_time_message3)), " ",
                        highlighted4,
                        Html.fromHtml(getResources().getString(R.string.first_time_message5)), " ",
                        highlighted6,
                        Html.fromHtml(getResources().getString(R.string.first_time_message7)));

                TextView dialogTextView = dlgView.findViewById(R.id.welcome_dialog_text);
                dialogTextView.setText(aboutMsgText);
                CheckBox checkBox = dlgView.findViewById(R.id.checkbox_welcome);
                // GONE also removes the checkbox's space from the layout, so the text fills the
                // dialog.
                checkBox.setVisibility(View.GONE);

                // The movement method is set after show so that links in the message respond to
                // taps.
                alert.show();
                TextView tv = dlgView.findViewById(R.id.welcome_dialog_text);
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                // Fixed volume of 0.54 rather than one of the ratios loaded from resources.
                soundPool.play(magicSoundId, 0.54f, 0.54f, 1, 0, 1f);

            }

            // Closes the extras list after any row, whether or not that row opened something.
            dialog.dismiss();
        });

    }


    /**
     * Any tap on a sequence image plays the sequence sound and re-applies the current theme, which
     * re-runs the OPS status update and its sweep.
     */
    class SequenceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            soundPool.play(sequenceSoundId, sequenceVolume, sequenceVolume, 1, 0, 1);

            // Nothing here depends on which image was tapped, so the whole column behaves as one
            // button.
            applyTheme();

        }
    }

    /**
     * Advances APP_THEME by one and redraws. Values outside 1 to 3 go back to 1, so a stored 4 or
     * an unexpected 7 both become 1.
     */
    private void cycleTheme(View v) {
        soundPool.play(digitalButtonSoundId, themeVolume, themeVolume, 3, 0, 1f);
        final int theme = prefs.getInt("APP_THEME", 1);
        // The new theme is saved with apply before applyTheme runs; applyTheme reads the
        // preference straight back, so it sees the new value at once.
        if (theme == 1) {
            prefs.edit().putInt("APP_THEME", 2).apply();
        } else if (theme == 2) {
            prefs.edit().putInt("APP_THEME", 3).apply();
        } else if (theme == 3) {
            prefs.edit().putInt("APP_THEME", 4).apply();
        } else {
            prefs.edit().putInt("APP_THEME", 1).apply();
        }
        applyTheme();
    }

}
