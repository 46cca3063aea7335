package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privonor.lockonme.activities.AliensMTactivity;
import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.CompassActivity;
import com.privonor.lockonme.activities.MarineRadarActivity;
import com.privonor.lockonme.other.SurfaceViewAliensMT;
import com.privonor.lockonme.other.SurfaceViewMarineRadar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

/** R1 marine radar, A1 motion tracker, K1 compass: targets around an own position at 47.6, -122.3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class RadarTrackerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        AppHost.services();
        AppHost.fix(47.6, -122.3);
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
        BaseActivity.azimuth = 0;
        SurfaceViewMarineRadar.radarOn = false;
    }

    private static void put(String key, String lat, String lon, String kind, String title) {
        // Fields [0], [1], [7], [9] and [10] are set here; [2] to [5] are left empty for the
        // screens to fill with distance, bearing and icon x, y.
        BaseActivity.targetInfo.put(key, new String[]{lat, lon, "", "", "", "", "2025-1-01 12:00:00", kind, "", title, "visible", "0", "", "", "", "", "0"});
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * f.get(null) reads only static fields.
     */
    private static Object field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row's icon lies at its distance [2] and bearing [3] from the pivot, heading up, scaled radius/range. */
    private static void assertPlaced(String key, float pivotX, float pivotY, float radius, float range, int size) {
        String[] row = BaseActivity.targetInfo.get(key);
        // Distance scales to pixels as radius/range: 600 m on a 1 km range is 0.6 of the radius.
        // The angle counts from the heading, so bearing 90 with azimuth 90 points straight up.
        double r = Float.parseFloat(row[2]) * radius / range, a = Math.toRadians(Float.parseFloat(row[3]) - BaseActivity.azimuth);
        // Fields [4] and [5] hold the icon's top-left corner, hence the half size taken off; 1 px
        // of tolerance.
        assertEquals(pivotX + r * Math.sin(a) - size / 2f, Float.parseFloat(row[4]), 1);
        assertEquals(pivotY - r * Math.cos(a) - size / 2f, Float.parseFloat(row[5]), 1);
    }

    @Test
    public void marineRadarPlacesTargetsByRangeAndShowsEachOne() {
        put("alpha/1", "47.604673", "-122.296011", "moving", "");             // 600 m at 30 degrees
        put("alpha/1/Camp", "47.598639", "-122.296555", "userPOI", "Camp");  // 300 m at 120 degrees
        ActivityController<MarineRadarActivity> ctl = Robolectric.buildActivity(MarineRadarActivity.class).setup();
        MarineRadarActivity mr = ctl.get();
        SurfaceViewMarineRadar radar = mr.findViewById(R.id.SurfaceViewTargets);
        idle(6500); // refreshes at 5 s (AUTO picks 1 km from the farthest, 600 m) and 6.5 s (placed at 1 km)
        // Half the width serves as pivot x, pivot y and radius, as for a square view centred on
        // its pivot.
        int c = radar.getWidth() / 2, size = (int) mr.getResources().getDimension(R.dimen.target_size_dp);
        assertEquals("1km", text(mr, R.id.rangeValTextView));
        assertPlaced("alpha/1", c, c, c, 1000, size);
        assertPlaced("alpha/1/Camp", c, c, c, 1000, size);

        // Range dialog: 5 km by hand, then AUTO again.
        mr.findViewById(R.id.rangeValTextView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        idle(1500);
        assertEquals("5km", text(mr, R.id.rangeValTextView));
        assertEquals("MAN RNG", text(mr, R.id.caption_autorange));
        assertPlaced("alpha/1", c, c, c, 5000, size);
        String[] row = BaseActivity.targetInfo.get("alpha/1");
        Bitmap bmp = Bitmap.createBitmap(2 * c, 2 * c, Bitmap.Config.ARGB_8888);
        radar.drawTargets(new Canvas(bmp));
        // The centre pixel of the alpha/1 icon, drawn into a bitmap the size of the radar, is
        // green.
        assertEquals(mr.getColor(R.color.myGreen), bmp.getPixel((int) Float.parseFloat(row[4]) + size / 2, (int) Float.parseFloat(row[5]) + size / 2));
        mr.findViewById(R.id.caption_autorange).performClick();
        // The dialog opens with the manual 5 km choice checked.
        assertEquals(6, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(11);
        idle(1500);
        assertEquals("1km", text(mr, R.id.rangeValTextView));

        // Counts, then previous/next through both targets with their details.
        View next = mr.findViewById(R.id.minButtonMR_nextItem), prev = mr.findViewById(R.id.minButtonMR_prevItem);
        assertTrue(AppHost.waitFor(next::isEnabled));
        assertEquals("LOCKED ON", text(mr, R.id.val_TMS));
        // The "moving" row counts as a moving target, the "userPOI" row as a connected POI.
        assertEquals("1", text(mr, R.id.val_MovTargets));
        assertEquals("1", text(mr, R.id.val_connectedPOIs));
        next.performClick();
        String first = text(mr, R.id.lockedOnItem_designation);
        next.performClick();
        String second = text(mr, R.id.lockedOnItem_designation);
        assertNotEquals(first, second);
        next.performClick();
        // With two targets, a third "next" wraps round to the first.
        assertEquals(first, text(mr, R.id.lockedOnItem_designation));
        prev.performClick();
        assertEquals(second, text(mr, R.id.lockedOnItem_designation));
        // The cycling order isn't fixed, so one more step back may be needed to reach Camp.
        if (!second.equals("Camp")) prev.performClick();
        assertEquals("Camp", text(mr, R.id.lockedOnItem_designation));
        assertEquals("DIST  300 m", text(mr, R.id.acquiredItem_distance));
        assertEquals("BRG  120", text(mr, R.id.acquiredItem_bearing));
        assertTrue(text(mr, R.id.acquiredItem_mgrs).startsWith("MGRS  10T"));
        prev.performClick();
        assertEquals("alpha/1", text(mr, R.id.lockedOnItem_designation));
        assertEquals("DIST  600 m", text(mr, R.id.acquiredItem_distance));
        assertEquals("BRG  30", text(mr, R.id.acquiredItem_bearing));

        // Power off, then on again.
        ImageView green = mr.findViewById(R.id.button_power_green), red = mr.findViewById(R.id.button_power_red);
        assertTrue(AppHost.waitFor(() -> SurfaceViewMarineRadar.radarOn));
        green.performClick();
        assertFalse(SurfaceViewMarineRadar.radarOn);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals(View.INVISIBLE, mr.findViewById(R.id.marine_radar_circles_pic).getVisibility());
        assertEquals("STANDBY", text(mr, R.id.lockedOnItem_designation));
        assertFalse(next.isEnabled());
        red.performClick();
        assertEquals(View.VISIBLE, green.getVisibility());
        assertTrue(AppHost.waitFor(() -> SurfaceViewMarineRadar.radarOn));
        assertEquals(View.VISIBLE, mr.findViewById(R.id.marine_radar_circles_pic).getVisibility());
        assertEquals(View.VISIBLE, mr.findViewById(R.id.marine_radar_sweep).getVisibility());
        ctl.pause(); // ends the radar's worker threads
    }

    @Test
    public void motionTrackerTracksAroundTheHeading() {
        BaseActivity.azimuth = 90;                                          // heading east, typed in on the dashboard
        // 0.000266° of longitude at 47.6° north is about 111 320 m × cos 47.6° × 0.000266 ≈ 20 m.
        put("bravo/2", "47.6", "-122.299734", "moving", "");              // 20 m east: straight ahead
        // 0.00036° of latitude is about 40 m.
        put("Lat,lon-12:00:00", "47.60036", "-122.3", "LATLONtarget", ""); // 40 m north: to the left
        ActivityController<AliensMTactivity> ctl = Robolectric.buildActivity(AliensMTactivity.class).setup().windowFocusChanged(true);
        AliensMTactivity mt = ctl.get();
        idle(2200); // refreshes at 0.7 s (AUTO picks 50 m from the nearest, 20 m) and 2.2 s (placed at 50 m)
        assertEquals(" 50m", text(mt, R.id.rangeValTextView));
        // 362 × 1920 / 800 − 100 × 1080 / 400 = 868.8 − 270 = 598.8 px, for the 1920 x 1080 px
        // screen that the qualifiers give (960 x 540 dp at xhdpi, 2 px per dp).
        float radius = 362f * 1920 / 800 - 100f * 1080 / 400;
        // bravo/2 lies at bearing 90 with azimuth 90, so straight above the pivot; the northern
        // target lies 90° to its left.
        assertPlaced("bravo/2", 960, 810, radius, 50, 176);
        assertPlaced("Lat,lon-12:00:00", 960, 810, radius, 50, 176);
        assertEquals(20, Float.parseFloat(BaseActivity.targetInfo.get("bravo/2")[2]), 1);
        assertEquals("20", text(mt, R.id.dist_units));
        assertTrue(AppHost.waitFor(() -> text(mt, R.id.textView_mt_tms).equals("LCKDON")));
        assertTrue(AppHost.waitFor(() -> text(mt, R.id.textView_mt_ctar).equals(" STBY")));
        assertEquals(View.VISIBLE, mt.findViewById(R.id.caption_POS).getVisibility());
        assertEquals(View.VISIBLE, mt.findViewById(R.id.textView_mt_tms).getVisibility());

        // One pulse: the nearest target, 20 m away, beeps the 25 m tone.
        ctl.pause();
        SurfaceViewAliensMT view = (SurfaceViewAliensMT) ((ViewGroup) mt.findViewById(R.id.caption_POS).getParent()).getChildAt(0);
        // The fake surface holder doesn't call its callbacks itself, so the test creates the
        // surface by hand.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(cb -> cb.surfaceCreated(view.getHolder()));
        SoundPool pool = (SoundPool) field(SurfaceViewAliensMT.class, "soundPool");
        // Marks the tracker sound as loaded, so the pool can play the tones.
        shadowOf(pool).notifyResourceLoaded(R.raw.motiontracker1, true);
        view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.target_25_2));
    }

    @Test
    public void trackerRangeRules() {
        put("charlie/3", "47.6", "-50", "moving", "");                    // 5,200 km: beyond the 5000 km step
        ActivityController<AliensMTactivity> ctl = Robolectric.buildActivity(AliensMTactivity.class).setup().windowFocusChanged(true);
        AliensMTactivity mt = ctl.get();
        idle(2200);
        // 5,200 km exceeds the 5000 km step, so AUTO goes on to 20000 km.
        assertEquals(" 20000km", text(mt, R.id.rangeValTextView));
        BaseActivity.targetInfo.clear();
        // With no targets, range and distance show placeholders.
        idle(1500);
        assertEquals(" -", text(mt, R.id.rangeValTextView));
        assertEquals("", text(mt, R.id.dist_units));
        assertEquals("_", text(mt, R.id.dist_decimals));
        for (int id : new int[]{R.id.caption_POS, R.id.textView_mt_tms, R.id.caption_autorange, R.id.dist_units, R.id.dist_unity}) {
            View v = mt.findViewById(id);   // the labels stay on the 1920 x 1080 screen
            assertTrue(v.getLeft() >= 0 && v.getTop() >= 0 && v.getRight() <= 1920 && v.getBottom() <= 1080);
        }
        ctl.pause();
    }

    @Test
    public void compassShowsTheHeadingFromTheSensors() {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Declination comes from the own position; the test waits until it has been worked out.
        assertTrue(AppHost.waitFor(() -> (float) field(BaseActivity.class, "declination") != 0));
        double h = Math.toRadians(30); // magnetic heading 30; the field's horizontal part points north, its vertical part down
        for (int i = 0; i < 400; i++) {
            // Gravity along +z alone: the phone lies flat, face up.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
            // With h = 30°: x = −10, y ≈ 17.32, so 20 µT horizontal and 45 µT pointing down.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{(float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -45}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        }
        idle(200);
        float declination = (float) field(BaseActivity.class, "declination");
        // True heading = magnetic + declination, plus 90 for the landscape display (ROTATION_90).
        assertEquals(String.format("%03d\u00B0", Math.round(30 + 90 + declination)), text(compass, R.id.compass_heading));
        // The rose turns opposite to the heading, exactly.
        assertEquals(-BaseActivity.azimuth, compass.findViewById(R.id.compass_rose).getRotation(), 0);
    }
}
