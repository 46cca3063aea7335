package com.privonor.lockonme.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.privonor.lockonme.R;

import java.util.Arrays;

/**
 * The audio spectrum plot of AnalyzeActivity: draws the spectrum in dB over 0..4000 Hz (half the
 * 8000 Hz detection sample rate), pans and zooms along the frequency axis, and keeps the
 * frequency and level of the last point touched as its cursor.
 */
public class AnalyzeView extends View {

    /**
     * Told when the plot gets its size, so that the labels of the plot can be set.
     */
    public interface PlotListener {
        void onPlotUpdate();
    }

    private static final float MAX_FREQ = 4000; // Hz at the right end of the unzoomed axis
    private static final float MIN_DB = -65;    // dB at the bottom of the plot, 0 dB at the top

    private final Paint plotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint();
    private final Path path = new Path();
    private PlotListener listener;
    private double[] spectrum;
    /**
     * Indices below start are not drawn; count is also the number of frequency steps over 0..4000
     * Hz.
     */
    private int start, count;
    private boolean bars;
    // Pan in pixels of the unzoomed axis, and zoom factor (1 = whole axis)
    private float xlate = 0, scale = 1;
    private float cursorFreq, cursorDb;

    public AnalyzeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        plotPaint.setColor(getResources().getColor(R.color.LOMblue));
        plotPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(getResources().getColor(R.color.button_text_idle));
    }

    public void setReady(PlotListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes the largest allowed pan, so the pan is clamped again.
        setXlate(xlate);
        // Labels need a real height; a zero-sized layout is not reported.
        if (listener != null && h > 0) {
            listener.onPlotUpdate();
        }
    }

    /**
     * Plots db[start..count-1]: value i is the level of the frequency i * 4000 / count Hz, drawn
     * as vertical bars or as a line.
     */
    public void setSpectrum(double[] db, int start, int count, boolean bars) {
        // Copies count values, padding with zeros if db is shorter; later changes to db are not
        // seen.
        this.spectrum = Arrays.copyOf(db, count);
        this.start = start;
        this.count = count;
        this.bars = bars;
    }

    /**
     * Whether the window point (x, y) lies on the plot; if so, it becomes the cursor.
     */
    public boolean containsPoint(float x, float y) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Window coordinates to view coordinates.
        float px = x - location[0];
        float py = y - location[1];
        if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight()) {
            return false;
        }
        cursorFreq = getMin() + px * (getMax() - getMin()) / getWidth();
        // Linear from 0 dB at the top to MIN_DB at the bottom, e.g. half height gives -32.5 dB.
        cursorDb = MIN_DB * py / getHeight();
        return true;
    }

    /**
     * The cursor's frequency in Hz (0 before the plot is touched).
     */
    @Override
    public float getX() {
        return cursorFreq;
    }

    /**
     * The cursor's level in dB.
     */
    @Override
    public float getY() {
        return cursorDb;
    }

    /**
     * Lowest frequency shown, in Hz.
     */
    public float getMin() {
        // Pan in pixels scaled to Hz: width 1000 and pan 250 start the axis at 1000 Hz.
        return getWidth() == 0 ? 0 : xlate * MAX_FREQ / getWidth();
    }

    /**
     * Highest frequency shown, in Hz.
     */
    public float getMax() {
        return getMin() + MAX_FREQ / scale;
    }

    public float getXlate() {
        return xlate;
    }

    public void setXlate(float xlate) {
        // Keeps the visible range inside 0..4000 Hz. Example: width 1000 at scale 4 allows at most
        // 750 px of pan, i.e. 3000..4000 Hz.
        this.xlate = Math.max(0, Math.min(xlate, getWidth() - getWidth() / scale));
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // No zooming out past the whole axis; the pan is clamped again for the new span.
        this.scale = Math.max(1, scale);
        setXlate(xlate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Before layout the width is 0 and the x mapping would divide by zero.
        if (w == 0) {
            return;
        }
        float min = getMin(), span = getMax() - min;
        if (spectrum != null) {
            path.reset();
            for (int i = start; i < count; i++) {
                // Points outside the zoomed span map off the canvas and are clipped.
                float x = (i * MAX_FREQ / count - min) * w / span;
                // Levels are clamped to the axis; silence gives -Infinity and lands at the bottom.
                float y = h * (float) Math.max(MIN_DB, Math.min(0, spectrum[i])) / MIN_DB;
                if (bars) {
                    canvas.drawLine(x, h, x, y, plotPaint);
                } else if (i == start) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (!bars) {
                canvas.drawPath(path, plotPaint);
            }
        }
        // 0 marks "no cursor", so a cursor at exactly 0 Hz is not drawn either.
        if (cursorFreq != 0) {
            float x = (cursorFreq - min) * w / span;
            canvas.drawLine(x, 0, x, h, cursorPaint);
        }
    }
}
