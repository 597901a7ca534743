/*
 * Robolectric tests cover the school-run home: today's passengers and badges, the one-time
 * settings prompt, cancelling a passenger's journey, and starting and finishing a route. Route
 * tests go through startRouteAs. It grants location permission, opens the home and runs an
 * optional step while it is open. It then taps start and feeds a first position to the location
 * manager's network provider. Another simulated phone can post to the server with the stored
 * token, so the route opens as resumed.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity;
import com.obvaria.sbt_integration.ui.schoolrun.RouteInProgressActivity;
import com.obvaria.sbt_integration.ui.schoolrun.TransportSettingsActivity;
import java.util.Arrays;
import java.util.Collections;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SchoolRunHomeTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void homeShowsTodaysPassengersAndTheRequestAndMessageBadges() {
        Activity main = SchoolRun.schoolRun("parent");

        assertEquals(Collections.singletonList("Emma"), SchoolRun.rows(view(main, "recyPassengers"), "lblNameChildSbt"));
        // The request badge shows a count of 1, and the new-message marker is visible.
        assertEquals("1", AppDriver.<TextView>view(main, "lblNumber").getText().toString());
        assertEquals(View.VISIBLE, view(main, "clNewMessage").getVisibility());
    }

    @Test
    public void studentWithoutPassengersCannotStartARoute() {
        Activity main = SchoolRun.schoolRun("student2");
        assertEquals(View.VISIBLE, view(main, "lblEmptyPassengers").getVisibility());
        // With no passengers, the empty label shows and the count badge is hidden.
        assertEquals(View.GONE, view(main, "clNumber").getVisibility());

        click(main, "btnInitiateRoute");

        assertEquals(string(R.string.you_don_t_have_passengers_today), AppDriver.lastToast());
        // Tapping start with no passengers only toasts; no route is stored for driver 301.
        assertTrue(SchoolRun.records("srRoutes", r -> r.get("idDriver").getAsInt() == 301).isEmpty());
    }

    @Test
    public void firstVisitPromptsForTheSettingsOnce() {
        // Passing false means the prompt has not been seen, so the home shows it.
        Activity main = SchoolRun.openModule("parent", SchoolRun.SCHOOL_RUN, false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The settings button is tapped only after the passengers have loaded.
        idleUntil(() -> AppDriver.<RecyclerView>view(main, "recyPassengers").getAdapter() != null);

        prompt.findViewById(R.id.btnGoSettings).performClick();

        Activity settings = AppDriver.next(main);
        assertTrue(settings instanceof TransportSettingsActivity);
        // The settings screen opens with the user's stored postcode.
        assertEquals("N1 9GU", AppDriver.<TextView>view(settings, "txtPostCode").getText().toString());
        AppDriver.open(new Intent(main, MainSchoolRunActivity.class));
        // The same dialog is still the latest after the home reopens, so the prompt was not shown
        // a second time.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void driverCancelsAPassengersJourneyFromItsDialog() {
        Activity main = SchoolRun.schoolRun("parent");

        AppDriver.clickRow(view(main, "recyPassengers"), 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Emma", ((TextView) dialog.findViewById(R.id.lblChild)).getText().toString());
        // The travel-to label nests one string inside the travel_to format.
        assertEquals(string(R.string.travel_to, string(R.string.end_of_course_low)), ((TextView) dialog.findViewById(R.id.lblTravelTo)).getText().toString());
        assertEquals(Collections.singletonList("Olivia Brown"), SchoolRun.rows(dialog.findViewById(R.id.recyContact), "lblName"));
        dialog.findViewById(R.id.btnCancelJourney).performClick();
        // The dialog closes and the home falls back to its empty state once the cancellation reply
        // lands.
        idleUntil(() -> !dialog.isShowing() && view(main, "lblEmptyPassengers").getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.journey_cancelled), AppDriver.lastToast());
        assertTrue(SchoolRun.record("srJourneys", "idJourney", 302).get("cancelled").getAsBoolean());
    }

    @Test
    public void driverStartsTheRouteMarksAPassengerOnBoardAndFinishes() {
        Activity main = startRouteAs("driver");

        Activity route = AppDriver.next(main);
        assertEquals(string(R.string.route_started), AppDriver.<TextView>view(route, "lblRouteState").getText().toString());
        RecyclerView passengers = view(route, "recyPassengers");
        // The route lists Lucy and then Ella in this order.
        assertEquals(Arrays.asList("Lucy", "Ella"), SchoolRun.rows(passengers, "lblName"));
        // A new position is reported before the status tap, so the server stores 51.523 with the
        // on-board change.
        locate(51.523, -0.142);
        SchoolRun.<Button>inRow(passengers, 0, "btnStatus").performClick();
        idleUntil(() -> SchoolRun.rows(passengers, "lblStatus").get(0).equals(string(R.string.status_on_board)));
        assertEquals("up", SchoolRun.record("srJourneys", "idJourney", 300).get("status").getAsString());
        assertEquals(51.523, SchoolRun.record("srRoutes", "idDriver", 6).get("latitude").getAsDouble(), 1e-9);

        click(route, "btnFinishRoute");
        // Finishing closes the route screen, and the stored route gets a non-empty end value.
        idleUntil(route::isFinishing);
        assertEquals(string(R.string.route_finished), AppDriver.lastToast());
        assertFalse(SchoolRun.record("srRoutes", "idDriver", 6).get("ended").getAsString().isEmpty());
    }

    @Test
    public void routeStartedElsewhereOpensAsResumed() throws Exception {
        // The other phone starts the route with the token stored at login before this phone taps
        // start.
        Activity main = startRouteAs("driver", () -> post("startRoute", RuntimeEnvironment.getApplication()
                .getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("token", "")));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteInProgressActivity.class.getName(), next.getComponent().getClassName());
        // firstStop defaults to true, so reading false proves that the extra was set to false.
        assertFalse(next.getBooleanExtra("firstStop", true));
        assertEquals(string(R.string.route_resumed), AppDriver.<TextView>view(AppDriver.open(next), "lblRouteState").getText().toString());
    }

    private Activity startRouteAs(String user) {
        // A no-op step gives an ordinary start.
        return startRouteAs(user, () -> { });
    }

    /** Opens the school run, runs meanwhile, then starts the route at the phone's first position. */
    private Activity startRouteAs(String user, Runnable meanwhile) {
        // Permission is granted before the home opens, so starting the route can read the
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = SchoolRun.schoolRun(user);
        meanwhile.run();
        click(main, "btnInitiateRoute");
        // The first position is fed after the tap so that the start reads this point.
        locate(51.525, -0.145);
        // Peeking leaves the started intent in place for AppDriver.next to open.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    private static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The provider must be enabled before simulateLocation, and the time is set to now so the
        // fix is current.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        // Idling runs the callbacks that the new location triggers.
        StubServerRule.idleUntil(() -> true);
    }

    /** The same driver's other phone posts to the server. */
    private static void post(String path, String token) {
        try {
            // Posts a fixed position of 51.5, -0.1 with the user's token and closes the response
            // so its connection is released.
            new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("BASE_URL") + path).header("token", token)
                    .post(new FormBody.Builder().add("latitude", "51.5").add("longitude", "-0.1").build()).build()).execute().close();
        } catch (java.io.IOException e) {
            // A network failure fails the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
