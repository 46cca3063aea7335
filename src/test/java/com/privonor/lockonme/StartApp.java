package com.privonor.lockonme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its user would, with Robolectric as the host: MainActivity from the launcher, the splash, the
 * welcome dialog, the permission, the dashboard, on a landscape phone. Saves a PNG of each screen under target/screens/.
 * Run: mvn -B -ntp test -Dtest=StartApp (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Prints what standIn returns, so the run shows what the app talks to.
        System.out.println("web service stand-in: " + AppHost.standIn());
        AppHost.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Real time passes so time-based steps can elapse before the splash is saved.
        Thread.sleep(1200);
        AppHost.waitFor(() -> true);
        save(main.getWindow().getDecorView(), "1-splash");
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        save(welcome.getWindow().getDecorView(), "2-welcome");
        // The neutral button closes the welcome, and the test then waits for MainActivity to
        // finish and start the next screen.
        welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Built from the intent MainActivity started, so the dashboard gets the same extras.
        Activity dashboard = Robolectric.buildActivity(DASHBOARDActivity.class, next).setup().get();
        Thread.sleep(2000);
        AppHost.waitFor(() -> true);
        save(dashboard.getWindow().getDecorView(), "3-dashboard");
        System.out.println("started: " + dashboard.getClass().getSimpleName() + "; screens in target/screens/");
    }

    static void save(View view, String name) throws Exception {
        // A view that has not been laid out is 0×0, and createBitmap rejects a zero size, so each
        // side is at least 1.
        Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless; the quality argument does not change it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
