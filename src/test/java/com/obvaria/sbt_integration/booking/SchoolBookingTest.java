/*
 * Drives the school booking screens that send the request straight to the stub server, with no
 * payment step, through Robolectric. Each test opens a screen through the Booking helper, makes
 * its choices by view name, books, and reads the result popup or toast. It then checks the stub's
 * bookings record: either the expected JSON fragments are present, or nothing was added for the
 * student. Refusals covered are a full bus, a scheduled absence, a disallowed travel type and an
 * outdated booking version. Where a screen loads routes asynchronously, the test waits with
 * routesLoaded or idleUntil before selecting.
 */
package com.obvaria.sbt_integration.booking;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.BookingBSGActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-school screens that send the booking request straight to the server. */
@RunWith(RobolectricTestRunner.class)
public class SchoolBookingTest {
    /**
     * The stub server rule; its bookings record is read after each request.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Year, month, day triples passed to the date picker helper; the range is two school weeks,
     * Monday to Friday.
     */
    private static final int[] MON_11_JAN = {2027, 1, 11};
    private static final int[] FRI_22_JAN = {2027, 1, 22};
    /**
     * The popup text every successful direct booking shows.
     */
    private static final String CONFIRMED = "Booking request confirmed";

    /**
     * Choosing a PM route and a date range books both directions. Each route is stored with its
     * matching stop id: 210 and 211 for student 207.
     */
    @Test
    public void brightonParentBooksBothWaysForChosenDates() {
        Activity booking = Booking.fromSideMenu(56, "parent56");
        assertTrue(booking instanceof BookingBrightonActivity);
        Booking.select(booking, "spnRoutePM", 0);

        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertEquals(CONFIRMED, Booking.resultPopup());
        String bookings = StubServerRule.data("bookings");
        assertTrue(bookings.contains("\"idStudent\":207,\"idRoute\":210,\"idStop\":210"));
        assertTrue(bookings.contains("\"idStudent\":207,\"idRoute\":211,\"idStop\":211"));
    }

