/*
 * Runs a radar-style screen that draws contacts, shows own position and status texts, and lets the
 * user step through contacts and pick a display range. onCreate sizes a square radar area and
 * wires the buttons. onResume resets every readout to "-" and starts three worker loops (sonar
 * ping, contact counts and selection, own position) plus a Handler refresh that repositions
 * contacts and picks the automatic range. All of these stop once radarActive turns false. Power-up
 * and power-down switch images in timed stages, and the green power image's visibility is the flag
 * each stage checks. The selected contact is kept as "1" in slot 16 of its targetInfo array, and
 * the prev/next buttons move that mark among entries whose slot 10 is "visible".
 */
package com.privonor.lockonme.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.server.CoordinateConverter;

import com.privonor.lockonme.R;
import com.privonor.lockonme.other.SurfaceViewMarineRadar;

import java.util.Map;
import java.util.Objects;

import listeners.PowerToggleListener;

/**
 * Displays the radar-like UI and manages user interaction.
 */
public class MarineRadarActivity extends BaseActivity {

    // Sounds
    private static int sonarSoundId;
    /**
     * Sample ids returned by soundPool.load in onResume; they are overwritten with fresh ids on
     * every resume and stay 0 until the first one.
     */
    private static int beepSoundId;
    private static int bleepSoundId;
    private static int interfaceClickSoundId;
    private static int buttonSoundId;
    private static int rolloverSoundId;
    private static int techSoundId;
    private static int startSoundId;
    private static int shutoffSoundId;
    /**
     * Read from a dimension resource in onResume and used as both channel volumes for the standby
     * bleep, so it is 0 before the first resume.
     */
    private static float criticalErrorVolume; // ratio set in xml
    private static float buttonVolume; // ratio set in xml
    // Runnables/Threads
    private static Runnable sonarTask, targetStatusUpdater, positionUpdater;
    // Constants
    private static final String[] rangeLabels = {
            "20000km", "5000km", "1000km", "500km",
            "100km", "15km", "5km", "1km", "500m", "100m", "50m"
    };
    /**
     * Rows of the range dialog: rows 0 to 10 line up with rangeLabels and rangeMeters, and row 11
     * is AUTO.
     */
    private static final String[] rangeLabelsWithAuto = {
            "20000 km", "5000 km", "1000 km", "500 km",
            "100 km", "15 km", "5 km", "1 km", "500 m", "100 m", "50 m", "AUTO"
    };
    /**
     * Range in metres for each dialog row, largest first; the -1 at row 11 pairs with AUTO and is
     * also the value currentRangeMeters takes when no range applies.
     */
    private static final int[] rangeMeters = {
            20_000_000, 5_000_000, 1_000_000, 500_000,
            100_000, 15_000, 5_000, 1_000, 500, 100, 50, -1
    };
    // View references
    private TextView ownPosStatusView;
    private TextView ctarStatusView;
    private TextView headingView;
    private TextView headingTopView;
    private TextView altitudeView;
    private TextView latLonView;
    private TextView mgrsView;
    private TextView rangeValueView;
    private TextView autoRangeCaption;
    private TextView tmsView;
    private TextView movTargetsView;
    private TextView fixedTargetsView;
    private TextView connectedPoisView;
    private TextView externalPoisView;
    private Button prevItemButton;
    private Button nextItemButton;
    private ImageView powerGreenImage;
    /**
     * True from onResume until onPause, onStop or onDestroy; every worker loop and the refresh
     * runnable test it, so a loop ends on its next check after the flag drops, not at once.
     */
    private boolean radarActive;
    /**
     * Set in startSweep from half the surface width, so they stay 0 until that first post runs
     * after layout, and they are passed to updateTargetPositions on each refresh.
     */
    private int pivotX, pivotY, radarCenter, targetWidthPx, targetHeightPx;
    /**
     * Written by TargetStatusUpdater on its worker thread and read on the UI thread by
     * updateCounts and updateButtonsState.
     */
    private int userPoiCount, targetPoiCount, lockedOnCount, fixedCount;
    private TextView designationView;
    private TextView distanceView;
    private TextView bearingView;
    private TextView acquiredMgrsView;
    private RotateAnimation sweepAnimation;
    /**
     * Starts true in onCreate, drops in powerDown, and comes back only at the end of
     * runPowerUpSequence if the green image is still visible; updateButtonsState forces the
     * standby display while it is false.
     */
    private boolean poweredOn;
    // Runtime helpers
    private final Handler handler = new Handler();
    /**
     * While true, each refresh picks the range from farthestDistance; choosing a fixed row in the
     * range dialog clears it.
     */
    private boolean autoRange = true;
    /**
     * First wait in runStatusSequence before the own-position status is shown.
     */
    private final int statusDelayMs = 3000;
    /**
     * One full turn of the sweep; also the delay before the first refresh after a resume and
     * before the sonar loop starts.
     */
    private final int sweepDurationMs = 5000;
    /**
     * Period of the refresh runnable; TargetStatusUpdater adds 500 ms and PositionUpdater adds
     * 1500 ms to it for their own loop waits.
     */
    private final int refreshDelayMs = 1500;
    /**
     * Range handed to updateTargetPositions; -1 means no range, any other value comes from
     * rangeMeters via the dialog or the automatic pick.
     */
    private int currentRangeMeters = -1;
    /**
     * Turned true by the first load-complete callback and never reset, so after the first resume
     * the sonar loop no longer waits for loading.
     */
    private boolean soundsLoaded = false;
    /**
     * Row picked by updateAutoRange, -1 when no row fits.
     */
    private int rangeIndex;

    /**
     * Posted from flashStandbyAlert to drop the yellow highlight between flashes.
     */
    private void clearOwnPosBackground() {
        ownPosStatusView.setBackground(null);
    }

