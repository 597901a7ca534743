/*
 * Robolectric tests cover the journey tracker, an osmdroid MapView whose overlays are markers for
 * the route stops and for the driver's car. Before each test, the fine-location permission is
 * granted. Positions are pushed into the stub server with SchoolRun.driverPosition. The test then
 * advances the main looper clock until the car marker reaches the new point. A second test resets
 * the server data before opening the tracker, then drives the activity through its lifecycle to
 * destruction.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.schoolrun.JourneyTrackerActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JourneyTrackerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void grantLocation() {
        // Granting before any screen opens means the tracker's location use is not blocked by a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void trackerShowsTheRouteStopsAndFollowsTheDriversPosition() throws Exception {
        Activity main = SchoolRun.schoolRun("parent");
        click(main, "clTracking");
        Activity tracker = AppDriver.next(main);
        MapView map = AppDriver.view(tracker, "mapView");

        // The car marker, with id "309car", must exist and be fully opaque before anything is
        // counted.
        idleUntil(() -> car(map) != null && car(map).getAlpha() == 1f);
        List<String> stops = new ArrayList<>();
        // Every overlay is cast to Marker, so a non-marker overlay would throw ClassCastException.
        for (Overlay overlay : map.getOverlays()) {
            stops.add(((Marker) overlay).getId());
        }
        // Four counts every marker, including the car found above.
        assertEquals(4, stops.size());
        // Advancing the looper clock by one second lets timed marker movement settle before the
        // first position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(51.5185, car(map).getPosition().getLatitude(), 1e-6);

        // Driver 309 reports a new position and battery level 76.
        SchoolRun.driverPosition(309, 51.517, -0.133, 76);
        idleUntil(() -> {
            // Each poll moves the clock forward 100 ms, so a marker that moves over time can reach
            // 51.517 within the 1e-6 tolerance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Math.abs(car(map).getPosition().getLatitude() - 51.517) < 1e-6;
        });
        assertEquals(-0.133, car(map).getPosition().getLongitude(), 1e-6);
        // osmdroid keeps a marker's click listener in a private field, so reflection fetches it
        // and invokes it as a tap would.
        java.lang.reflect.Field click = Marker.class.getDeclaredField("mOnMarkerClickListener");
        click.setAccessible(true);
        ((Marker.OnMarkerClickListener) click.get(car(map))).onMarkerClick(car(map), map);
        // The tapped car shows the battery text formatted with 76, and the driver's name as the
        // title.
        assertEquals(string(R.string.battery, 76), AppDriver.<TextView>view(tracker, "lblHour").getText().toString());
        assertEquals("Noah Gray", AppDriver.<TextView>view(tracker, "lblTitle").getText().toString());
    }

    @Test
    public void trackerThatCouldNotLoadClosesCleanly() {
        Activity main = SchoolRun.schoolRun("parent");
        // Calls the stub server's resetData with no arguments before the tap, so the tracker opens
        // against reset data.
        StubServerRule.call("resetData", new Class<?>[0]);
        click(main, "clTracking");
        // A one-element array lets the lambda store the captured intent.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The activity is built by hand from the captured intent, so the test holds a controller
        // to pause, stop and destroy it.
        ActivityController<JourneyTrackerActivity> tracker = Robolectric.buildActivity(JourneyTrackerActivity.class, next[0]).setup();
        idleUntil(() -> AppDriver.view(tracker.get(), "progressBar").getVisibility() != android.view.View.VISIBLE);

        // Tapping these controls after the load ends must not throw before the lifecycle is torn
        // down.
        click(tracker.get(), "fabCar");
        click(tracker.get(), "imgClose");
        tracker.pause().stop().destroy();

        assertTrue(tracker.get().isDestroyed());
    }

    /**
     * Returns null while no marker has id "309car", which is why the callers check for null before
     * reading the alpha.
     */
    private static Marker car(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if ("309car".equals(((Marker) overlay).getId())) {
                return (Marker) overlay;
            }
        }
        return null;
    }
}
