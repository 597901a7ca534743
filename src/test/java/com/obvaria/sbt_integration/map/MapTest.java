/*
 * Exercises the live bus map for each role against the stub server: child lists, stop and bus
 * markers, and positions that the server emits over the socket. MapFlow opens the map and waits
 * for its data, and each test then taps rows, markers or FABs and reads the cards and panels that
 * appear. Several tests check what the app sent back by reading the stub's stored data. One test
 * swaps in a shadow geocoder to control the address shown on a card.
 */
package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.map.MapFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.AlertZoneActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** The live bus map: children, stops, buses and their positions, its cards and panels, each role's map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentSeesTheChildrenTheRouteStopsAndAHiddenMarkerPerBus() {
        MapActivity map = MapFlow.openMap("parent");

        // The parent account lists two children and has a marker for each of the two named stops.
        assertEquals(2, MapFlow.rows(map, "recyChild"));
        assertNotNull(MapFlow.marker(map, "Oak Street"));
        assertNotNull(MapFlow.marker(map, "River Lane"));
        // Bus 100's marker exists but has alpha 0 until a position arrives; MapFlow.movedBus waits
        // for the alpha to become 1.
        assertEquals(0f, MapFlow.marker(map, "100bus").getAlpha(), 0f);
        assertNotNull(MapFlow.marker(map, "101bus"));
    }

    @Test
    public void busMarkerMovesToThePositionsThatTheServerEmits() {
        MapActivity map = MapFlow.openMap("parent");
        Marker bus = MapFlow.movedBus(map);
        // movedBus only waits for the alpha, so the test waits separately for the emitted
        // latitude.
        StubServerRule.idleUntil(() -> Math.abs(bus.getPosition().getLatitude() - 51.512) < 1e-6);

        assertEquals(51.512, bus.getPosition().getLatitude(), 1e-6);
        assertEquals(-0.132, bus.getPosition().getLongitude(), 1e-6);
        // The stub server also keeps the emitted position in its buses data.
        assertTrue(StubServerRule.data("buses").contains("51.512"));
    }

    @Test
    public void adminTapsAMovingBusAndItsCardShowsRouteBusSpeedAndBattery() {
        MapActivity map = MapFlow.openMap("admin");
        Marker bus = MapFlow.movedBus(map);

        MapFlow.tap(map, bus);

        // The bus card is found as the parent of lblTravelUntil; its title, hour, travel and
        // passenger labels hold the route, the bus, the speed and the battery.
        View card = (View) view(map, "lblTravelUntil").getParent();
        assertEquals("North line", ((TextView) card.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("Bus N1", ((TextView) card.findViewById(R.id.lblHour)).getText().toString());
        // The 22.0 sent by movedBus appears through the speed_mph format as the integer 22; the
        // battery value 87 comes from the stub.
        assertEquals(String.format(map.getString(R.string.speed_mph), 22), text(map, "lblTravelUntil"));
        assertEquals(String.format(map.getString(R.string.battery), 87), text(map, "lblPassengers"));
        assertEquals(View.VISIBLE, view(map, "lblPassengers").getVisibility());
        card.findViewById(R.id.imgClose).performClick();
        // Closing detaches the card from its parent instead of just hiding it.
        assertNull(card.getParent());
    }

    @Test
    public void mapReloadsItsDataAgainAfterTheUserComesBackFromAnotherScreen() {
        MapActivity map = MapFlow.openMap("parent");
        // The map is paused while bus 101 moves, and its current data object is kept so that a
        // reload can be told apart by identity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
        MapFlow.moveBus(101, 51.501, -0.121, 12.0, false);
        Object before = map.getInfoSbt();

        ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
        // Advances the main looper by 61 seconds after the resume, so a reload posted with a delay
        // of up to that long gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        StubServerRule.idleUntil(() -> map.getInfoSbt() != before);
        // After the reload, the second student's status reads transit in the new data.
        assertEquals("transit", map.getInfoSbt().getStudents().get(1).getStatus());
    }

    @Test
    public void childCardShowsTheStatusStopAndBusOfTheChild() {
        MapActivity map = MapFlow.openMap("parent");

        // Tapping the first child opens its card with the name, the translated status, the
        // destination stop with its time, and the bus.
        AppDriver.clickRow(view(map, "recyChild"), 0);

        assertEquals("Lucy", text(map, "nameTv"));
        assertEquals(map.getString(R.string.in_transit), text(map, "statusTv"));
        assertEquals("Oak Street", text(map, "destinationNameTv"));
        assertEquals("07:45", text(map, "destinationTimeTv"));
        assertEquals("Bus N1", text(map, "busNameTv"));
    }

    @Test
    public void universityPassengerOpensTheBusAndStopPanelsOfARoute() {
        MapActivity map = MapFlow.openMap("university");
        assertEquals("UniBusTracker", text(map, "lblTitle"));
        // The university role has its own title and four rows in the same list.
        assertEquals(4, MapFlow.rows(map, "recyChild"));

        // A row opens the route panel, where lblTitle holds the route, lblNumSeats the bus name,
        // and lblSpeed the average speed 18.5 through speed_average.
        AppDriver.clickRow(view(map, "recyChild"), 0);
        TextView seats = view(map, "lblNumSeats");
        TextView title = ((View) seats.getParent()).findViewById(R.id.lblTitle);
        assertEquals("North line", title.getText().toString());
        assertEquals("Bus N1", seats.getText().toString());
        assertEquals(String.format(map.getString(R.string.speed_average), 18.5), text(map, "lblSpeed"));

        // Tapping a stop marker reuses the same panel: the title switches to the stop and the
        // speed label is hidden.
        MapFlow.tap(map, MapFlow.marker(map, "Market Square"));
        assertEquals("Market Square", title.getText().toString());
        assertEquals(View.GONE, view(map, "lblSpeed").getVisibility());
    }

    @Test
    public void eachRoleSeesItsOwnMap() {
        MapActivity student = MapFlow.openMap("student");
        assertEquals(1, MapFlow.rows(student, "recyChild"));
        assertEquals(View.VISIBLE, view(student, "fabMenu").getVisibility());

        // freshInstall runs before each further login, so student, corporate, passenger and admin
        // each open their own map within this one test.
        AppDriver.freshInstall();
        MapActivity corporate = MapFlow.openMap("corporate");
        assertEquals("CorporateBusTracker", text(corporate, "lblTitle"));
        assertEquals(2, MapFlow.rows(corporate, "recyChild"));
        assertEquals(View.VISIBLE, view(corporate, "fabBooking").getVisibility());

        AppDriver.freshInstall();
        MapActivity passenger = MapFlow.openMap("passenger");
        assertEquals("CorporateBusTracker", text(passenger, "lblTitle"));
        // Passengers and admins get no list; admins also lose the FAB menu but still see bus
        // markers.
        assertEquals(View.GONE, view(passenger, "recyChild").getVisibility());

        AppDriver.freshInstall();
        MapActivity admin = MapFlow.openMap("admin");
        assertEquals(View.GONE, view(admin, "recyChild").getVisibility());
        assertEquals(View.GONE, view(admin, "fabMenu").getVisibility());
        assertNotNull(MapFlow.marker(admin, "101bus"));
    }

    @Test
    public void pickingTheAmThenThePmRouteKeepsBoth() {
        MapActivity map = MapFlow.openMap("parent");

        // spnStop picks the morning route, and the test waits until the stub stores AM route 1
        // with PM still 0, so the second pick starts from a known state.
        MapFlow.select(map, "spnStop", 1);
        StubServerRule.idleUntil(() -> StubServerRule.data("chosenRoutes").contains("\"idRouteAM\":1,\"idRoutePM\":0"));
        MapFlow.select(map, "spnOut", 1);

        // Picking the afternoon route must keep AM route 1, add PM route 3, and show the
        // route_assigned toast.
        StubServerRule.idleUntil(() -> StubServerRule.data("chosenRoutes").contains("\"idRouteAM\":1,\"idRoutePM\":3"));
        assertEquals(map.getString(R.string.route_assigned), AppDriver.lastToast());
    }

    /** The device's geocoder (a network service) knows one street. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Installed only for the free point test: whatever coordinates it is given, it returns one
         * UK address line, so the card never depends on a real lookup.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "12 Elm Road, London");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void freePointCardShowsTheChildStreetAndTime() {
        MapActivity map = MapFlow.openMap("parent");

        Marker point = null;
        for (Overlay overlay : AppDriver.<MapView>view(map, "mapView").getOverlays()) {
            // Picks the marker at latitude 51.517 by exact comparison; if several markers share
            // it, the last one wins.
            point = ((Marker) overlay).getPosition().getLatitude() == 51.517 ? (Marker) overlay : point;
        }
        MapFlow.tap(map, point);
        MapFlow.tap(map, point);

        // The card shows the geocoder's line only up to its first comma, so the city is dropped;
        // the hour comes from the stub.
        assertEquals("12 Elm Road", text(map, "lblAddress"));
        assertEquals("07:52", text(map, "lblHour"));
    }

    @Test
    public void alertPointCardOpensTheAlertZonesOfTheChosenChild() {
        MapActivity map = MapFlow.openMap("parent");

        click(map, "fabAlertPoint");
        // The alert point card is taken as the first fragment, and its layout holds two rows,
        // matching this parent's two children.
        DialogFragment card = (DialogFragment) map.getSupportFragmentManager().getFragments().get(0);
        LinearLayout rows = card.getDialog().findViewById(R.id.linearChildsPoints);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();

        android.content.Intent zones = MapFlow.started(map);
        assertEquals(AlertZoneActivity.class.getName(), zones.getComponent().getClassName());
        // The second row starts AlertZoneActivity with that child first in the serialized childs
        // list.
        assertEquals("Max", ((ArrayList<ChildSbt>) zones.getSerializableExtra("childs")).get(0).getName());
    }

    @Test
    public void fabMenuOpensAndClosesAndTheLocationButtonCentresOnTheChildsBus() {
        MapActivity map = MapFlow.openMap("parent");

        click(map, "fabMenu");
        // The open menu shows clSchoolBusView and hides the menu button, and fab reverses both.
        assertEquals(View.VISIBLE, view(map, "clSchoolBusView").getVisibility());
        assertEquals(View.GONE, view(map, "fabMenu").getVisibility());
        click(map, "fab");
        assertEquals(View.GONE, view(map, "clSchoolBusView").getVisibility());
        assertEquals(View.VISIBLE, view(map, "fabMenu").getVisibility());

        // settle gives the map a 1080 by 1920 layout, and three idle seconds let the centring run;
        // the centre must land within 0.001 degrees of the expected point.
        click(map, "fabLocation");
        MapFlow.settle(map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        IGeoPoint centre = AppDriver.<MapView>view(map, "mapView").getMapCenter();
        assertEquals(51.518, centre.getLatitude(), 1e-3);
        assertEquals(-0.138, centre.getLongitude(), 1e-3);
    }

    @Test
    public void settingsCardSwitchesSendTheNotificationChoices() {
        MapActivity map = MapFlow.openMap("parent");

        android.app.Dialog settings = MapFlow.openSettings(map);
        ((SwitchCompat) settings.findViewById(R.id.switchOneStop)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.switchArrives)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.switchArrives3)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.switchArrives2)).performClick();

        // One click toggles each of the four switches, after which the stub's users data must hold
        // all four notification flags as 0.
        StubServerRule.idleUntil(() -> StubServerRule.data("users").contains("\"oneStopNotifications\":0,\"destinationNotifications\":0,\"routeStartNotifications\":0,\"childStateChangeNotification\":0"));
    }
}
