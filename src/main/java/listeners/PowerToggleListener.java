package listeners;

import android.view.View;
import android.widget.ImageView;

import com.privonor.lockonme.activities.MarineRadarActivity;

/**
 * Click listener of the marine radar's green power button: hands the radar's views to
 * MarineRadarActivity, which powers the radar down.
 */
public class PowerToggleListener implements View.OnClickListener {

    /**
     * The views are fixed at construction, so every click forwards the same seven references.
     */
    private final MarineRadarActivity activity;
    private final ImageView powerRedImage;
    private final ImageView outerRingImage;
    private final ImageView circlesImage;
    private final ImageView sweepImage;
    private final ImageView sweepCover1Image;
    private final ImageView sweepCover2Image;

    public PowerToggleListener(MarineRadarActivity activity,
                               ImageView powerRedImage,
                               ImageView outerRingImage,
                               ImageView circlesImage,
                               ImageView sweepImage,
                               ImageView sweepCover1Image,
                               ImageView sweepCover2Image) {
        this.activity = activity;
        this.powerRedImage = powerRedImage;
        this.outerRingImage = outerRingImage;
        this.circlesImage = circlesImage;
        this.sweepImage = sweepImage;
        this.sweepCover1Image = sweepCover1Image;
        this.sweepCover2Image = sweepCover2Image;
    }

    @Override
    public void onClick(View view) {
        // The clicked view goes last. The method is static and takes the activity explicitly, so
        // it gets the captured instance even if another one is showing.
        MarineRadarActivity.requestPowerDown(activity, powerRedImage, outerRingImage, circlesImage,
                sweepImage, sweepCover1Image, sweepCover2Image, view);
    }
}
