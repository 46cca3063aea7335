/*
 * Draws a motion-tracker display on a SurfaceView from a background thread. Each frame fills the
 * surface black, rotates a full-width compass image against BaseActivity.azimuth, then steps a
 * phase counter that plays a run of wave images and fades target markers from
 * BaseActivity.targetInfo in and out. At each cycle start it plays a sound chosen from
 * BaseActivity.nearestDistance once a sample has loaded. surfaceCreated builds the sound pool and
 * starts RenderThread, which loops while AliensMTactivity.running holds; surfaceDestroyed waits
 * for that loop to end before releasing the pool.
 */
package com.privonor.lockonme.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.privonor.lockonme.R;
import com.privonor.lockonme.activities.AliensMTactivity;
import com.privonor.lockonme.activities.BaseActivity;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class SurfaceViewAliensMT extends SurfaceView implements SurfaceHolder.Callback
{
    // Class variables.
    private final SurfaceHolder holder;
    /**
     * Replaced in surfaceCreated once finished, because a Thread object can be started only once.
     */
    private RenderThread renderThread;

    // Rendering variables.
    private Bitmap waveBitmap1;
    private Bitmap waveBitmap2;
    private Bitmap waveBitmap3;
    private Bitmap waveBitmap4;
    private Bitmap waveBitmap5;
    private Bitmap waveBitmap6;
    private Bitmap waveBitmap7;
    private Bitmap waveBitmap8;
    private Bitmap waveBitmap9;
    private Bitmap waveBitmap10;
    private Bitmap waveBitmap11;
    private Bitmap waveBitmap12;
    private Bitmap waveBitmap13;
    private Bitmap waveBitmap14;
    private Bitmap compassBitmap;
    private Bitmap targetMarkerB;
    private Bitmap targetMarkerC;
    private Bitmap targetMarkerD;
    private Paint bitmapPaint;
    /**
     * Frame index within one cycle: 0 to 13 show the wave images, 14 to 20 fade the markers, and
     * 21 upward keep them faint until the default branch resets it to 0.
     */
    private int phase = 0;
    private int screenWidth = 1;
    private int screenHeight = 1;
    /**
     * Pivot of the compass rotation in onDraw; static, so shared by every instance of this view.
     */
    private static int centerX;
    private static int centerY;
    /**
     * True from the cycle start that set startTime until the next cycle start, which stores the
     * span in elapsedMillis.
     */
    private static Boolean timing = false;
    /**
     * Starts above 1000 so the first cycles run without sleeping and are timed; once a measured
     * cycle is under 1000, timing stops and the render loop both sleeps per frame and lets the
     * cycle tail run up to phase 39.
     */
    private static int elapsedMillis = 5000;
    /**
     * Counted only at cycle starts while elapsedMillis is over 1000; a count divisible by 5 starts
     * a measurement.
     */
    private static int cycleCount;
    private static Long startTime;
    private Paint tintPaint;
    private Paint additivePaint;

    private static SoundPool soundPool;
    private int trackerSoundId;
    /**
     * Set to a random 0 to 99 at phase 10; it is 0 before that, so the first cycles draw marker B.
     */
    private int markerIndex;
    private int target999SoundId;
    private int target100SoundId;
    private int target50SoundId;
    private int target25SoundId;
    private int target15SoundId;
    private int target10SoundId;
    /**
     * Set by the load-complete callback and cleared in surfaceDestroyed; onDraw plays sounds only
     * while it is true.
     */
    private boolean soundReady = false;
    /**
     * Exclusive bound for markerIndex, so the 33 and 66 splits in drawTargets give three
     * near-equal ranges.
     */
    private final int maxValue = 100;

    public SurfaceViewAliensMT(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Get the holder of the surface view.
        holder = getHolder();

        // Sign us up for any surface changes.
        holder.addCallback(this);

        // Load the resources and set up the paints.
        initialize();
    }

    private int dpToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1.5, 88 dp gives 132.0 + 0.5, truncated to 132.
        return (int)((dp * density) + 0.5);
    }

    private void initialize()
    {
        // Initialize the class's thread.
        renderThread = new RenderThread();

        // Initialize the height and width of the screen.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Only used to derive centerY: centerY = screenHeight - (screenHeight - screenWidth/2) =
        // screenWidth/2; on a 1080 by 2340 screen h is 1800 and centerY is 540.
        int h = screenHeight - (screenWidth / 2);

        // Load the bitmaps.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Wave images are scaled to the screen density on decode; the markers below are decoded
        // unscaled and then resized to 88 dp each.
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        waveBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_1, options);
        waveBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_2, options);
        waveBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_3, options);
        waveBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_4, options);
        waveBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_5, options);
        waveBitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_6, options);
        waveBitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_7, options);
        waveBitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_8, options);
        waveBitmap9 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_9, options);
        waveBitmap10 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_10, options);
        waveBitmap11 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_11, options);
        waveBitmap12 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_12, options);
        waveBitmap13 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_13, options);
        waveBitmap14 = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_waves_14, options);

        options = new BitmapFactory.Options();
        options.inScaled = false;
        // Decoded with default options, then stretched to a screenWidth square; drawn from the
        // origin, its center is (screenWidth/2, screenWidth/2), the same point as centerX and
        // centerY.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aliens_mt_compass3);

        compassBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenWidth, true);
        targetMarkerB = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alien_targetmarker_fixed1b, options), dpToPx(88), dpToPx(88),true);
        targetMarkerC = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alien_targetmarker_fixed1c, options), dpToPx(88), dpToPx(88),true);
        targetMarkerD = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alien_targetmarker_fixed1d, options), dpToPx(88), dpToPx(88),true);

        // Set the coordinates of the center of the compass.
        centerX = screenWidth/2;
        centerY = screenHeight - h;

        // Create the paint thats utilized for drawing.
        additivePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        additivePaint.setAntiAlias(false);
        additivePaint.setDither(true);
        additivePaint.setFilterBitmap(true);
        // ADD sums source and destination colors, so waves and markers brighten what is already on
        // the black frame.
        additivePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        // Create the paint thats utilized for drawing.
        tintPaint = new Paint();
        tintPaint.setColor(getResources().getColor(R.color.button_color_theme1));
        tintPaint.setAntiAlias(false);
        tintPaint.setDither(true);

        // Initialize the paint thats utilized for drawing the bitmaps.
        bitmapPaint = new Paint();
    }

    /**
     * Runs once per loaded sample, whatever its status, so the first load to finish enables
     * playback for all sounds.
     */
    private void onSoundLoaded(SoundPool pool, int sampleId, int status) { soundReady = true;}

    /**
     * Draws a marker at every entry of BaseActivity.targetInfo that has a position and is marked
     * visible, fading the additive layer with alpha; onDraw calls it once per frame with the
     * phase's alpha.
     */
    public void drawTargets (Canvas canvas, int alpha){

        if (!BaseActivity.targetInfo.isEmpty())
        {
            for (Map.Entry<String, String[]> entry : BaseActivity.targetInfo.entrySet())
            {
                // Only draw the current target if the x and y values aren't set to "" and the "isVisible" variable is true
                if (((entry.getValue()[4].equals("") || entry.getValue()[5].equals("")) || !entry.getValue()[10].equals("visible")))
                {
                    // Skip targets without a position or that are not visible.
                }
                else
                {
                    // Set the alpha of the target drawable.
                    additivePaint.setAlpha(Math.min(alpha, 255));

                    int choice = markerIndex;

                    Bitmap bitmapMain;
                    float x;
                    float y;

                    // markerIndex 0 to 32 picks marker B, 33 to 65 picks C, 66 to 99 picks D; the
                    // choice holds for every target in the frame.
                    if (choice < 33)
                    {
                        bitmapMain = targetMarkerB;
                        x = Float.parseFloat(entry.getValue()[4]);
                        y = Float.parseFloat(entry.getValue()[5]);
                    }
                    else if (choice < 66)
                    {
                        bitmapMain = targetMarkerC;
                        x = Float.parseFloat(entry.getValue()[4]);
                        y = Float.parseFloat(entry.getValue()[5]);
                    }
                    else
                    {
                        bitmapMain = targetMarkerD;
                        x = Float.parseFloat(entry.getValue()[4]);
                        y = Float.parseFloat(entry.getValue()[5]);
                    }

                    // The chosen marker is drawn with tintPaint, then marker D is layered on it
                    // additively at the fading alpha, so a D choice draws D twice.
                    canvas.drawBitmap(bitmapMain, x, y, tintPaint);
                    canvas.drawBitmap(targetMarkerD, Float.parseFloat(entry.getValue()[4]), Float.parseFloat(entry.getValue()[5]), additivePaint);
                    // Restores full alpha because drawWave shares additivePaint and is drawn after
                    // this in the same frame.
                    additivePaint.setAlpha(255);

                }
            }
        }
    }

    public void drawWave(Canvas canvas, Bitmap bitmap)
    {
        // Centers the image horizontally and puts its bottom edge 41 dp above the screen bottom: a
        // 800-pixel-wide image on a 1080-pixel screen goes at x = 540 - 400 = 140.
        canvas.drawBitmap(bitmap, (screenWidth/2 - bitmap.getWidth()/2) , screenHeight - bitmap.getHeight() - dpToPx(41), additivePaint);
    }


    @Override
    protected void onDraw(Canvas canvas){

        // Call super onDraw.
        super.onDraw(canvas);

        // Create a temporary matrix.
        Matrix tempM = new Matrix();

        // Set the conversion rules to the matrix.
        tempM.setRotate(-BaseActivity.azimuth, centerX, centerY);

        // Draw the bitmap to the canvas.
        canvas.drawBitmap(compassBitmap, tempM, bitmapPaint);

        switch (phase) {
            case 0:

                if (soundReady)
                {
                    float nearestDistance;
                    // Reads BaseActivity.nearestDistance once into a local; only values between 0
                    // and 2.1E7, both exclusive, select a distance sound.
                    if (!BaseActivity.targetInfo.isEmpty() && ((nearestDistance = BaseActivity.nearestDistance) < 2.1E7F && nearestDistance > 0)) {

                        // Bounds are exclusive: a distance of 30 plays the 50 sample, and exactly
                        // 10 plays the 15 sample.
                        if (nearestDistance < 10) {
                            soundPool.play(target10SoundId, 1.0f, 1.0f,9, 0, 1.0f);
                        } else if (nearestDistance < 15) {
                            soundPool.play(target15SoundId, 1.0f, 1.0f,9, 0, 1.0f);
                        } else if (nearestDistance < 25) {
                            soundPool.play(target25SoundId, 1.0f, 1.0f,9, 0, 1.0f);
                        } else if (nearestDistance < 50) {
                            soundPool.play(target50SoundId, 1.0f, 1.0f,9, 0, 1.0f);
                        } else if (nearestDistance < 100) {
                            soundPool.play(target100SoundId, 1.0f, 1.0f, 9, 0, 1.0f);
                        } else {
                            soundPool.play(target999SoundId, 1.0f, 1.0f, 9, 0, 1.0f);
                        }

                    } else {
                        // Plays when there are no targets or the nearest distance is outside the
                        // accepted range.
                        soundPool.play(trackerSoundId, 1.0f, 1.0f, 9, 0, 1.0f);
                    }
                }
                // Marker alpha climbs 10, 16, 24 and so on to 255 over phases 0 to 13 while the
                // wave images advance.
                drawTargets(canvas,10);
                drawWave(canvas,waveBitmap1);
                phase++;
                break;
            case 1:
                drawTargets(canvas,16);
                drawWave(canvas,waveBitmap2);
                phase++;
                break;
            case 2:
                drawTargets(canvas,24);
                drawWave(canvas,waveBitmap3);
                phase++;
                break;
            case 3:
                drawTargets(canvas,35);
                drawWave(canvas,waveBitmap4);
                phase++;
                break;
            case 4:
                drawTargets(canvas,46);
                drawWave(canvas,waveBitmap5);
                phase++;
                break;
            case 5:
                drawTargets(canvas,59);
                drawWave(canvas,waveBitmap6);
                phase++;
                break;
            case 6:
                drawTargets(canvas,75);
                drawWave(canvas,waveBitmap7);
                phase++;
                break;
            case 7:
                drawTargets(canvas,91);
                drawWave(canvas,waveBitmap8);
                phase++;
                break;
            case 8:
                drawTargets(canvas,143);
                drawWave(canvas,waveBitmap9);
                phase++;
                break;
            case 9:
                drawTargets(canvas,221);
                drawWave(canvas,waveBitmap10);
                phase++;
                break;
            case 10:
                // A new marker is chosen mid-cycle, so it applies from phase 10 through phase 9 of
                // the next cycle.
                markerIndex = (int) (Math.random() * maxValue);
                drawTargets(canvas,245);
                drawWave(canvas,waveBitmap11);
                phase++;
                break;
            case 11:
                drawTargets(canvas,250);
                drawWave(canvas,waveBitmap12);
                phase++;
                break;
            case 12:
                drawTargets(canvas,255);
                drawWave(canvas,waveBitmap13);
                phase++;
                break;
            case 13:
                drawTargets(canvas,255);
                drawWave(canvas,waveBitmap14);
                phase++;
                break;
            case 14:
                drawTargets(canvas,240);
                phase++;
                break;
            case 15:
                drawTargets(canvas,220);
                phase++;
                break;
            case 16:
                drawTargets(canvas,190);
                phase++;
                break;
            case 17:
                drawTargets(canvas,150);
                phase++;
                break;
            case 18:
                drawTargets(canvas,100);
                phase++;
                break;
            case 19:
                drawTargets(canvas,50);
                phase++;
                break;
            case 20:
                drawTargets(canvas,30);
                phase++;
                break;
            default:
                drawTargets(canvas, 10);

                // While the timed cycle is under 1000 ms, phases 21 to 38 redraw faint markers and
                // phase 39 resets; otherwise phase 21 resets at once, giving a 22-frame cycle.
                if (elapsedMillis < 1000 && phase < 39) {
                    // Keep counting up.
                } else {
                    phase = 0;
                    break;
                }
                phase++;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        AudioAttributes mediaAttribs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(mediaAttribs)
                .setMaxStreams(10)
                .build();

        // The listener sets soundReady; loads finish asynchronously, so the first cycles after
        // surface creation may play nothing.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> onSoundLoaded(pool, sampleId, status));

        // The tracker sample gets load priority 9 and the six distance samples get 1; playback
        // uses priority 9 for all.
        trackerSoundId = soundPool.load(getContext(), R.raw.motiontracker1, 9);
        target999SoundId = soundPool.load(getContext(), R.raw.target_999_3, 1);
        target100SoundId = soundPool.load(getContext(), R.raw.target_100, 1);
        target50SoundId = soundPool.load(getContext(), R.raw.target_50_2, 1);
        target25SoundId = soundPool.load(getContext(), R.raw.target_25_2, 1);
        target15SoundId = soundPool.load(getContext(), R.raw.target_15_2, 1);
        target10SoundId = soundPool.load(getContext(), R.raw.target_10_2, 1);

        // Check the current state of the thread running the class's rendering/drawing.
        if (renderThread.getState() == Thread.State.TERMINATED)
        {
            // Thread is terminated. Make a new one.
            renderThread = new RenderThread();
        }

        // Start the thread.
        renderThread.start();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        boolean retry = true;
        // join returns only when run ends, which needs AliensMTactivity.running to be false; an
        // interrupt just repeats the wait.
        while (retry) { try {
            renderThread.join();
            retry = false;
        } catch (InterruptedException ignored) {} }
        // The pool is released only once the render thread has ended, so no cycle start plays on
        // it; the next pool's sounds are not ready until one of them loads.
        soundReady = false;
        soundPool.release();
    }

    private class RenderThread extends Thread
    {
        @Override
        public void run(){
            // Checked once per frame, so setting the flag false ends the loop after the current
            // frame and lets surfaceDestroyed continue.
            while(AliensMTactivity.running)
            {
                // Initialize a canvas instance.
                Canvas canvas = null;

                try
                {
                    // Get the canvas.
                    canvas = holder.lockCanvas();
                    // Clears the previous frame; without it the additive waves and markers would
                    // pile up across frames.
                    canvas.drawColor(Color.BLACK);

                    synchronized (holder)
                    {
                        // Measure the duration of a full cycle on every fifth start of a cycle.
                        if (phase == 0 && elapsedMillis > 1000) {
                            // With cycleCount at 0 a measurement starts; at the next cycle start
                            // timing is true, so elapsedMillis gets the span, and the next start
                            // is at count 5.
                            if (cycleCount % 5 == 0 || timing) {
                                // If we are not timing begin
                                if (!timing) {
                                    startTime = System.currentTimeMillis();
                                    timing = true;
                                } else {
                                    // Any span under 1000 ms disables the enclosing check, so this
                                    // value is kept for the rest of the process.
                                    elapsedMillis = (int) (System.currentTimeMillis() - startTime);
                                    timing = false;
                                }
                            }
                            cycleCount++;
                        }
                        onDraw(canvas);
                    }
                }
                // The targets changed while drawing: the next frame draws them again.
                catch (NullPointerException | ConcurrentModificationException e) {}
                finally
                {
                    if (canvas != null)
                    {
                        // Unlock the canvas.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                // Request a redraw on the UI thread.
                postInvalidate();

                // Sleeping 7 ms per frame only after a fast cycle was measured; slower devices
                // draw frames back to back.
                if (elapsedMillis < 1000)
                {
                    // Limit the frame rate by sleeping the thread for a few ms.
                    try {
                        Thread.sleep(7);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
