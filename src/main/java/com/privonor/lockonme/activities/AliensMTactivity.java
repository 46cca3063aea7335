/*
 * Drives a full-screen radar readout: it shows the distance to the nearest target, a range scale
 * that can follow that distance or be fixed by hand, and status lines for own position, connection
 * and lock. While the static running flag is true, three loops feed the views: refreshTask reposts
 * itself on the handler every 1.5 s, a TargetCounter thread recounts targets every 3 s, and a
 * one-shot thread refreshes the status text after 3 s. onResume sets running and starts all three;
 * onPause, onStop and onDestroy clear it, so each loop ends on its next pass. Layout positions are
 * scaled from a 700 by 400 reference frame to the real screen size.
 */
package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privonor.lockonme.R;

import java.util.Map;

public class AliensMTactivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance; the TargetCounter loop and refreshTask check it
     * on each pass and stop once it is false.
     */
    public static boolean running = false;
    private static int beepSoundId;
    private static int interfaceClickSoundId;
    /**
     * Set in onCreate only when the music stream is not muted; if the stream is at 0 it keeps its
     * earlier value, which is 0 on first use.
     */
    private static float soundVolume;

    /**
     * rangeLabels, rangeChoices and rangeValues are parallel: index 0 is 20000 km and index 10 is
     * 50 m. Only rangeChoices and rangeValues have index 11, AUTO, whose value is -1.
     */
    private static final String[] rangeLabels = {
            "20000km", "5000km", "1000km", "500km", "100km", "15km", "5km",
            "1km", "500m", "100m", "50m"};
    private static final String[] rangeChoices = {
            "20000 km", "5000 km", "1000 km", "500 km", "100 km", "15 km", "5 km",
            "1 km", "500 m", "100 m", "50 m", "AUTO"};
    private static final int[] rangeValues = {
            20000000, 5000000, 1000000, 500000, 100000, 15000, 5000, 1000, 500, 100, 50, -1};

    private TextView posCaption;
    private TextView ownPosStatus;
    private TextView ctarCaption;
    private TextView ctarStatus;
    private TextView tmsCaption;
    private TextView tmsStatus;
    private TextView rangeValue;
    private TextView autoRangeCaption;
    private TextView distUnits;
    private TextView distDecimals;
    private TextView distUnity;

    private int screenWidth;
    private int screenHeight;
    /**
     * Radar center in pixels; centerY is 300 rows down in the 400-row reference frame, so 600 on
     * an 800-pixel-high screen.
     */
    private int centerX;
    private int centerY;
    private float radarRadius;
    private int iconWidth;
    private int iconHeight;

    /**
     * Music stream volume when the screen was created, put back in onDestroy only if volumeChanged
     * is set.
     */
    private int savedVolume;
    private final Handler handler = new Handler();
    /**
     * Guards the one-time placement in onWindowFocusChanged.
     */
    private boolean layoutDone = false;
    private boolean autoRange = true;
    /**
     * Range in meters handed to updateTargetPositions; -1 when nothing is in range. It is written
     * here by the dialog, and by updateRangeLabel while autoRange is on.
     */
    private int manualRangeMeters = -1;
    private boolean volumeChanged = false;

    /**
     * Opens a single-choice dialog of ranges with the current one preselected; each tap plays the
     * click sound.
     */
    View.OnClickListener rangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            soundPool.play(interfaceClickSoundId, soundVolume, soundVolume, 1, 0, 1);

            AlertDialog.Builder rangeSelector = new AlertDialog.Builder(AliensMTactivity.this, AlertDialog.THEME_HOLO_DARK);

            rangeSelector.setTitle(R.string.selectRange)
                    .setCancelable(true)
                    .setNeutralButton(R.string.cancel, (dialog, id) -> {
                        soundPool.play(interfaceClickSoundId, soundVolume, soundVolume, 1, 0, 1);
                        dialog.cancel();
                    });

            // Maps the current range back to its index in rangeChoices. Any value not listed,
            // including -1, selects AUTO (11).
            int rangeIndex;
            switch (AliensMTactivity.this.manualRangeMeters) {
                case 50: rangeIndex = 10; break;
                case 100: rangeIndex = 9; break;
                case 500: rangeIndex = 8; break;
                case 1000: rangeIndex = 7; break;
                case 5000: rangeIndex = 6; break;
                case 15000: rangeIndex = 5; break;
                case 100000: rangeIndex = 4; break;
                case 500000: rangeIndex = 3; break;
                case 1000000: rangeIndex = 2; break;
                case 5000000: rangeIndex = 1; break;
                case 20000000: rangeIndex = 0; break;
                default: rangeIndex = 11; break;
            }

            // AUTO only sets the flag and caption and leaves manualRangeMeters as it is;
            // refreshTask then overwrites it on its next auto pass. Any other choice fixes both
            // the range and its label.
            rangeSelector.setSingleChoiceItems(rangeChoices, rangeIndex, (dialog, whichRange) -> {
                soundPool.play(interfaceClickSoundId, soundVolume, soundVolume, 1, 0, 1);

                if (whichRange == 11) {
                    AliensMTactivity.this.autoRange = true;
                    AliensMTactivity.this.autoRangeCaption.setText("AUTO RNG");
                } else {
                    AliensMTactivity.this.autoRange = false;
                    AliensMTactivity.this.manualRangeMeters = rangeValues[whichRange];
                    AliensMTactivity.this.rangeValue.setText(" " + rangeLabels[whichRange]);

                    AliensMTactivity.this.autoRangeCaption.setText("MAN RNG");
                }

                dialog.dismiss();
            });

            AlertDialog rangeChoiceDialog = rangeSelector.create();
            rangeChoiceDialog.show();
        }
    };

    /**
     * Counts tracked targets on a background thread and posts the resulting lock state to the UI
     * thread.
     */
    private class TargetCounter implements Runnable {
        /**
         * Real targets take priority over fixed ones: with 1 real and 3 fixed, LCKDON is shown;
         * with 0 real and 2 fixed, FIXED; with neither, standby.
         */
        private void updateCounts(int realTotal, int fixedTotal) {
            if (realTotal > 0) {
                tmsStatus.setText(getResources().getString(R.string.LCKDON));
            } else if (fixedTotal > 0) {
                tmsStatus.setText(getResources().getString(R.string.FIXED));
            } else {
                tmsStatus.setText(getResources().getString(R.string.standby));
            }
        }

        /**
         * Synchronized on the shared TargetCounter instance, so a thread started by a later
         * onResume blocks here until the previous thread has left its loop.
         */
        @Override
        public synchronized void run() {
            try {
                // First count comes 3 s after start.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Exits after the sleep that follows running turning false.
            while (running) {
                int realTargetCount = 0;
                int fixedTargetCount = 0;

                for (Map.Entry<String, String[]> targetDetails : targetInfo.entrySet()) {
                    // Field 7 of each entry is its type tag; the five tags listed count as fixed,
                    // userPOI counts as neither, and any other tag counts as real.
                    if (targetDetails.getValue()[7].equals("SMStarget")
                            || targetDetails.getValue()[7].equals("MGRStarget")
                            || targetDetails.getValue()[7].equals("DTMFtarget")
                            || targetDetails.getValue()[7].equals("LATLONtarget")
                            || targetDetails.getValue()[7].equals("USERFIXPOS")) {
                        fixedTargetCount += 1;
                    } else if (!targetDetails.getValue()[7].equals("userPOI")) {
                        realTargetCount += 1;
                    }
                }

                // Effectively final copies so the lambda can capture them.
                int realTotal = realTargetCount;
                int fixedTotal = fixedTargetCount;
                runOnUiThread(() -> updateCounts(realTotal, fixedTotal));

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static and replaced in onCreate; each onResume starts a new thread on it.
     */
    private static Runnable targetCountTask;

    /**
     * Reference frame sizes and offsets that onCreate and onWindowFocusChanged scale to the real
     * screen.
     */
    private final int refHeight = 400;
    private final int refWidth = 700;
    private final int refOffsetA = 100;
    private final int refOffsetB = 38;
    private final int refOffsetC = 110;
    private final int refSpan = 800;
    private final double refScale = 362.0;
    private final int refHalfSpan = 600;
    private final int refDelay = 1500;

    /**
     * Runs on the handler's looper: it redraws targets, updates the auto range and the distance
     * readout, and reposts itself every 1.5 s while running.
     */
    private final Runnable refreshTask = new Runnable() {
        // Picks the smallest scale that still holds the nearest target. Example: nearestDistance
        // 750 fails each test until < 1000, giving index 7, so the label is "1km" and the range
        // 1000 m.
        private void updateRangeLabel() {
            int rangeIndex = -1;
            if (nearestDistance < 50f) {
                rangeIndex = 10;
            } else if (nearestDistance < 100f) {
                rangeIndex = 9;
            } else if (nearestDistance < 500f) {
                rangeIndex = 8;
            } else if (nearestDistance < 1000f) {
                rangeIndex = 7;
            } else if (nearestDistance < 5000f) {
                rangeIndex = 6;
            } else if (nearestDistance < 15000f) {
                rangeIndex = 5;
            } else if (nearestDistance < 100000f) {
                rangeIndex = 4;
            } else if (nearestDistance < 500000f) {
                rangeIndex = 3;
            } else if (nearestDistance < 1000000f) {
                rangeIndex = 2;
            } else if (nearestDistance < 5000000f) {
                rangeIndex = 1;
            } else if (nearestDistance < 21000000f) {
                rangeIndex = 0;
            }

            // At or beyond the bound no scale applies, so the label reads " -" and the range is
            // -1.
            if (rangeIndex != -1) {
                AliensMTactivity.this.rangeValue.setText(" " + rangeLabels[rangeIndex]);
                AliensMTactivity.this.manualRangeMeters = rangeValues[rangeIndex];
            } else {
                AliensMTactivity.this.rangeValue.setText(" -");
                AliensMTactivity.this.manualRangeMeters = -1;
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            if (running) {
                // Receives the radius, current range, center and icon size, all computed in
                // onCreate.
                updateTargetPositions(radarRadius, manualRangeMeters,
                        centerX, centerY, iconWidth, iconHeight);

                // With a manual range, both the label and manualRangeMeters keep the user's
                // choice.
                if (autoRange) {
                    AliensMTactivity.this.runOnUiThread(() -> updateRangeLabel());
                }

                // The readout is split into a whole part and a decimal part taken from the string
                // form of the number.
                if (targetInfo.size() > 0 && nearestDistance < 21000000) {
                    String formatted = Double.toString(nearestDistance);
                    String distanceText;
                    String decimalPart;

                    // Under 10: one digit padded with two spaces and up to two decimals, so 3.25
                    // gives "  3" and "_25", and 3.5 gives "  3" and "_5".
                    if (nearestDistance < 10f) {
                        distanceText = "  " + formatted.substring(0, 1);
                        if (formatted.length() > 3) {
                            decimalPart = "_" + formatted.substring(2, 4);
                        } else {
                            decimalPart = "_" + formatted.substring(2, 3);
                        }
                    } else if (nearestDistance < 100f) {
                        // Under 100: two digits, so 42.75 gives "42" and "_75", and 42.5 gives
                        // "42" and "_5".
                        distanceText = formatted.substring(0, 2);
                        if (formatted.length() > 4) {
                            decimalPart = "_" + formatted.substring(3, 5);
                        } else {
                            decimalPart = "_" + formatted.substring(3, 4);
                        }
                    } else {
                        // 100 or more is capped at "99" and "_99".
                        distanceText = "99";
                        decimalPart = "_99";
                    }

                    AliensMTactivity.this.distUnits.setText(distanceText);
                    AliensMTactivity.this.distDecimals.setText(decimalPart);
                } else {
                    AliensMTactivity.this.distUnits.setText("");
                    AliensMTactivity.this.distDecimals.setText("_");
                }

                // Reposted only while running, so once running is false the next pass clears the
                // readout and stops the loop.
                handler.postDelayed(this, 1500);
            } else {
                AliensMTactivity.this.distUnits.setText("");
                AliensMTactivity.this.distDecimals.setText("_");
            }
        }
    };

    /**
     * Fills the own-position and connection lines from saved preferences and the current target
     * map.
     */
    private void updateStatusText() {
        if (prefs.getBoolean("OWNPOSITIONOK", false)) {
            ownPosStatus.setText(" " + getResources().getString(R.string.ON));
        } else if (prefs.getInt("info_code_OPS", 1) > 1) {
            ownPosStatus.setText(" " + getResources().getString(R.string.standby));
        }

        boolean aimPresent = false;
        // The connection counts as present when field 0 of any target equals "2".
        for (Map.Entry<String, String[]> entry : targets.entrySet()) {
            if (entry.getValue()[0].equals("2")) {
                aimPresent = true;
            }
        }

        // Broadcasting wins over a connection: BRD, then CONN, otherwise STBY.
        ctarStatus.setText(positionService.isBroadcasting() ? " BRD" : (aimPresent ? " CONN" : " STBY"));
    }

    /**
     * Runs on its own thread; it waits two 1.5 s periods (3 s in all) and then hands the status
     * update to the UI thread.
     */
    private void waitAndRefresh() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runOnUiThread(() -> updateStatusText());
    }

    /**
     * Maps a status operation code to the own-position line or to a toast. Codes 49 and 50 build
     * their toast from errorCode, and only 49 also beeps.
     */
    @Override
    protected void handleBroadcast(int operation, int counter, int errorCode) {
        if (operation == 10) {
            ownPosStatus.setText(" " + getResources().getString(R.string.ON));
        } else if (operation == 12) {
            // A nonzero counter is appended, so counter 3 shows standby followed by "-3".
            if (counter != 0) {
                ownPosStatus.setText(" " + getResources().getString(R.string.standby) + "-" + counter);
            } else {
                ownPosStatus.setText(" " + getResources().getString(R.string.standby));
            }
        } else if (operation == 13) {
            ownPosStatus.setText(" " + getResources().getString(R.string.standby));
        } else if (operation == 49) {
            soundPool.play(beepSoundId, (float) 0.7, (float) 0.7, 1, 0, 1);

            android.text.Spanned tagLabel = Html.fromHtml(getResources().getString(R.string.positionOutOfDate));
            android.text.Spanned tagNoGps = Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>");
            android.text.Spanned tagServStopped = Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>");
            android.text.Spanned tagServDetails = Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details));
            android.text.Spanned tagNoGpsDetails = Html.fromHtml(getResources().getString(R.string.location_setting_off_details));

            CharSequence message;
            switch (errorCode) {
                case 601:
                    message = android.text.TextUtils.concat(tagLabel, tagNoGps, tagNoGpsDetails);
                    break;
                case 699:
                    message = android.text.TextUtils.concat(tagLabel, tagServStopped, tagServDetails);
                    break;
                default:
                    return; // other error codes show nothing
            }

            Toast.makeText(AliensMTactivity.this, message, Toast.LENGTH_LONG).show();
        } else if (operation == 50) {
            android.text.Spanned tagLabel = Html.fromHtml(getResources().getString(R.string.issue_while_broadcast));
            android.text.Spanned tagNoGps = Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>");
            android.text.Spanned tagServStopped = Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>");
            android.text.Spanned tagServDetails = Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details));
            android.text.Spanned tagNoGpsDetails = Html.fromHtml(getResources().getString(R.string.location_setting_off_details));

            CharSequence message;
            switch (errorCode) {
                case 601:
                    message = android.text.TextUtils.concat(tagLabel, tagNoGps, tagNoGpsDetails);
                    break;
                case 699:
                    message = android.text.TextUtils.concat(tagLabel, tagServStopped, tagServDetails);
                    break;
                default:
                    return; // other error codes show nothing
            }

            Toast.makeText(AliensMTactivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the volume, looks up the views, computes screen geometry and creates the counter task;
     * the loops are started later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_tracker);

        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Example: with max 15 and saved 4, the ratio 0.267 is below 0.3, so the stream goes to 5
        // and is restored on destroy. A muted stream is left muted.
        if (savedVolume != 0) {
            // a quiet stream is raised to a third of max and the effects played softer
            if ((float) savedVolume / (float) maxVolume < 0.3) {
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 3, 0);

                volumeChanged = true;
                soundVolume = 0.09f;
            } else {
                soundVolume = 0.26f;
            }
        }

        // The hardware volume keys then adjust the same music stream the sounds are played on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        posCaption = findViewById(R.id.caption_POS);
        ownPosStatus = findViewById(R.id.textViewOwnPosService);
        ctarCaption = findViewById(R.id.caption_mt_ctar);
        ctarStatus = findViewById(R.id.textView_mt_ctar);
        tmsCaption = findViewById(R.id.caption_mt_tms);
        tmsStatus = findViewById(R.id.textView_mt_tms);
        TextView rangeCaption = findViewById(R.id.rangeTextView);

        rangeValue = findViewById(R.id.rangeValTextView);
        autoRangeCaption = findViewById(R.id.caption_autorange);

        distUnits = findViewById(R.id.dist_units);
        distDecimals = findViewById(R.id.dist_decimals);
        distUnity = findViewById(R.id.dist_unity);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        centerX = screenWidth / 2;
        centerY = 300 * screenHeight / refHeight;
        iconWidth = toPx(88);
        iconHeight = toPx(88);
        // Example with 1600 by 800 pixels: 362.0 * 1600 / 800 = 724, minus 100 * 800 / 400 = 200
        // (integer division), gives a radius of 524.
        radarRadius = (float) (refScale * ((float) screenWidth) / ((float) refSpan) - (float) (refOffsetA * screenHeight / refHeight));

        RelativeLayout.LayoutParams rangeCaptionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example with 1400 by 800 pixels: the left margin is 700 + 220 + 2 = 922, right of center
        // by the scaled 110 offset.
        rangeCaptionParams.leftMargin = screenWidth / 2 + ((refOffsetC * screenWidth) / refWidth) + 2;
        // 338 reference rows scaled, less 18: 676 - 18 = 658 on an 800-pixel-high screen.
        rangeCaptionParams.topMargin = (refOffsetB + 300) * screenHeight / refHeight - 8 - 10;
        rangeCaption.setLayoutParams(rangeCaptionParams);

        rangeValue.setText(" -");
        rangeCaption.setOnClickListener(rangeClickListener);
        rangeValue.setOnClickListener(rangeClickListener);
        autoRangeCaption.setOnClickListener(rangeClickListener);

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inScaled = false;

        // Only created here; onResume starts the thread that runs it.
        targetCountTask = new TargetCounter();
    }

    /**
     * Puts the volume back only if onCreate raised it, and stops the refresh loop and any pending
     * pass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (volumeChanged) {
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        running = false;
        handler.removeCallbacks(refreshTask);
        finish();
    }

    /**
     * Clearing running ends the loops; onResume sets it again and restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();
        running = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();

        // Must be set before the threads start, or the TargetCounter loop would exit immediately.
        running = true;

        Thread targetCounterThread = new Thread(targetCountTask);
        targetCounterThread.start();

        calibrationPending = true;
        // Sound ids are static, so each onResume reloads them and overwrites the earlier ids.
        beepSoundId = soundPool.load(this, R.raw.sci_fi_beepbutton_130_76574708, 1);
        interfaceClickSoundId = soundPool.load(this, R.raw.interface_click_240_96279908, 1);

        // Removing first keeps a second onResume from queueing a second chain of refresh passes.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 700);

        // Status lines are refreshed once, about 3 s after resuming.
        new Thread(AliensMTactivity.this::waitAndRefresh).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    /**
     * Called 600 ms after the first layout pass: it places the "m" unit to the right of the
     * decimals and reveals the status views.
     */
    private void showDistanceUnits(int decimalsWidth) {
        RelativeLayout.LayoutParams unityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses the decimals width measured before they were moved, so the unit sits 2 pixels past
        // the right edge of the decimals.
        unityParams.leftMargin = screenWidth / 2 + decimalsWidth + 2;
        // Puts the unit's bottom edge 7 pixels above the bottom of the whole-number view.
        unityParams.topMargin = (distUnits.getBottom() - distUnity.getHeight()) - 7;

        distUnity.setLayoutParams(unityParams);
        distUnity.setText("m");
        distUnity.setVisibility(View.VISIBLE);

        ownPosStatus.setVisibility(View.VISIBLE);
        ctarCaption.setVisibility(View.VISIBLE);
        ctarStatus.setVisibility(View.VISIBLE);
        tmsCaption.setVisibility(View.VISIBLE);
        tmsStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first call places the views, whatever hasFocus is, because layoutDone is set
        // after every call.
        if (!layoutDone) {
            int animationDuration = 600;
            // Read before the new layout params are applied; showDistanceUnits uses this value.
            int decimalsWidth = distDecimals.getWidth();

            RelativeLayout.LayoutParams decimalsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Decimals start at the horizontal center on the radar center row, so the decimal
            // point lines up with the center.
            decimalsParams.leftMargin = (screenWidth / 2);
            decimalsParams.topMargin = 300 * screenHeight / refHeight;
            distDecimals.setLayoutParams(decimalsParams);

            RelativeLayout.LayoutParams posCaptionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Mirrors the range caption: the POS caption's right edge ends the scaled 110 offset
            // plus 51 pixels left of center.
            posCaptionParams.setMargins(screenWidth / 2 - (refOffsetC * screenWidth / refWidth) - posCaption.getWidth() - 51,
                    (refOffsetB + 300) * screenHeight / refHeight - 18, 0, 0);
            posCaption.setLayoutParams(posCaptionParams);
            posCaption.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams unitsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Whole digits end 5 pixels left of center and sit 12 pixels higher than the decimals.
            unitsParams.leftMargin = (screenWidth / 2) - distUnits.getWidth() - 5;
            unitsParams.topMargin = 300 * screenHeight / refHeight - 12;
            distUnits.setLayoutParams(unitsParams);

            // The delay lets the layout settle before the unit is placed from measured sizes.
            distUnity.postDelayed(() -> {
                showDistanceUnits(decimalsWidth);
            },
                    animationDuration);
        }

        layoutDone = true;
    }
}
