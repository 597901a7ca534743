/*
 * Drives the alert zones screen against the stub server. Each test logs in as a parent, opens the
 * list from the map's FAB menu and waits for its three routes. The tests then check which route is
 * marked as configured, save a new alert point, or delete one, and read back what the stub stored.
 */
package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.AlertZoneActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.ui.sbt.SetAlertPointActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alert zones: the routes of the children with their alert points, and setting or deleting one. */
@RunWith(RobolectricTestRunner.class)
public class AlertZonesTest {
    /**
     * JUnit applies this rule around each test; the save and delete tests read its stored data
     * through StubServerRule.data.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The FAB menu's alert zones entry; the list once loaded. */
    private static Activity openAlertZones() {
        MapActivity map = MapFlow.openMap("parent");
        click(map, "fabMenu");
        click(map, "lblFabAlertZones");
        // AppDriver.next gives the activity that the map started, and the instanceof check stops
        // the test if the menu entry led somewhere else.
        Activity zones = AppDriver.next(map);
        assertTrue(zones instanceof AlertZoneActivity);
        // Waits until all three route rows are loaded, because the tests below index rows 0 and 1.
        StubServerRule.idleUntil(() -> MapFlow.rows(zones, "recyRoutesPoint") == 3);
        return zones;
    }

    @Test
    public void alertZonesListTheChildrensRoutesAndMarkTheConfiguredOne() {
        Activity zones = openAlertZones();
        RecyclerView list = view(zones, "recyRoutesPoint");

        // Row 0 has no alert point, so its configured icon is gone; row 1 shows the icon.
        assertEquals(View.GONE, AppDriver.row(list, 0).findViewById(R.id.imgIsConfig).getVisibility());
        assertEquals("North line home", ((TextView) AppDriver.row(list, 1).findViewById(R.id.lblRoute)).getText().toString());
        assertEquals(View.VISIBLE, AppDriver.row(list, 1).findViewById(R.id.imgIsConfig).getVisibility());

        // Tapping a configured route passes its current point to the editor, so the latitude and
        // radius extras must match the stub's point for row 1.
        AppDriver.row(list, 1).performClick();
        Intent point = MapFlow.started(zones);
        assertEquals(SetAlertPointActivity.class.getName(), point.getComponent().getClassName());
        assertEquals(51.516, point.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(160, point.getIntExtra("radius", 0));
    }

    @Test
    public void parentSetsAnAlertPointAndTheListShowsItConfigured() {
        Activity zones = openAlertZones();
        RecyclerView list = view(zones, "recyRoutesPoint");
        AppDriver.row(list, 0).performClick();
        Intent started = MapFlow.started(zones);
        Activity point = AppDriver.open(started);
        // Row 0's route has no point yet, so the editor hides its delete button.
        assertEquals(View.GONE, view(point, "btnDelete").getVisibility());

        // Spinner entry 2 must save radius 241 with idRoute 1, which is row 0's route; latitude
        // and longitude only need to look like numbers.
        MapFlow.select(point, "spnRadius", 2);
        click(point, "btnSave");

        StubServerRule.idleUntil(point::isFinishing);
        String saved = StubServerRule.data("alertPoints");
        assertTrue(saved, saved.matches(".*\"idRoute\":1,\"latitude\":[-0-9.E]+,\"longitude\":[-0-9.E]+,\"radius\":241.*"));
        assertEquals(Activity.RESULT_OK, shadowOf(point).getResultCode());
        // Robolectric does not hand the editor's result back on its own, so the test delivers
        // RESULT_OK to the zones screen, which then reloads and marks row 0 as configured.
        shadowOf(zones).receiveResult(started, Activity.RESULT_OK, null);
        StubServerRule.idleUntil(() -> AppDriver.row(list, 0).findViewById(R.id.imgIsConfig).getVisibility() == View.VISIBLE);
    }

    @Test
    public void parentDeletesTheAlertPointOfARoute() {
        Activity zones = openAlertZones();
        AppDriver.row(view(zones, "recyRoutesPoint"), 1).performClick();
        Activity point = AppDriver.next(zones);

        click(point, "btnDelete");

        StubServerRule.idleUntil(point::isFinishing);
        // Row 1's point belongs to route 3 in the stub data, so after the delete no stored point
        // may name that route, and a toast confirms it.
        assertFalse(StubServerRule.data("alertPoints").contains("\"idRoute\":3"));
        assertEquals(point.getString(R.string.alert_point_deleted), AppDriver.lastToast());
    }
}