    /**
     * A student account books for itself. The child spinner is disabled, and its label reads "YOUR
     * NAME" instead of asking for a child.
     */
    @Test
    public void brightonStudentBooksForThemself() {
        Activity booking = Booking.fromSideMenu(56, "student56");
        Booking.routesLoaded(booking);
        assertEquals("YOUR NAME", AppDriver.<TextView>view(booking, "lblSelectChild").getText().toString());
        assertFalse(view(booking, "spnChild").isEnabled());
        // Route type 1 leaves only the PM route to choose, so only route 211 is expected.
        Booking.select(booking, "spnRouteType", 1);
        Booking.select(booking, "spnRoutePM", 0);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertEquals(CONFIRMED, Booking.resultPopup());
        assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":213,\"idRoute\":211,\"idStop\":211"));
    }

    /**
     * Route type 0 with AM route 1 picks a bus the stub reports as full. The popup starts with the
     * capacity message, and no booking for student 207 is stored.
     */
    @Test
    public void aFullBusRefusesTheBooking() {
        Activity booking = Booking.fromSideMenu(56, "parent56");
        Booking.routesLoaded(booking);
        Booking.select(booking, "spnRouteType", 0);
        Booking.select(booking, "spnRouteAM", 1);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertTrue(Booking.resultPopup().startsWith("Bus capacity is full"));
        assertFalse(StubServerRule.data("bookings").contains("\"idStudent\":207"));
    }

    /**
     * Ticking the current year quotes three terms and their sum: 276.30 + 248.67 + 230.25 =
     * 755.22. Booking is still refused with an update toast.
     */
    @Test
    public void hdQuotesTheYearFareButRefusesBookingsAfterItsDate() {
        Activity booking = Booking.fromSideMenu(53, "parent53");
        assertTrue(booking instanceof BookingHDActivity);
        Booking.select(booking, "spnRoutePM", 0);

        click(booking, "chCurrentYear");
        TextView total = view(booking, "lblTotal");
        assertEquals("Autumn Term: £276.30\nSpring Term: £248.67\nSummer Term: £230.25\nTotal: £755.22", total.getText().toString());
        // A snapshot of the record, so the check after the refused booking proves nothing at all
        // was added.
        String before = StubServerRule.data("bookings");
        click(booking, "btnBook");

        // String.valueOf guards against lastToast being null before any toast appears.
        StubServerRule.idleUntil(() -> String.valueOf(AppDriver.lastToast()).startsWith("Your app needs updating"));
        assertEquals(before, StubServerRule.data("bookings"));
    }

    @Test
    public void hurstParentBooksAChild() {
        Activity booking = Booking.fromSideMenu(28, "parent28");
        assertTrue(booking instanceof BookingHurstActivity);
        Booking.select(booking, "spnRoutePM", 0);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertEquals(CONFIRMED, Booking.resultPopup());
        assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":202,\"idRoute\":202"));
    }

    /**
     * Child 1 has a scheduled absence in the dates, so the popup names the absence and student 203
     * gets no booking.
     */
    @Test
    public void hurstRefusesAChildWithAScheduledAbsence() {
        Activity booking = Booking.fromSideMenu(28, "parent28");
        Booking.select(booking, "spnChild", 1);
        Booking.select(booking, "spnRoutePM", 0);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertTrue(Booking.resultPopup().contains("your child has a scheduled absence"));
        assertFalse(StubServerRule.data("bookings").contains("\"idStudent\":203"));
    }

    /**
     * The routes must be loaded before route type 0 is selected; otherwise the selection has no
     * entries to pick from.
     */
    @Test
    public void kesParentBooksTheMorningRoute() {
        Activity booking = Booking.fromSideMenu(61, "parent61");
        assertTrue(booking instanceof BookingKESActivity);
        Booking.routesLoaded(booking);
        Booking.select(booking, "spnRouteType", 0);
        Booking.select(booking, "spnRoutePM", 0);
        // Unticking Friday morning makes the stored days list run Monday to Thursday only.
        Booking.tick(booking.getWindow().getDecorView(), R.id.chkFridayAM, false);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);
        click(booking, "btnBook");

        assertEquals(CONFIRMED, Booking.resultPopup());
        String bookings = StubServerRule.data("bookings");
        assertTrue(bookings.contains("\"idStudent\":209,\"idRoute\":214,\"idStop\":214,\"period\":\"day\""));
        assertTrue(bookings.contains("\"days\":\"monday,tuesday,wednesday,thursday\",\"dateStart\":\"2027-01-11\",\"dateEnd\":\"2027-01-22\""));
        // No booking for route 215 is stored alongside route 214.
        assertFalse(bookings.contains("\"idRoute\":215"));
    }

    /**
     * The range ends on Saturday 23 January. The screen quotes £102.00, and the stored booking
     * carries that price with 12 journeys per week.
     */
    @Test
    public void reptonQuotesThePriceOfTheDatesAndSendsIt() {
        Activity booking = Booking.fromSideMenu(57, "parent57");
        assertTrue(booking instanceof BookingReptonActivity);
        Booking.select(booking, "spnRoutePM", 0);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, new int[]{2027, 1, 23});

        assertEquals("Total: £102.00", AppDriver.<TextView>view(booking, "lblTotal").getText().toString());
        click(booking, "btnBook");
        assertEquals(CONFIRMED, Booking.resultPopup());
        assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":208,\"idRoute\":212"));
        assertTrue(StubServerRule.data("bookings").contains("\"journeysPerWeek\":12,\"price\":102.0"));
    }

    @Test
    public void bsgParentRequestsASeasonTicketOnARouteChosenByHand() {
        // This screen is reached through a module entry instead of the side menu.
        Activity booking = Booking.fromModule(11, "parent11", 14);
        assertTrue(booking instanceof BookingBSGActivity);
        // The travel type label is filled asynchronously; "Full Season Ticket" must show before
        // the campus is chosen.
        StubServerRule.idleUntil(() -> "Full Season Ticket".equals(AppDriver.<TextView>view(booking, "lblValueCurrentType").getText().toString()));
        Booking.select(booking, "spnCampus", 1);
        click(booking, "chSelectDates");
        Booking.chooseDates(MON_11_JAN, FRI_22_JAN);

        // The route is picked by hand: item 1 of the chooser opens a dialog whose stop spinner
        // loads asynchronously.
        click(booking, "txtSelectRoute");
        Booking.chooseItem(1);
        Dialog manual = Booking.latestDialog();
        Spinner stops = manual.findViewById(R.id.spnStop);
        // Saving before both stops load would leave no stop to save.
        StubServerRule.idleUntil(() -> stops.getAdapter().getCount() == 2);
        manual.findViewById(R.id.btnSavePickRouteManually).performClick();
        // The field then shows "route: stop" for the choice.
        assertEquals("Clifton AM: Clifton Down", AppDriver.<TextView>view(booking, "txtSelectRoute").getText().toString());
        click(booking, "btnBook");

        assertEquals(CONFIRMED, Booking.resultPopup());
        assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":200,\"idRoute\":200,\"idStop\":200"));
        assertTrue(StubServerRule.data("bookings").contains("\"campus\":\"Castle Campus\""));
    }

    /**
     * Child 1 travels as BAYG. Ticking the current year is rejected with a toast and the checkbox
     * is unticked again.
     */
    @Test
    public void bsgRefusesTheCurrentYearToAPayAsYouGoStudent() {
        Activity booking = Booking.fromModule(11, "parent11", 14);
        Booking.select(booking, "spnChild", 1);
        StubServerRule.idleUntil(() -> "BAYG".equals(AppDriver.<TextView>view(booking, "lblValueCurrentType").getText().toString()));
        click(booking, "chCurrentYear");

        assertEquals("Your 'BAYG' travel type does not allow 'Current Year' bookings", AppDriver.lastToast());
        assertFalse(AppDriver.<CheckBox>view(booking, "chCurrentYear").isChecked());
    }

    /**
     * This account's school demands a newer booking version. Opening booking from the bottom bar
     * shows the update toast and starts no activity.
     */
    @Test
    public void aSchoolWithANewerBookingVersionRefusesThisApp() {
        Activity home = Booking.home(28, "parent28b");
        AppDriver.clickNavigation(home, "bottom_appbar");
        click(home, "rlBooking");

        StubServerRule.idleUntil(() -> AppDriver.string(R.string.need_update_booking_app_version).equals(AppDriver.lastToast()));
        // getNextStartedActivity returns null when nothing was started since the home screen
        // opened.
        assertEquals(null, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }
}