    /**
     * Posted from flashStandbyAlert for the second yellow flash.
     */
    private void setOwnPosBackgroundYellow() {
        ownPosStatusView.setBackgroundColor(getResources().getColor(R.color.myYellow));
    }

    /**
     * Posted from flashStandbyAlert as its last step, so the status ends without a highlight.
     */
    private void resetOwnPosBackground() {
        ownPosStatusView.setBackground(null);
    }

    /**
     * Runs on its own thread, started by handleBroadcast after it has already turned the status
     * yellow and played one bleep. At 200 ms the highlight clears, at 400 ms a second bleep plays
     * with yellow again, and at 600 ms it clears, giving two flashes. The sleeps sit on this
     * thread so the screen keeps drawing, and the view changes are posted back to the UI thread.
     */
    private void flashStandbyAlert() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::clearOwnPosBackground);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Priority 6 is higher than the 4 and 1 given to other sounds here, so this bleep wins
        // when SoundPool must drop a stream.
        soundPool.play(bleepSoundId, criticalErrorVolume, criticalErrorVolume, 6, 0, 1F);
        runOnUiThread(this::setOwnPosBackgroundYellow);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::resetOwnPosBackground);
    }

    /**
     * Static entry point that lets code outside this class, given the activity, reach the private
     * powerDown.
     */
    public static void requestPowerDown(MarineRadarActivity activity,
                                        ImageView powerRedImage,
                                        ImageView outerRingImage,
                                        ImageView circlesImage,
                                        ImageView sweepImage,
                                        ImageView sweepCover1Image,
                                        ImageView sweepCover2Image,
                                        View view) {
        activity.powerDown(powerRedImage, outerRingImage, circlesImage, sweepImage, sweepCover1Image, sweepCover2Image, view);
    }

    /**
     * Fills the four detail views from one targetInfo entry, whose array holds latitude at 0,
     * longitude at 1, distance in metres at 2, bearing at 3, kind at 7, a display name at 9,
     * visibility at 10 and the selection mark at 16. Points of interest show the name at 9 and
     * every other kind shows the map key. Distance under 1000 m shows whole metres (850.4 gives
     * "DIST  850 m"), under 100 km shows km to one decimal through roundTo, and beyond that whole
     * km (145600 gives 145.6, then "DIST  146 km").
     */
    @SuppressLint("RtlHardcoded")
    private void showTargetDetails(Map.Entry<String, String[]> entry) {
        designationView.setGravity(Gravity.LEFT);
        designationView.setTextColor(getResources().getColor(R.color.MarineRadartext));
        if (entry.getValue()[7].equals("userPOI") || entry.getValue()[7].equals("targetPOI")) {
            designationView.setText(entry.getValue()[9]);
        } else {
            designationView.setText(entry.getKey());
        }

        final String distanceText;
        if (!entry.getValue()[2].equals("")) {
            // Throws NumberFormatException if slot 2 holds text that is not a number.
            double d = Float.parseFloat(entry.getValue()[2]);
            if (d < 1000) {
                distanceText = "DIST  " + Math.round(d) + " m";
            } else {
                final double distanceKm = d / 1000;
                if (d < 100_000) {
                    // e.g. 12.3 km
                    distanceText = "DIST  " + BaseActivity.roundTo(distanceKm, 1) + " km";
                } else {
                    // e.g. 145km
                    distanceText = "DIST  " + Math.round(distanceKm) + " km";
                }
            }
        } else {
            distanceText = "-";
        }
        distanceView.setText(distanceText);

        final String bearingText;
        if (!entry.getValue()[2].equals("")) {
            // Math.round returns an int, so dividing by 10 is integer division and the text shows
            // whole degrees: 123.46 becomes 1235, then 123.
            bearingText = "BRG  " + (Math.round(Float.parseFloat(entry.getValue()[3]) * 10) / 10);
        } else {
            bearingText = "-";
        }
        bearingView.setText(bearingText);

        // MGRS is shown only when both coordinates are present; each is parsed as a double.
        if (entry.getValue()[0] != null && entry.getValue()[1] != null) {
            acquiredMgrsView.setText("MGRS  " + CoordinateConverter.toMgrs(Double.parseDouble(entry.getValue()[0]), Double.parseDouble(entry.getValue()[1])));
        } else {
            acquiredMgrsView.setText("-");
        }

    }

    /**
     * The green image check means a power-down that happens during the wait leaves the view as
     * powerDown set it.
     */
    private void hideIfPowered(ImageView image) {
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on its own thread, started from startSweep, so the 900 ms wait does not block the UI
     * thread.
     */
    private void hideViewDelayed(ImageView image) {
        // Show the sweep cover for 900ms
        try {
            Thread.sleep(900);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> hideIfPowered(image));
    }

    /**
     * The immediate part runs on the UI thread: start sound, green image shown and red hidden.
     * That green visibility is what each later stage in runPowerUpSequence checks. The staged
     * reveal then continues on a new thread.
     */
    private void startPowerUp(ImageView powerRedImage,
                              ImageView outerRingImage,
                              ImageView sweepCover2Image,
                              ImageView circlesImage,
                              ImageView sweepCover1Image,
                              ImageView sweepImage,
                              View view) {
        soundPool.play(startSoundId, 1, 1, 4, 0, 1F);
        powerGreenImage.setVisibility(View.VISIBLE);
        powerRedImage.setVisibility(View.INVISIBLE);

        new Thread(() -> runPowerUpSequence(outerRingImage, sweepCover2Image, circlesImage, sweepCover1Image, sweepImage)).start();
    }

    /**
     * Runs entirely on the UI thread and takes effect at once. Any power-up stage still pending
     * sees the green image hidden and does nothing. Clearing slot 16 on every entry drops the
     * selection, so the detail panel returns to standby with both step buttons disabled.
     */
    private void powerDown(ImageView powerRedImage,
                           ImageView outerRingImage,
                           ImageView circlesImage, ImageView sweepImage, ImageView sweepCover1Image, ImageView sweepCover2Image, View view) {
        soundPool.play(shutoffSoundId, 0.5f, 0.5f, 4, 0, 1F);
        poweredOn = false;
        powerRedImage.setVisibility(View.VISIBLE);
        powerGreenImage.setVisibility(View.INVISIBLE);
        outerRingImage.setVisibility(View.INVISIBLE);
        circlesImage.setVisibility(View.INVISIBLE);
        sweepImage.clearAnimation();
        sweepImage.setVisibility(View.INVISIBLE);
        sweepCover1Image.setVisibility(View.VISIBLE);
        sweepCover2Image.setVisibility(View.VISIBLE);
        // Static flag on the surface view class; it goes back to true only at the end of
        // runPowerUpSequence or runStatusSequence when the green image is visible.
        SurfaceViewMarineRadar.radarOn = false;
        for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
            entry.getValue()[16] = "0";
        }

        designationView.setText(getResources().getText(R.string.standby));
        designationView.setTextColor(getResources().getColor(R.color.myRed)); // might change based on items count
        designationView.setGravity(Gravity.CENTER_HORIZONTAL);
        distanceView.setText("-");
        bearingView.setText("-");
        acquiredMgrsView.setText("-");
        prevItemButton.setEnabled(false);
        nextItemButton.setEnabled(false);

    }

    /**
     * Two passes over targetInfo, which assume the map iterates in the same order both times. The
     * first pass counts visible entries, records the selected one's 1-based position among them
     * and clears its mark. The second marks the one before it, or the last visible entry when
     * nothing was selected, the first was selected or only one is visible. With visible A, B, C: B
     * selected gives 2, then 1, so A; A selected wraps to C. If several entries carry "1", the
     * last one counted decides and all of them are cleared.
     */
    private void selectPreviousItem(View view) {
        soundPool.play(rolloverSoundId, 0.8F, 0.8F, 4, 0, 1F);
        if (!targetInfo.isEmpty()) {
            int visibleCount = 0, selectedIndex = 0, i = 0;

            // Count visible targets and find which one is currently selected
            for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                if (entry.getValue()[10].equals("visible")) {
                    visibleCount++;
                    if (entry.getValue()[16].equals("1")) {
                        selectedIndex = visibleCount;
                        entry.getValue()[16] = "0"; // Reset selection
                    }
                }
            }

            if (visibleCount > 0) {
                if (visibleCount == 1 || selectedIndex <= 1) {
                    // Wrap around to last item
                    for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                        if (entry.getValue()[10].equals("visible")) {
                            i++;
                            if (i == visibleCount) {
                                // Writes through the map, which reaches the same array the entry
                                // holds; requireNonNull throws if the key maps to null.
                                Objects.requireNonNull(targetInfo.get(entry.getKey()))[16] = "1"; // Mark as selected
                                showTargetDetails(entry);
                                return;
                            }
                        }
                    }
                } else {
                    // Select the previous item
                    int targetIndex = selectedIndex - 1;
                    for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                        if (entry.getValue()[10].equals("visible")) {
                            i++;
                            if (i == targetIndex) {
                                Objects.requireNonNull(targetInfo.get(entry.getKey()))[16] = "1"; // Mark as selected
                                showTargetDetails(entry);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same two-pass scheme as selectPreviousItem, moving forward instead. With nothing selected,
     * selectedIndex stays 0, so the target becomes 1 and the first visible entry is chosen. With
     * visible A, B, C and C selected, selectedIndex 3 reaches visibleCount and the selection wraps
     * to A.
     */
    private void selectNextItem(View view) {

        soundPool.play(rolloverSoundId, 0.8F, 0.8F, 4, 0, 1F);
        if (!targetInfo.isEmpty()) {
            int visibleCount = 0, selectedIndex = 0, i = 0;

            // Count visible targets and find which one is currently selected
            for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                if (entry.getValue()[10].equals("visible")) {
                    visibleCount++;
                    if (entry.getValue()[16].equals("1")) {
                        selectedIndex = visibleCount;
                        entry.getValue()[16] = "0"; // Reset selection
                    }
                }
            }

            if (visibleCount > 0) {
                // Only the mark of the visible entry that was selected was cleared in the first
                // pass; a hidden entry keeps its mark.
                if (visibleCount == 1 || visibleCount <= selectedIndex) {
                    // Wrap around to first item
                    for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                        if (entry.getValue()[10].equals("visible")) {
                            Objects.requireNonNull(targetInfo.get(entry.getKey()))[16] = "1"; // Mark as selected
                            showTargetDetails(entry);
                            return;
                        }
                    }
                } else {
                    // Select the next item
                    int targetIndex = selectedIndex + 1;
                    for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                        if (entry.getValue()[10].equals("visible")) {
                            i++;
                            if (i == targetIndex) {
                                Objects.requireNonNull(targetInfo.get(entry.getKey()))[16] = "1"; // Mark as selected
                                showTargetDetails(entry);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called through surfaceView.post from onCreate so the surface already has its width. Both
     * pivot coordinates use half the width, which relies on the square layout set in onCreate. The
     * animation turns 0 to 359 degrees linearly every 5000 ms without end and is kept in the field
     * so revealSweepRing can restart it. The view passed as outerRingImage is hidden 900 ms later
     * if the radar is powered.
     */
    private void startSweep(SurfaceView surfaceView, ImageView sweepImage, ImageView outerRingImage) {
        radarCenter = surfaceView.getWidth() / 2;
        pivotX = radarCenter;
        pivotY = radarCenter;
        sweepAnimation = new RotateAnimation(0, 359, pivotX, pivotY);
        sweepAnimation.setDuration(sweepDurationMs);
        sweepAnimation.setRepeatCount(Animation.INFINITE);
        sweepAnimation.setInterpolator(new LinearInterpolator());
        sweepImage.startAnimation(sweepAnimation);
        new Thread(() -> hideViewDelayed(outerRingImage)).start();
    }

    /**
     * Plays the button sound and opens the position service screen; the two methods below do the
     * same for the connected and external target screens.
     */
    private void openPositionService(View view) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1F);
        Intent intent = new Intent(MarineRadarActivity.this, PositionServiceActivity.class);
        startActivity(intent);
    }

    private void openConnectedTargets(View view) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1F);
        Intent intent = new Intent(MarineRadarActivity.this, ConnectedTargetActivity.class);
        startActivity(intent);
    }

    private void openExternalTargets(View view) {
        soundPool.play(buttonSoundId, buttonVolume, buttonVolume, 4, 0, 1F);
        Intent intent = new Intent(MarineRadarActivity.this, ExternalTargetsActivity.class);
        startActivity(intent);
    }

    /**
     * First power-up stage, posted 220 ms after the click: shows the given ring and the circles
     * and hides one cover, but only while the green image is visible.
     */
    private void revealSweepCover(ImageView image, ImageView coverImage, ImageView circlesImage) {
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            image.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.INVISIBLE);
            circlesImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Second stage, about 1.2 s in: shows the given view and the sweep, and restarts the sweep
     * with the animation built in startSweep.
     */
    private void revealSweepRing(ImageView image, ImageView sweepImage) {
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            image.setVisibility(View.VISIBLE);
            sweepImage.setVisibility(View.VISIBLE);
            sweepImage.startAnimation(sweepAnimation);
        }

    }

    /**
     * Third stage, about 2.2 s in: hides the given cover if the radar is still powered.
     */
    private void hideSweepCover(ImageView image) {
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            image.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs on the thread started by startPowerUp. Stages land at about 0.22 s, 1.22 s and 2.22 s,
     * and at about 3.72 s radarOn and poweredOn are set. Every stage, including this final check
     * made directly on the worker thread, looks at the green image, so powering down partway stops
     * the rest of the sequence.
     */
    private void runPowerUpSequence(ImageView outerRingImage, ImageView sweepCover2Image, ImageView circlesImage, ImageView sweepCover1Image, ImageView sweepImage) {
        try {
            Thread.sleep(220);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> revealSweepCover(outerRingImage, sweepCover2Image, circlesImage));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> revealSweepRing(sweepCover1Image, sweepImage));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> hideSweepCover(sweepCover1Image));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            SurfaceViewMarineRadar.radarOn = true;
            poweredOn = true;
        }

    }

    /**
     * OWNPOSITIONOK wins; otherwise an info code above 1 shows red standby. The default of 1 means
     * a missing code leaves the view at the "-" set in onResume.
     */
    private void updateOwnPosStatus() {
        if (prefs.getBoolean("OWNPOSITIONOK", false)) {
            ownPosStatusView.setTextColor(getResources().getColor(R.color.myGreen));
            ownPosStatusView.setText(getResources().getString(R.string.ON));
        } else if (prefs.getInt("info_code_OPS", 1) > 1) {
            ownPosStatusView.setTextColor(getResources().getColor(R.color.myRed));
            ownPosStatusView.setText(getResources().getString(R.string.standby));
        }
    }

    /**
     * Shows BRD when broadcasting, otherwise CONN when any entry in targets has "2" in slot 0,
     * otherwise STBY; broadcasting is checked first, so it hides the connected state.
     */
    private void updateCtarStatus() {
        boolean connected = false;
        for (Map.Entry<String, String[]> stringEntry : targets.entrySet()) {
            if (stringEntry.getValue()[0].equals("2")) {
                connected = true;
                break;
            }
        }
        if (positionService.isBroadcasting()) {
            ctarStatusView.setTextColor(getResources().getColor(R.color.myGreen));
            ctarStatusView.setText("BRD");
        } else {
            if (connected) {
                ctarStatusView.setTextColor(getResources().getColor(R.color.myOrange));
                ctarStatusView.setText("CONN");
            } else {
                ctarStatusView.setTextColor(getResources().getColor(R.color.myRed));
                ctarStatusView.setText("STBY");
            }

        }

    }

    /**
     * Started once per onResume on its own thread: the own-position status appears after 3 s, the
     * connection status 1 s later, and after one more second radarOn is set if the green image is
     * visible.
     */
    private void runStatusSequence() {
        try {
            Thread.sleep(statusDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::updateOwnPosStatus);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::updateCtarStatus);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (powerGreenImage.getVisibility() == View.VISIBLE) {
            SurfaceViewMarineRadar.radarOn = true;
        }
    }

    /**
     * The first callback for any sample sets the flag; sampleId and status are not read.
     */
    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        soundsLoaded = true;
    }

    /**
     * Case 10 shows ON in green. Case 12 shows red standby, with the counter appended when it is
     * non-zero. Case 50 reports broadcast failures through errorCode. Every other id is ignored.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void handleBroadcast(int broadcastId, int counter, int errorCode) {
        CharSequence displayStr;
        switch (broadcastId) {
            // Broadcast 12 with counter 0 gives an audible and flashing standby alert. Any other
            // counter is added to the standby text.
            case 10:  // OPS OK
                ownPosStatusView.setTextColor(getResources().getColor(R.color.myGreen));
                ownPosStatusView.setText(getResources().getString(R.string.ON));
                break;
            case 12:  // OPS not OK
                ownPosStatusView.setTextColor(getResources().getColor(R.color.myRed));
                if (counter == 0) {
                    soundPool.play(bleepSoundId, criticalErrorVolume, criticalErrorVolume, 6, 0, 1F);
                    ownPosStatusView.setText(getResources().getString(R.string.standby));
                    ownPosStatusView.setBackgroundColor(getResources().getColor(R.color.myYellow));
                    // The yellow highlight and bleep above are the first flash; the thread adds
                    // the rest without blocking this callback.
                    new Thread(this::flashStandbyAlert).start();
                } else {
                    ownPosStatusView.setText(getResources().getString(R.string.standby) + "-" + counter);
                }
                break;
            case 50:  // Cannot broadcast
                // Only codes 601 and 699 produce a toast. Other broadcast failures are ignored.
                switch (errorCode) {
                    case 601:
                        // Each piece is parsed as HTML, and the "<br/>" after the title puts the
                        // details on the next line of the toast.
                        displayStr = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_title) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.location_setting_off_details)));
                        Toast.makeText(MarineRadarActivity.this, displayStr, Toast.LENGTH_LONG).show();
                        break;
                    case 699:
                        displayStr = TextUtils.concat(Html.fromHtml(getResources().getString(R.string.issue_while_broadcast)),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable) + "<br/>"),
                                Html.fromHtml(getResources().getString(R.string.pos_serv_not_viable_details)));
                        Toast.makeText(MarineRadarActivity.this, displayStr, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the layout, sizes the radar, schedules the sweep start for after layout and connects
     * every listener. The background tasks are only created here; onResume starts them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marine_radar);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final SurfaceView surfaceView = findViewById(R.id.SurfaceViewTargets);
        final ImageView outerRingImage = findViewById(R.id.marine_radar_outer_ring);
        final ImageView circlesImage = findViewById(R.id.marine_radar_circles_pic);
        final ImageView sweepImage = findViewById(R.id.marine_radar_sweep);
        sweepImage.setDrawingCacheEnabled(true);
        final ImageView sweepCover1Image = findViewById(R.id.marine_radar_sweep_cover2);
        final ImageView sweepCover2Image = findViewById(R.id.marine_radar_sweep_cover1);
        final TextView autoRangeControl = findViewById(R.id.rangeTextView);
        ownPosStatusView = findViewById(R.id.textViewOwnPosService);
        ctarStatusView = findViewById(R.id.textView_mt_ctar);
        headingView = findViewById(R.id.val_Heading);
        headingTopView = findViewById(R.id.val_MR_hdgTOP);
        altitudeView = findViewById(R.id.val_ALT);
        latLonView = findViewById(R.id.val_LatLonDD);
        mgrsView = findViewById(R.id.val_MGRS);
        rangeValueView = findViewById(R.id.rangeValTextView);
        autoRangeCaption = findViewById(R.id.caption_autorange);
        autoRangeCaption.setText((Html.fromHtml("<u>AUTO</u> RNG")));
        tmsView = findViewById(R.id.val_TMS);
        movTargetsView = findViewById(R.id.val_MovTargets);
        fixedTargetsView = findViewById(R.id.val_FixedTargets);
        connectedPoisView = findViewById(R.id.val_connectedPOIs);
        externalPoisView = findViewById(R.id.val_externalPOIs);
        final Button openOwnPosServButton = findViewById(R.id.minButtonMR_OPS);
        final Button openCtarButton = findViewById(R.id.minButtonMR_CTAR);
        final Button openTmsButton = findViewById(R.id.minButtonMR_TMS);
        prevItemButton = findViewById(R.id.minButtonMR_prevItem);
        nextItemButton = findViewById(R.id.minButtonMR_nextItem);
        powerGreenImage = findViewById(R.id.button_power_green);
        final ImageView powerRedButton = findViewById(R.id.button_power_red);
        designationView = findViewById(R.id.lockedOnItem_designation);
        distanceView = findViewById(R.id.acquiredItem_distance);
        bearingView = findViewById(R.id.acquiredItem_bearing);
        acquiredMgrsView = findViewById(R.id.acquiredItem_mgrs);

        // detect screen dimensions
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels, screenWidth = metrics.widthPixels;

        // ensure square size for surface view
        // circles are resized with layout defs
        targetWidthPx = (int) getResources().getDimension(R.dimen.target_size_dp);
        targetHeightPx = (int) getResources().getDimension(R.dimen.target_size_dp);
        // The side is the smaller of the two free extents. For example, on a 1920 x 1080 screen
        // where toPx(9) returns 24, width gives 1920 - 828 = 1092 and height gives 1080 - 40 - 48
        // - 100 = 892, so the square is 892 px.
        int squareSize = Math.min(
                screenWidth - 728 - 100,
                screenHeight - 40 - (toPx(9) * 2) - 100
        );
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                squareSize,
                squareSize
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        findViewById(R.id.center_elements_mr).setLayoutParams(layoutParams);
        // Posting defers startSweep until the surface has been measured; calling it directly here
        // would read a width of 0.
        surfaceView.post(() -> {
            startSweep(surfaceView, sweepImage, sweepCover1Image);
        });

        autoRangeControl.setOnClickListener(rangeClickListener);
        rangeValueView.setOnClickListener(rangeClickListener);
        autoRangeCaption.setOnClickListener(rangeClickListener);

        openOwnPosServButton.setOnClickListener(this::openPositionService);
        openCtarButton.setOnClickListener(this::openConnectedTargets);
        openTmsButton.setOnClickListener(this::openExternalTargets);
        // The red image starts power-up; the green image hands power-down to PowerToggleListener,
        // which receives the same views.
        powerRedButton.setOnClickListener(view1 -> startPowerUp(powerRedButton, outerRingImage, sweepCover2Image, circlesImage, sweepCover1Image, sweepImage, view1));
        powerGreenImage.setOnClickListener(new PowerToggleListener(this, powerRedButton, outerRingImage, circlesImage, sweepImage, sweepCover1Image, sweepCover2Image));
        prevItemButton.setOnClickListener(this::selectPreviousItem);
        nextItemButton.setOnClickListener(this::selectNextItem);
        // The screen begins in the powered state, so counts can enable the step buttons without a
        // power-up.
        poweredOn = true;
        // Stored in static fields; onResume starts each one on a new thread every time it runs.
        sonarTask = new SonarPingTask();
        targetStatusUpdater = new TargetStatusUpdater();
        positionUpdater = new PositionUpdater();

    }

    /**
     * Shared by the range text, its value and the caption. The switch maps currentRangeMeters back
     * to its dialog row, and any value not listed, including -1, preselects AUTO. While auto range
     * is on, currentRangeMeters holds the automatically chosen value, so a 15000 pick preselects
     * row 5 rather than AUTO.
     */
    View.OnClickListener rangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            soundPool.play(interfaceClickSoundId, .25F, .25F, 1, 0, 1F);
            AlertDialog.Builder rangeSelector = new AlertDialog.Builder(MarineRadarActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
            // Cancel only closes the dialog, leaving autoRange and the current range as they were.
            rangeSelector.setTitle(R.string.selectRange).setCancelable(true).setNeutralButton(R.string.cancel, (dialog, which) -> {
                soundPool.play(interfaceClickSoundId, 0.25f, 0.25f, 1, 0, 1.0f);  // sound on cancel
                dialog.cancel();
            });
            int index;
            switch (currentRangeMeters) {
                case 50:
                    index = 10;
                    break;
                case 100:
                    index = 9;
                    break;
                case 500:
                    index = 8;
                    break;
                case 1_000:
                    index = 7;
                    break;
                case 5_000:
                    index = 6;
                    break;
                case 15_000:
                    index = 5;
                    break;
                case 100_000:
                    index = 4;
                    break;
                case 500_000:
                    index = 3;
                    break;
                case 1_000_000:
                    index = 2;
                    break;
                case 5_000_000:
                    index = 1;
                    break;
                case 20_000_000:
                    index = 0;
                    break;
                default:
                    index = 11;
                    break;
            }
            rangeSelector.setSingleChoiceItems(rangeLabelsWithAuto, index, (dialog, which) -> {
                soundPool.play(interfaceClickSoundId, .25F, .25F, 1, 0, 1F);
                // Row 11 is AUTO: autoRange is set and currentRangeMeters is left alone, so the next
                // refresh picks the range. Rows 0 to 10 fix the range and index rangeMeters and
                // rangeLabels directly.
                if (which == 11) {
                    autoRange = true;
                    autoRangeCaption.setText((Html.fromHtml("<u>AUTO</u> RNG")));
                } else {
                    autoRange = false;
                    autoRangeCaption.setText((Html.fromHtml("<u>MAN</u> RNG")));
                    currentRangeMeters = rangeMeters[which];
                    rangeValueView.setText(rangeLabels[which]);
                    rangeValueView.setPaintFlags(rangeValueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                // Dismissed after any pick, so one tap closes the dialog.
                dialog.dismiss();
            });
            AlertDialog rangeAlertDialog = rangeSelector.create();
            rangeAlertDialog.show();
        }
    };
    /**
     * Runs on the main looper through handler. Each pass moves the contacts for the current range,
     * then updates the range display, then reposts itself after refreshDelayMs. It stops reposting
     * once radarActive is false, and onResume removes any pending copy before scheduling a new
     * one.
     */
    private final Runnable refreshRunnable = new Runnable() {

        // Picks the smallest range whose threshold exceeds farthestDistance. Most thresholds are
        // 95 % of that range's metres (475 for 500 m, 14,250 for 15 km), apart from 48 for 50 m
        // and 21,000,000 for 20000 km. For example, 3000 m is below 4,750, so row 6 is chosen,
        // showing "5km" and setting currentRangeMeters to 5000; 480 m gives row 7, "1km".
        private void updateAutoRange() {
            if (autoRange) {
                rangeIndex = -1;
                if (farthestDistance == 0) {
                    // do nothing
                } else if (farthestDistance < 48) {
                    rangeIndex = 10;
                } else if (farthestDistance < 95) {
                    rangeIndex = 9;
                } else if (farthestDistance < 475) {
                    rangeIndex = 8;
                } else if (farthestDistance < 950) {
                    rangeIndex = 7;
                } else if (farthestDistance < 4_750) {
                    rangeIndex = 6;
                } else if (farthestDistance < 14_250) {
                    rangeIndex = 5;
                } else if (farthestDistance < 95_000) {
                    rangeIndex = 4;
                } else if (farthestDistance < 475_000) {
                    rangeIndex = 3;
                } else if (farthestDistance < 950_000) {
                    rangeIndex = 2;
                } else if (farthestDistance < 4_750_000) {
                    rangeIndex = 1;
                } else if (farthestDistance < 21_000_000) {
                    rangeIndex = 0;
                }
                // With no usable contact distance (0, or 21,000 km and beyond), the label is
                // blanked and its underline removed, and currentRangeMeters becomes -1.
                if (rangeIndex != -1) {
                    rangeValueView.setText(rangeLabels[rangeIndex]);
                    rangeValueView.setPaintFlags(rangeValueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    rangeValueView.setText("-");
                    rangeValueView.setPaintFlags(rangeValueView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    autoRangeCaption.setText((Html.fromHtml("<u>AUTO</u> RNG")));
                }
                currentRangeMeters = rangeIndex != -1 ? rangeMeters[rangeIndex] : -1;
            }

            // the caption is hidden in onResume until the first refresh
            if (autoRangeCaption.getVisibility() == View.INVISIBLE)
                autoRangeCaption.setVisibility(View.VISIBLE);

        }

        @Override
        public void run() {
            if (radarActive) {
                updateTargetPositions(radarCenter, currentRangeMeters, pivotX, pivotY, targetWidthPx, targetHeightPx);
                // Already on the UI thread here, so runOnUiThread runs the update at once, before
                // the repost.
                runOnUiThread(this::updateAutoRange);
                handler.postDelayed(this, refreshDelayMs);
            }
        }
    };

    /**
     * Removing the pending refresh keeps it from running after the activity is gone; the worker
     * loops end at their next check of radarActive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        radarActive = false;
        handler.removeCallbacks(refreshRunnable);
        finish();
    }

    /**
     * Worker loops and the refresh stop at their next check; a resume before then starts new
     * threads, which queue on each task's lock behind the old ones.
     */
    @Override
    public void onPause() {
        super.onPause();
        radarActive = false;
    }

    /**
     * Resets every readout and the selection, then restarts the background work. The refresh first
     * runs after one sweep period, and the status sequence runs once. Sounds are loaded again on
     * every resume, with the listener set before the loads so their callbacks reach it.
     */
    @Override
    public void onResume() {
        super.onResume();
        radarActive = true;
        // clear historical selected state
        for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
            entry.getValue()[16] = "0";
        }
        designationView.setText(getResources().getText(R.string.standby));
        designationView.setTextColor(getResources().getColor(R.color.myRed)); // might change based on items count
        designationView.setGravity(Gravity.CENTER_HORIZONTAL);
        distanceView.setText("-");
        bearingView.setText("-");
        acquiredMgrsView.setText("-");
        prevItemButton.setEnabled(false);
        nextItemButton.setEnabled(false);
        ownPosStatusView.setText("-");
        ownPosStatusView.setTextColor(getResources().getColor(R.color.MarineRadartext));
        ctarStatusView.setText("-");
        ctarStatusView.setTextColor(getResources().getColor(R.color.MarineRadartext));
        rangeValueView.setText("-");
        // Clearing all paint flags removes the underline until the next range is shown.
        rangeValueView.setPaintFlags(0);
        // Hidden until the first refresh makes it visible again.
        autoRangeCaption.setVisibility(View.INVISIBLE);
        headingView.setText("-");
        altitudeView.setText("-");
        latLonView.setText("-");
        mgrsView.setText("-");
        tmsView.setText("-");
        tmsView.setTextColor(getResources().getColor(R.color.MarineRadartext));
        movTargetsView.setText("-");
        connectedPoisView.setText("-");
        externalPoisView.setText("-");
        fixedTargetsView.setText("-");
        new Thread(sonarTask).start();
        new Thread(targetStatusUpdater).start();
        new Thread(positionUpdater).start();
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, sweepDurationMs);
        BaseActivity.calibrationPending = true;
        new Thread(this::runStatusSequence).start();
        soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
        sonarSoundId = soundPool.load(this, R.raw.submarine_sonar1, 1);
        beepSoundId = soundPool.load(this, R.raw.sci_fi_beepelectric_168_44363404, 1);
        bleepSoundId = soundPool.load(this, R.raw.bleep1, 1);
        interfaceClickSoundId = soundPool.load(this, R.raw.interface_click_118_41143799, 1);
        buttonSoundId = soundPool.load(this, R.raw.stone_button, 1);
        rolloverSoundId = soundPool.load(this, R.raw.interface_rollover_053_sound_effect_81188965, 1);
        techSoundId = soundPool.load(this, R.raw.subtle_tech_interface_30, 1);
        startSoundId = soundPool.load(this, R.raw.target_start_r5, 1);
        shutoffSoundId = soundPool.load(this, R.raw.target_shutoff_r6, 1);

        // Get volume values from XML
        final TypedValue locationCriticalVolumeValue = new TypedValue();
        getResources().getValue(R.dimen.sound_critical_error_OPSVolumeRatio, locationCriticalVolumeValue, true);
        criticalErrorVolume = locationCriticalVolumeValue.getFloat();
        final TypedValue buttonVolumeValue = new TypedValue();
        getResources().getValue(R.dimen.sound_buttonVolumeRatio, buttonVolumeValue, true);
        buttonVolume = buttonVolumeValue.getFloat();

    }

    /**
     * Same effect as onPause on the loops; the refresh callback is removed only in onDestroy or
     * replaced in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        radarActive = false;
    }

    /**
     * Worker loop that waits 5 s, then about every 3 s classifies each contact and refreshes the
     * counts, the selected contact's details and the step buttons on the UI thread. run is
     * synchronized on this single instance, so a thread started by a later resume waits until the
     * previous run returns.
     */
    private class TargetStatusUpdater implements Runnable {

        private void updateTargetDetails(Map.Entry<String, String[]> entry) {
            showTargetDetails(entry);
        }

        /**
         * The status shows LOCKEDON if any locked-on contact exists, else FIXED if any fixed one
         * exists, else standby; the four counters are shown as they stand.
         */
        private void updateCounts() {
            if (lockedOnCount > 0) {
                tmsView.setTextColor(getResources().getColor(R.color.myGreen));
                tmsView.setText(getResources().getString(R.string.LOCKEDON));
            } else if (fixedCount > 0) {
                tmsView.setTextColor(getResources().getColor(R.color.myOrange));
                tmsView.setText(getResources().getString(R.string.FIXED));
            } else {
                tmsView.setTextColor(getResources().getColor(R.color.myRed));
                tmsView.setText(getResources().getString(R.string.standby));
            }
            connectedPoisView.setText(String.valueOf(userPoiCount));
            externalPoisView.setText(String.valueOf(targetPoiCount));
            movTargetsView.setText(String.valueOf(lockedOnCount));
            fixedTargetsView.setText(String.valueOf(fixedCount));
        }

        /**
         * With power off or no contacts of any kind, the panel returns to standby and both buttons
         * are disabled. Otherwise a standby title turns orange, and the buttons are enabled with
         * the tech sound only on the change from disabled, so the sound does not repeat each
         * cycle.
         */
        private void updateButtonsState() {
            if (!poweredOn || (fixedCount <= 0 && userPoiCount <= 0 && targetPoiCount <= 0 && lockedOnCount <= 0)) {
                designationView.setText(getResources().getText(R.string.standby));
                designationView.setTextColor(getResources().getColor(R.color.myRed)); // might change based on items count
                designationView.setGravity(Gravity.CENTER_HORIZONTAL);
                distanceView.setText("-");
                bearingView.setText("-");
                acquiredMgrsView.setText("-");
                prevItemButton.setEnabled(false);
                nextItemButton.setEnabled(false);
            } else {
                if (designationView.getText().equals(getResources().getString(R.string.standby))) {
                    designationView.setTextColor(getResources().getColor(R.color.myOrange)); // might change based on contact count
                }
                if (!prevItemButton.isEnabled()) {
                    soundPool.play(techSoundId, 0.7F, 0.7F, 1, 0, 1F);
                    prevItemButton.setEnabled(true);
                    nextItemButton.setEnabled(true);
                }
            }
        }

        @Override
        public synchronized void run() {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (radarActive) {
                // Reset before every pass so the counts reflect only the current contents of
                // targetInfo.
                fixedCount = userPoiCount = targetPoiCount = lockedOnCount = 0;
                for (Map.Entry<String, String[]> entry : targetInfo.entrySet()) {
                    if (entry.getValue()[7].equals("userPOI")) {
                        userPoiCount++;
                    } else if (entry.getValue()[7].equals("targetPOI")) {
                        targetPoiCount++;
                    } else if (entry.getValue()[7].equals("SMStarget") ||
                            entry.getValue()[7].equals("MGRStarget") ||
                            entry.getValue()[7].equals("DTMFtarget") ||
                            entry.getValue()[7].equals("LATLONtarget") ||
                            entry.getValue()[7].equals("USERFIXPOS")) {
                        fixedCount++;
                    } else {
                        // Any kind not listed above, including unknown text, counts as locked on.
                        lockedOnCount++;
                    }
                    if (entry.getValue()[16].equals("1")) {
                        // The entry is captured and read later on the UI thread, so its details
                        // show whatever its array holds at that time.
                        runOnUiThread(() -> updateTargetDetails(entry));
                    }
                }
                runOnUiThread(this::updateCounts);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs 1 s after the counts so the buttons follow the totals just posted.
                runOnUiThread(this::updateButtonsState);
                try {
                    Thread.sleep(refreshDelayMs + 500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits one sweep period, then polls each second until a sound has loaded, then plays a quiet
     * sonar ping every 15 s while the radar is active. Pings are skipped while the green image is
     * hidden, but the loop keeps running.
     */
    private class SonarPingTask implements Runnable {
        @Override
        public synchronized void run() {
            try {
                Thread.sleep(sweepDurationMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (!soundsLoaded) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (radarActive) {
                // Visibility is read from this worker thread rather than posted, so it reflects
                // the state as last set on the UI thread.
                if (powerGreenImage.getVisibility() == View.VISIBLE) {
                    soundPool.play(sonarSoundId, .2F, .2F, 1, 0, 1F);
                }
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits 4 s, then posts updatePositionText every 3000 ms while the radar is active;
     * synchronized on the instance as in the other tasks.
     */
    private class PositionUpdater implements Runnable {

        /**
         * Latitude and longitude are shown to five decimals (59.9138688 becomes 5991386.88, then
         * 5991387, then 59.91387). A zero in either coordinate counts as no fix and blanks both
         * texts. Altitude at or below 0 shows "-". The heading from azimuth is rounded and
         * zero-padded to three digits, so 7.4 gives "007" and 45 gives "045".
         */
        private void updatePositionText() {
            float[] absLocation = positionService.getPosition();
            if (absLocation[0] != 0 && absLocation[1] != 0) {
                latLonView.setText(TextUtils.concat(String.valueOf(Math.round(absLocation[0] * 100000d) / 100000d), ",",
                        String.valueOf(Math.round(absLocation[1] * 100000d) / 100000d)));
                final String mgrs = CoordinateConverter.toMgrs(absLocation[0], absLocation[1]);
                mgrsView.setText(mgrs);
            } else {
                latLonView.setText("-");
                mgrsView.setText("-");
            }
            if (absLocation[2] <= 0) {
                altitudeView.setText("-");
            } else {
                altitudeView.setText(TextUtils.concat(String.valueOf(Math.round(absLocation[2])), "m"));
            }

            int headingInt = Math.round(azimuth);
            String heading = String.valueOf(headingInt);
            if (headingInt < 10) {
                heading = "00" + heading;
            } else if (headingInt < 100) {
                heading = "0" + heading;
            }

            headingView.setText(heading);
            headingTopView.setText(heading);
        }

        @Override
        public synchronized void run() {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (radarActive) {
                runOnUiThread(this::updatePositionText);
                try {
                    Thread.sleep(refreshDelayMs + 1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
