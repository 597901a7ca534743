/*
 * Covers the generic booking screen and the corporate trip request, both driven through
 * Robolectric against the stub server. The bookLucyNearPostcode helper finds a stop by postcode
 * and adds the booking. With BuildConfig.isPaymentMethods off, the booking is stored at once.
 * Otherwise it goes through GoCheckoutActivity to PaymentActivity, and it is stored only once a
 * saved-card payment succeeds after the stub accepts payments. The corporate test fills a trip
 * request and checks the petition JSON the stub stores.
 */
package com.obvaria.sbt_integration.booking;

import static com.obvaria.sbt_integration.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.model.OrderBooking;
import com.obvaria.sbt_integration.ui.PaymentActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity;
import com.obvaria.sbt_integration.ui.sbt.GoCheckoutActivity;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The generic booking service (schools without a screen of their own) and the corporate trip request. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBookingTest {
    /**
     * The stub server rule that records bookings and petitions.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Hillside School's parent picks Lucy and the stop nearest a postcode, then adds the booking. */
    private static Activity bookLucyNearPostcode() {
        // Child entry 1 is Lucy. The postcode search opens a dialog whose first result row sets
        // the route field.
        Activity booking = Booking.fromSideMenu(1, "parent");
        assertTrue(booking instanceof BookingServiceActivity);
        Booking.select(booking, "spnSelectChildChangeRouteSbt", 1);
        click(booking, "txtRouteChangeRouteSbt");
        Dialog search = Booking.latestDialog();
        ((TextView) search.findViewById(R.id.txtPostCode)).setText("NW1 4AB");
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView stops = search.findViewById(R.id.recyRoutes);
        AppDriver.row(stops, 0).performClick();
        // The route field shows "line: stop" once the row's click is handled.
        assertEquals("North line: Oak Street", AppDriver.<TextView>view(booking, "txtRouteChangeRouteSbt").getText().toString());
        // Adding to the list either books directly or fills the checkout list, depending on the
        // build's payment flag.
        click(booking, "btnAddToList");
        return booking;
    }

    @Test
    public void parentBooksARouteFoundByPostcodeDirectly() {
        // A static build flag; turning it off makes btnAddToList book at once instead of queueing
        // for checkout.
        BuildConfig.isPaymentMethods = false;
        bookLucyNearPostcode();

        // The direct flow stores the booking with period "1".
        assertEquals("Booking done successfully!", Booking.resultPopup());
        assertTrue(StubServerRule.data("bookings").contains(
                "\"idStudent\":1,\"idRoute\":1,\"idStop\":1,\"period\":\"1\""));
    }

    /**
     * Runs with the flag as the build leaves it: adding the booking shows the route_added toast
     * and the checkout button.
     */
    @Test
    public void inPaymentModeTheListGoesThroughCheckoutToPayment() {
        Activity booking = bookLucyNearPostcode();

        StubServerRule.idleUntil(() -> AppDriver.view(booking, "btnCheckout").getVisibility() == View.VISIBLE);
        assertEquals(AppDriver.string(R.string.route_added), AppDriver.lastToast());
        click(booking, "btnCheckout");
        Activity checkout = AppDriver.next(booking);
        assertTrue(checkout instanceof GoCheckoutActivity);
        // Row 0 of the checkout list is fetched before confirming.
        AppDriver.row(AppDriver.view(checkout, "recyOrder"), 0);
        click(checkout, "btnConfirm");

        Intent[] pay = new Intent[1];
        StubServerRule.idleUntil(() -> (pay[0] = shadowOf(checkout).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), pay[0].getComponent().getClassName());
        // The price and the lowercase currency code come from the checkout, not from the booking
        // screen.
        assertEquals(300.0, pay[0].getDoubleExtra("price", 0), 0.001);
        assertEquals("gbp", pay[0].getStringExtra("currency"));
        assertEquals(1, pay[0].getIntExtra("idBuy", 0));
        List<?> orders = (List<?>) pay[0].getSerializableExtra("orderBookings");
        assertEquals("Lucy", ((OrderBooking) orders.get(0)).getChild());
        // Before any payment the booking is absent.
        assertFalse(StubServerRule.data("bookings").contains("\"idStudent\":1,\"idRoute\":1,\"idStop\":1"));

        // With payments not yet accepted, the first attempt leaves PaymentActivity open and stores
        // nothing. The second attempt, after the switch, finishes and stores the booking.
        assertFalse(Booking.payWithSavedCard(pay[0]).isFinishing());
        assertFalse(StubServerRule.data("bookings").contains("\"idStudent\":1,\"idRoute\":1,\"idStop\":1"));
        StubServerRule.call("setPaymentsAccepted", new Class<?>[]{boolean.class}, true);
        assertTrue(Booking.payWithSavedCard(pay[0]).isFinishing());
        assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":1,\"idRoute\":1,\"idStop\":1"));
    }

    @Test
    public void corporateUserRequestsATripThereAndBack() {
        // Fine location is granted before the request screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity request = Booking.fromSideMenu(1, "corporate");
        assertTrue(request instanceof BookingActivity);
        RecyclerView facilities = AppDriver.view(request, "recyFacilities");
        // Waits for the three facilities the stub supplies before any row is ticked.
        StubServerRule.idleUntil(() -> facilities.getAdapter() != null && facilities.getAdapter().getItemCount() == 3);

        AppDriver.type(request, "txtNumber", "4");
        // Type entry 1 is stored as "2" in the petition.
        Booking.select(request, "spnSelectType", 1);
        Booking.pickDate(AppDriver.view(request, "txtDateFrom"), 2027, 2, 1);
        Booking.pickTime(AppDriver.view(request, "txtHourFrom"), 8, 30);
        Booking.pickDate(AppDriver.view(request, "txtDateTo"), 2027, 2, 3);
        Booking.pickTime(AppDriver.view(request, "txtHourTo"), 17, 0);
        AppDriver.type(request, "txtReasonChangeRouteSbt", "Away day");
        // Ticking facility row 1 gives the facilities list [201].
        AppDriver.clickRow(facilities, 1);
        click(request, "btnRequest");

        // The screen finishing marks a sent request; the success toast and stored petition are
        // checked after it.
        StubServerRule.idleUntil(request::isFinishing);
        assertEquals(AppDriver.string(R.string.resquest_success), AppDriver.lastToast());
        assertTrue(StubServerRule.data("petitions").contains("\"idUserapp\":4,\"type\":\"2\",\"dateInbound\":\"2027-02-01\","
                + "\"timeInbound\":\"08:30\",\"dateOutbound\":\"2027-02-03\",\"timeOutbound\":\"17:00\",\"description\":\"Away day\",\"numPassengers\":4,\"facilities\":[201]"));
    }
}
