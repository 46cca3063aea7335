package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privonor.lockonme.activities.DASHBOARDActivity;
import com.privonor.lockonme.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesTheDashboard() throws Exception {
        AppHost.standIn();
        AppHost.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The welcome dialog appears only after the splash, so this waits for it instead of
        // checking at once.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // This wait's result is not asserted; the started-activity check below is what fails if
        // the launch stalls.
        AppHost.waitFor(main::isFinishing);
        assertEquals(DASHBOARDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
