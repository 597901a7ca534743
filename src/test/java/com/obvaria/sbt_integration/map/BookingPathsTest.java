/*
 * Covers the bookings reached from the bus map. The checkout helper builds a parent's order list
 * by passing priced answers straight to AddToListCallback and then opens checkout. Confirming that
 * checkout leads either to payment or to a refusal. The other tests check a VTC vehicle request
 * filled in through date and time dialogs, and which screen the booking button starts for
 * independent and corporate users.
 */
package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.model.OrderBooking;
import com.obvaria.sbt_integration.ui.PaymentActivity;
import com.obvaria.sbt_integration.ui.sbt.AddToListCallback;
import com.obvaria.sbt_integration.ui.sbt.BookVehicleVtcActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity;
import com.obvaria.sbt_integration.ui.sbt.GoCheckoutActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.ui.sbt.model.Booking;
import com.obvaria.sbt_integration.utils.ConstsKt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Response;

/** The bookings that the bus map leads to: checkout, VTC vehicles, independent parents, corporate users. */
@RunWith(RobolectricTestRunner.class)
public class BookingPathsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * From the map's side menu to the booking service, where the priced routes are added to the
     * list (the price answer is BOOKING's endpoint: its callback gets the answer here), then checkout.
     */
    private static Activity checkout(int idRoute, int orders) {
        MapActivity map = MapFlow.openMap("parent");
        AppDriver.clickNavigation(map, "bottom_appbar");
        click(map, "rlBooking");
        // The side menu's booking entry opens BookingServiceActivity, which AddToListCallback then
        // adds the orders to.
        BookingServiceActivity booking = (BookingServiceActivity) AppDriver.next(map);
        // One price answer serves every order: 300.0 in gbp with the pound sign, so a single order
        // totals £300.00 at checkout.
        Booking priced = new Booking(0, "Hillside School", 1, 0, "", 1, 1, "", "", 300.0, 0.0, 300.0, 300.0, 300.0, "", "gbp", "\u00a3", "");
        for (int i = 0; i < orders; i++) {
            OrderBooking order = new OrderBooking(1, idRoute, 1, "1", "monday", "North line", "Oak Street", "Lucy", 0.0, "", "", "", "");
            // onResponse is called directly with a successful response, so no price request
            // reaches the stub server; the Call built from getChildrenSbt goes through a raw cast
            // to fit the signature.
            new AddToListCallback(order, booking).onResponse((retrofit2.Call) ConstsKt.buildApiClient(booking).getChildrenSbt(), Response.success(priced));
        }
        click(booking, "btnCheckout");
        Activity checkout = AppDriver.next(booking);
        assertTrue(checkout instanceof GoCheckoutActivity);
        // Fetches the first row of the order list; the returned view is not kept.
        AppDriver.row(view(checkout, "recyOrder"), 0);
        return checkout;
    }

    @Test
    public void checkoutOfTheListedRoutesGoesToPayment() {
        Activity checkout = checkout(1, 1);
        // Route 1 with one order gives the single price of 300.0, formatted as the total.
        assertEquals("Total \u00a3300.00", MapFlow.text(checkout, "lblPriceTotal"));

        click(checkout, "btnConfirm");

        Intent payment = MapFlow.started(checkout);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // Payment receives the same 300.0 as a double extra, together with the code free.
        assertEquals(300.0, payment.getDoubleExtra("price", 0), 1e-9);
        assertEquals("free", payment.getStringExtra("code"));
    }

    @Test
    public void checkoutOfMoreSeatsThanTheRouteHasIsRefused() {
        // Three orders on route 2; the test relies on the stub having fewer than three seats on
        // that route.
        Activity checkout = checkout(2, 3);

        click(checkout, "btnConfirm");

        StubServerRule.idleUntil(() -> "There are no seats available for any chosen route".equals(AppDriver.lastToast()));
        // No activity is started, so the refusal keeps the user on checkout.
        assertNull(shadowOf(checkout).getNextStartedActivity());
    }

    @Test
    public void vtcUserRequestsAVehicle() {
        MapActivity map = MapFlow.openMap("vtc");
        click(map, "fabBooking");
        Activity vtc = AppDriver.next(map);
        assertTrue(vtc instanceof BookVehicleVtcActivity);

        type(vtc, "txtPassengers", "3");
        type(vtc, "txtAddressFrom", "Oak Street 1");
        type(vtc, "txtAddressTo", "Hillside School");
        click(vtc, "btnPickUp");
        click(vtc, "btnDropOff");
        // Each date field opens a date dialog and, once that is confirmed, a time dialog; both
        // fields get 08:30, on days 7 and 8.
        for (String field : new String[]{"txtDateFrom", "txtDateTo"}) {
            click(vtc, field);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // updateDate takes a zero-based month, so month 0 appears as 01 in the stored dateFrom
            // and dateTo.
            date.updateDate(2030, 0, field.equals("txtDateFrom") ? 7 : 8);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The time dialog appears only after the date is confirmed, so the loop waits for it
            // before casting.
            StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(8, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The field's text is set once the time is picked, so waiting for it keeps the second
            // field's dialogs from overlapping the first.
            StubServerRule.idleUntil(() -> !AppDriver.<android.widget.TextView>view(vtc, field).getText().toString().isEmpty());
        }
        click(vtc, "btnSend");

        StubServerRule.idleUntil(vtc::isFinishing);
        String booked = StubServerRule.data("vtcBookings");
        // The stored request must carry the typed passenger count and addresses, with both picked
        // times written as year-month-day and hours:minutes:seconds.
        assertTrue(booked, booked.contains("\"idUserapp\":9,\"passengersNumber\":3,\"addressFrom\":\"Oak Street 1\",\"addressTo\":\"Hillside School\",\"dateFrom\":\"2030-01-07 08:30:00\",\"dateTo\":\"2030-01-08 08:30:00\""));
    }

    @Test
    public void independentParentBooksFromTheBookingButton() {
        // A static field, assigned before the map opens so that it is already set when the
        // independent parent logs in.
        BuildConfig.idSchool = 100;
        MapActivity map = MapFlow.openMap("independent");

        click(map, "fabBooking");

        // The same booking button leads independent parents to BookingServiceActivity, while the
        // corporate user below gets BookingActivity.
        assertEquals(BookingServiceActivity.class.getName(), MapFlow.started(map).getComponent().getClassName());
    }

    @Test
    public void corporateUserBooksFromTheBookingButton() {
        MapActivity map = MapFlow.openMap("corporate");

        click(map, "fabBooking");

        assertEquals(BookingActivity.class.getName(), MapFlow.started(map).getComponent().getClassName());
    }
}
