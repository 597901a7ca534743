/*
 * Robolectric tests of the school-run settings screen against the stub server rule. Each test
 * opens the settings as user "parent2" through openSettings and drives its widgets by view name
 * through AppDriver. Each then checks the screen state, the "driveSettings" record that
 * SchoolRun.record looks up by idUserapp 300, or both. The tests cover the tracking consent dialog
 * (signed and sent, or closed unsigned) and the car-share save with its weekday check.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import com.google.gson.JsonObject;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransportSettingsTest {
    /**
     * JUnit makes a new test instance for each test, so each test runs inside its own
     * StubServerRule.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void carShareAndTrackingAreSavedWithTheSignedConsent() {
        Activity settings = openSettings("parent2");
        // The postcode shown before any change confirms that the screen opened with parent2's
        // existing settings.
        assertEquals("N1 9GU", AppDriver.<android.widget.TextView>view(settings, "txtPostCode").getText().toString());

        click(settings, "chkAllowTracking");
        // Ticking tracking shows the consent dialog, and getLatestDialog picks the one just shown.
        Dialog consent = ShadowDialog.getLatestDialog();
        View pad = consent.findViewById(R.id.signaturePad);
        // The dialog's views are laid out before the stroke, so the pad has a size when the touch
        // events reach it.
        SchoolRun.layout(consent.getWindow().getDecorView());
        sign(pad);
        consent.findViewById(R.id.btnSend).performClick();
        // Sending the signed consent is expected to close the dialog before the car-share part
        // begins.
        assertFalse(consent.isShowing());
        click(settings, "chkShareCar");
        assertEquals(View.VISIBLE, view(settings, "clCarShare").getVisibility());
        type(settings, "txtMake", "Skoda");
        type(settings, "txtCapacity", "2");
        click(settings, "chkMondayChangeRouteSbt");
        click(settings, "chkCar");
        click(settings, "btnSave");

        // Reading the record only makes sense once the save has finished, which the test takes to
        // be when the activity is finishing.
        idleUntil(settings::isFinishing);
        JsonObject saved = SchoolRun.record("driveSettings", "idUserapp", 300);
        assertTrue(saved.get("isTracking").getAsBoolean());
        // The signature is stored as a name ending in .jpg, not as raw image data.
        assertTrue(saved.get("signImage").getAsString().endsWith(".jpg"));
        assertTrue(saved.get("isShare").getAsBoolean());
        assertEquals("Skoda", saved.getAsJsonObject("car").get("make").getAsString());
        assertEquals(2, saved.getAsJsonObject("car").get("capacity").getAsInt());
        assertEquals(SchoolRun.array("monday"), saved.get("weekdays"));
        // "walk" is in the list although only chkCar was clicked, so it comes from the state the
        // screen opened with.
        assertEquals(SchoolRun.array("car", "walk"), saved.get("transportType"));
    }

    @Test
    public void closingTheConsentUnsignedUnticksTracking() {
        Activity settings = openSettings("parent2");

        click(settings, "chkAllowTracking");
        ShadowDialog.getLatestDialog().findViewById(R.id.imgClose).performClick();
        // The condition is true at once, so this only lets queued work run before the checkbox is
        // read.
        StubServerRule.idleUntil(() -> true);

        assertFalse(AppDriver.<CheckBox>view(settings, "chkAllowTracking").isChecked());
    }

    @Test
    public void sharingTheCarNeedsAWeekday() {
        Activity settings = openSettings("parent2");

        click(settings, "chkShareCar");
        click(settings, "btnSave");

        // With car sharing ticked but no weekday, saving stops with the select_day_least toast.
        assertEquals(AppDriver.string(R.string.select_day_least), AppDriver.lastToast());
        // The refused save leaves isShare false in the stored record.
        assertFalse(SchoolRun.record("driveSettings", "idUserapp", 300).get("isShare").getAsBoolean());
        assertTrue(view(settings, "btnSave").isEnabled());
        // The button is enabled again and the progress bar hidden, so the screen is usable after
        // the refusal.
        assertEquals(View.GONE, view(settings, "progressBar").getVisibility());
    }

    private static Activity openSettings(String user) {
        // openSettings reaches the settings from the school-run main screen by its imgSettings
        // button, and AppDriver.next returns the activity that tap started.
        Activity main = SchoolRun.schoolRun(user);
        click(main, "imgSettings");
        return AppDriver.next(main);
    }

    /** A stroke on the signature pad, as a finger draws it. */
    private static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        float[][] points = {{50, 50}, {120, 90}, {200, 60}, {300, 140}};
        for (int i = 0; i < points.length; i++) {
            // With four points the actions are DOWN, MOVE, MOVE, UP, at now, now+20, now+40 and
            // now+60 ms, all sharing the down time now.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, points[i][0], points[i][1], 0));
        }
        // This lets the pad handle the stroke before the dialog's send button is pressed.
        StubServerRule.idleUntil(() -> true);
    }
}
