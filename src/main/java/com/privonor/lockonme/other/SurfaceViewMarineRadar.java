package com.privonor.lockonme.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.privonor.lockonme.R;
import com.privonor.lockonme.activities.BaseActivity;

import java.util.ConcurrentModificationException;

/**
 * Draws the marine radar's targets onto its surface from a background render thread, at the
 * screen positions that MarineRadarActivity computes, while the radar is powered on.
 */
public class SurfaceViewMarineRadar extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Set by MarineRadarActivity once the radar is powered up and cleared on power-down. Targets
     * are drawn only while it is true.
     */
    public static volatile boolean radarOn = false;

    // Class variables.
    private final SurfaceHolder holder;
    private RenderThread renderThread;
    /**
     * Written on the UI thread and read by the render loop, hence volatile.
     */
    private volatile boolean rendering = false;

    // Rendering variables.
    private final int markerSize;
    private final Paint movingPaint;
    private final Paint fixedPaint;
    private final Paint userFixedPaint;
    private final Paint poiPaint;
    private final Paint selectionPaint;

    public SurfaceViewMarineRadar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Get the holder of the surface view and sign us up for any surface changes.
        holder = getHolder();
        holder.addCallback(this);

        // The same size MarineRadarActivity uses to centre each target's icon on its position.
        markerSize = (int) getResources().getDimension(R.dimen.target_size_dp);

        // One colour per kind of target, as on the radar's counters.
        movingPaint = newPaint(R.color.myGreen);
        fixedPaint = newPaint(R.color.myOrange);
        userFixedPaint = newPaint(R.color.myRed);
        poiPaint = newPaint(R.color.LOMblue);
        selectionPaint = newPaint(R.color.myYellow);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(markerSize / 10f);
    }

    private Paint newPaint(int colorId)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(colorId));
        return paint;
    }

    /**
     * Draws every visible target that has a position. Value index 4 is the x and 5 the y of the
     * top-left corner of the target's icon, 7 its kind, 10 must equal "visible", and 16 is "1"
     * for the target selected with the previous/next buttons.
     */
    public void drawTargets(Canvas canvas)
    {
        try
        {
            // Read from the render thread while the map may change elsewhere; the catch below ends
            // such a frame.
            for (String[] info : BaseActivity.targetInfo.values())
            {
                // Skip targets without a position or that are not visible.
                if (info[4].equals("") || info[5].equals("") || !info[10].equals("visible"))
                {
                    continue;
                }
                Paint paint;
                // Unknown kinds are drawn in the POI colour.
                switch (info[7]) {
                    case "moving":
                        paint = movingPaint;
                        break;
                    case "SMStarget":
                    case "MGRStarget":
                    case "DTMFtarget":
                    case "LATLONtarget":
                        paint = fixedPaint;
                        break;
                    case "USERFIXPOS":
                        paint = userFixedPaint;
                        break;
                    default:
                        paint = poiPaint;
                }
                // Moves from the icon's top-left corner to its centre. A value that is not a
                // number ends this frame and skips the remaining targets.
                float x = Float.parseFloat(info[4]) + markerSize / 2f;
                float y = Float.parseFloat(info[5]) + markerSize / 2f;
                // Dot a quarter of the marker size; the selection ring is twice as wide.
                canvas.drawCircle(x, y, markerSize / 4f, paint);
                if ("1".equals(info[16]))
                {
                    canvas.drawCircle(x, y, markerSize / 2f, selectionPaint);
                }
            }
        }
        catch (ConcurrentModificationException | NumberFormatException e)
        {
            // The targets changed while drawing: the next frame draws them again.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A new thread every time the surface is created, because surfaceDestroyed ends the old one.
        rendering = true;
        // The old thread has ended by now, as surfaceDestroyed waits for it.
        renderThread = new RenderThread();
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Cleared before joining, or the render loop would never end.
        rendering = false;
        boolean retry = true;
        // Joins again after an interrupt: the thread must be finished before the surface goes
        // away.
        while (retry) { try {
            renderThread.join();
            retry = false;
        } catch (InterruptedException ignored) {} }
    }

    private class RenderThread extends Thread
    {
        @Override
        public void run()
        {
            while (rendering)
            {
                // lockCanvas returns null while the surface is unavailable.
                Canvas canvas = holder.lockCanvas();
                if (canvas != null)
                {
                    try
                    {
                        // Cleared each frame, so a radar that is off shows a black screen.
                        canvas.drawColor(Color.BLACK);
                        if (radarOn)
                        {
                            drawTargets(canvas);
                        }
                    }
                    finally
                    {
                        // Always posts the locked canvas, even when drawing throws, so the surface
                        // is not left locked.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                // Limit the frame rate.
                try {
                    // At most 25 frames a second.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // An interrupt ends the render thread.
                    return;
                }
            }
        }
    }
}
