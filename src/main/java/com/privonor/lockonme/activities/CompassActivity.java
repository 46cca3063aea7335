package com.privonor.lockonme.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonor.lockonme.R;

import java.util.Locale;

/**
 * Shows the compass heading (BaseActivity.azimuth) as a rotating compass rose and in degrees.
 */
public class CompassActivity extends BaseActivity {

    /**
     * Ten heading updates a second.
     */
    private static final int refreshDelayMs = 100;
    /**
     * Main looper, so the runnable may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView headingView;
    private ImageView roseImage;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The heading is padded to three digits, e.g. 7 becomes "007".
            headingView.setText(String.format(Locale.US, "%03d\u00B0", Math.round(azimuth) % 360));
            // counterclockwise based on compass heading
            roseImage.setRotation(-azimuth);
            // Keeps rescheduling itself until onPause removes it.
            handler.postDelayed(this, refreshDelayMs);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        headingView = findViewById(R.id.compass_heading);
        roseImage = findViewById(R.id.compass_rose);
    }

    @Override
    public void onResume() {
        super.onResume();
        calibrationPending = true;
        // One loop starts per resume; removing it in onPause keeps a later resume from running two
        // at once.
        handler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is not shown.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void handleBroadcast(int operation, int counter, int errorCode) {
        // The compass shows no position status.
    }
}
