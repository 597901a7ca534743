/*
 * Drives the booking screens that end in the payment screen, using Robolectric against a stub
 * server held by a JUnit rule. Each test opens a booking screen through the shared Booking helper
 * and picks entries by view name. It then checks the quoted total and the intent handed to
 * PaymentActivity, and reads the stub's bookings record before and after paying. A booking reaches
 * that record only after the test turns on the stub's setPaymentsAccepted switch and pays with a
 * saved card. The rgs helpers wait until the child spinner and the inbound route list are filled,
 * so later selections act on loaded data.
 */
package com.obvaria.sbt_integration.booking;

import static com.obvaria.sbt_integration.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.model.OrderBooking;
import com.obvaria.sbt_integration.ui.PaymentActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens that check the bus's capacity and hand the booking to the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class PaidBookingTest {
    /**
     * The stub server rule; tests read its recorded data and change its behaviour through
     * StubServerRule's static calls.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Polls with idleUntil for the next activity the booking screen started, then checks the
     * extras shared by every paid flow: PaymentActivity as target, code "free", idBuy 1 and the
     * pound symbol. The one-element array lets the lambda keep the intent it polled, because a
     * lambda cannot assign a local variable. The intent is returned so callers can check price and
     * payload.
     */
    private static Intent payment(Activity from) {
        Intent[] started = new Intent[1];
        StubServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("free", started[0].getStringExtra("code"));
        assertEquals(1, started[0].getIntExtra("idBuy", 0));
        assertEquals("£", started[0].getStringExtra("currencySymbol"));
        return started[0];
    }

    /**
     * Two weeks of dates on this screen quote £55.00. Booking sends the inbound and return routes
     * (208 and 209) in paramsBooking, and nothing is stored until payment is accepted.
     */
    @Test
    public void whitgiftQuotesTheDatesAndGoesToPaymentWithTheBooking() {
        Activity booking = Booking.fromSideMenu(54, "parent54");
        assertTrue(booking instanceof BookingWhitActivity);
        Booking.select(booking, "spnRoutePM", 0);
        click(booking, "chSelectDates");
        Booking.chooseDates(new int[]{2027, 1, 11}, new int[]{2027, 1, 22});
        assertEquals("Total: £55.00", AppDriver.<TextView>view(booking, "lblTotal").getText().toString());
        click(booking, "btnBook");

        Intent pay = payment(booking);
        // The default of 0 passed here means a -1 result can only come from the intent itself.
        assertEquals(55.0, pay.getDoubleExtra("price", 0), 0.001);
        assertEquals(-1.0, pay.getDoubleExtra("newCredit", 0), 0.001);
        // paramsBooking is a serialised map keyed in form-field style, one indexed group per
        // route.
        Map<?, ?> params = (Map<?, ?>) pay.getSerializableExtra("paramsBooking");
        assertEquals("208", params.get("bookings[0][idRoute]"));
        assertEquals("209", params.get("bookings[1][idRoute]"));
        assertEquals("2027-01-22", params.get("bookings[1][dateEnd]"));
        // Before payment the server must hold no booking for student 206.
        assertFalse(StubServerRule.data("bookings").contains("\"idStudent\":206"));

        // Without this switch the stub refuses the payment, as the refused attempt in
        // ServiceBookingTest shows; with it, payWithSavedCard finishes PaymentActivity and the
        // bookings are stored.
        StubServerRule.call("setPaymentsAccepted", new Class<?>[]{boolean.class}, true);
        assertTrue(Booking.payWithSavedCard(pay).isFinishing());
        String bookings = StubServerRule.data("bookings");
        assertTrue(bookings.contains("\"idStudent\":206,\"idRoute\":208"));
        assertTrue(bookings.contains("\"idStudent\":206,\"idRoute\":209"));
    }

    /**
     * Opens the screen as the default parent account.
     */
    private static Activity rgs() {
        return rgs("parent48");
    }

    /**
     * Waits for both the child spinner's adapter and the non-empty routesInbound list. The list is
     * read by reflection because the screen does not expose it.
     */
    private static Activity rgs(String username) {
        Activity booking = Booking.fromSideMenu(48, username);
        assertTrue(booking instanceof BookingRGSActivity);
        StubServerRule.idleUntil(() -> AppDriver.<android.widget.Spinner>view(booking, "spnChilds").getAdapter() != null
                && !((List<?>) field(booking, "routesInbound")).isEmpty());
        return booking;
    }

    /**
     * Reads a private field declared on the activity's own class, not on a superclass. A missing
     * or inaccessible field surfaces as IllegalStateException so the test fails loudly.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An order goes to the cart first. The cart subtracts the account's £20.00 credit: £262.11 -
     * £20.00 = £242.11, which is the price sent to payment.
     */
    @Test
    public void rgsOrderGoesToTheCartWhereCreditLowersThePayment() {
        Activity booking = rgs();
        Booking.select(booking, "spnRoute", 1);
        Booking.select(booking, "spnOption", 1);
        assertEquals("Total: £262.11", AppDriver.<TextView>view(booking, "lblTotal").getText().toString());
        click(booking, "btnGo");

        // The order counter reaching "1" shows the order reached the cart before the cart is
        // opened.
        StubServerRule.idleUntil(() -> "1".equals(AppDriver.<TextView>view(booking, "lblNumberOrders").getText().toString()));
        click(booking, "imgCart");
        Dialog cart = Booking.latestDialog();
        assertEquals("Total: £262.11", Booking.text(cart, R.id.lblTotal));
        assertEquals("-£20.00 credit = £242.11", Booking.text(cart, R.id.lblCredit));
        // Row 0 of the cart list shows the route name without its AM/PM suffix.
        assertEquals("Cofton", ((TextView) AppDriver.row(cart.findViewById(R.id.recyOrdersRGS), 0).findViewById(R.id.lblRouteSingleOrder)).getText().toString());
        cart.findViewById(R.id.btnGoPayment).performClick();

        Intent pay = payment(booking);
        assertEquals(242.11, pay.getDoubleExtra("price", 0), 0.001);
        // Defaults to -1 so a missing extra fails. The expected 0 follows from the £20.00 credit
        // being fully used against £262.11.
        assertEquals(0.0, pay.getDoubleExtra("newCredit", -1), 0.001);
        List<?> orders = (List<?>) pay.getSerializableExtra("orderBookings");
        // One cart order expands to two OrderBookings, one per direction.
        assertEquals(2, orders.size());
        assertEquals("Cofton AM", ((OrderBooking) orders.get(0)).getRoute());
        assertEquals("Cofton PM", ((OrderBooking) orders.get(1)).getRoute());

        StubServerRule.call("setPaymentsAccepted", new Class<?>[]{boolean.class}, true);
        assertTrue(Booking.payWithSavedCard(pay).isFinishing());
        // Each order's route id must be stored for student 204. The trailing comma in the pattern
        // stops one id matching a longer id that starts with it.
        for (Object order : orders) {
            assertTrue(StubServerRule.data("bookings").contains("\"idStudent\":204,\"idRoute\":" + ((OrderBooking) order).getIdRoute() + ","));
        }
    }

    /**
     * Choosing the option before the route must still price that option: £4.69.
     */
    @Test
    public void rgsTakesTheOptionChosenBeforeTheRoute() {
        Activity booking = rgs();
        Booking.select(booking, "spnOption", 5);
        Booking.select(booking, "spnRoute", 1);
        click(booking, "btnGo");

        StubServerRule.idleUntil(() -> "1".equals(AppDriver.<TextView>view(booking, "lblNumberOrders").getText().toString()));
        assertEquals("Total: £4.69", AppDriver.<TextView>view(booking, "lblTotal").getText().toString());

        // An employee is shown and charged half the option's price.
        AppDriver.freshInstall();
        // The employee account uses the same screen.
        Activity employee = rgs("employee48");
        Booking.select(employee, "spnOption", 5);
        Booking.select(employee, "spnRoute", 1);
        click(employee, "btnGo");
        StubServerRule.idleUntil(() -> "1".equals(AppDriver.<TextView>view(employee, "lblNumberOrders").getText().toString()));
        // The expected text is built by formatting 4.69 / 2 = 2.345 to two places, so it follows
        // String.format's rounding rather than a hand-rounded figure.
        assertEquals(String.format("Total: £%.2f", 4.69 / 2), AppDriver.<TextView>view(employee, "lblTotal").getText().toString());
    }

    /**
     * Route 4 is full. The screen shows a toast, keeps the cart icon hidden and starts no payment
     * screen.
     */
    @Test
    public void rgsRefusesAnOrderOnAFullRoute() {
        Activity booking = rgs();
        Booking.select(booking, "spnRoute", 4);
        Booking.select(booking, "spnOption", 1);
        click(booking, "btnGo");

        StubServerRule.idleUntil(() -> "There are no seats available for any chosen route".equals(AppDriver.lastToast()));
        assertEquals(View.GONE, AppDriver.view(booking, "imgCart").getVisibility());
        assertNull(shadowOf(booking).getNextStartedActivity());
    }
}
