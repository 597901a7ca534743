/*
 * Robolectric tests that log in as parent53, open the bookings list and drive the first row's
 * action menu against the stub server. Each test starts from the seed data that StubServerRule
 * restores, where the list shows two rows. In the menu, item 0 increases the days, item 1 reduces
 * them and item 2 cancels the booking. The increase and reduce dialogs, and the cancel action,
 * pass through a terms popup before the change is made. Each outcome is checked on screen through
 * the toast text and in the server's stored booking records.
 */
package com.obvaria.sbt_integration.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.BookingListHDActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** School 53's list of bookings (Home module 15): increase, reduce and cancel. */
@RunWith(RobolectricTestRunner.class)
public class BookingListHDTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Activity list;
    private RecyclerView rows;

    @Before
    public void openList() {
        list = Booking.fromModule(53, "parent53", 15);
        assertTrue(list instanceof BookingListHDActivity);
        rows = AppDriver.view(list, "recyBookingListHD");
        // The rows come from a server answer, so the test waits until the adapter holds both
        // before reading any of them.
        StubServerRule.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
    }

    private String rowText(int position, int id) {
        return ((TextView) AppDriver.row(rows, position).findViewById(id)).getText().toString();
    }

    /** Opens the regular booking's action menu and picks an action. */
    private void action(int item) {
        // Only row 0 is ever opened, because the ad-hoc row hides its action button.
        AppDriver.row(rows, 0).findViewById(R.id.btnAction).performClick();
        StubServerRule.idleUntil(() -> true);
        Booking.chooseItem(item);
    }

    /** Accepts the terms popup. */
    private void confirm() {
        Dialog terms = Booking.latestDialog();
        assertTrue(Booking.text(terms, R.id.lblText).startsWith("I confirm I have read"));
        terms.findViewById(R.id.btnLeft).performClick();
    }

    /**
     * Finds the record by its JSON prefix and cuts it at the next closing brace. The trailing
     * comma keeps id 200 from matching 2001.
     */
    private static String booking(int idBooking) {
        String all = StubServerRule.data("bookings");
        int start = all.indexOf("{\"idBooking\":" + idBooking + ",");
        return all.substring(start, all.indexOf('}', start));
    }

    @Test
    public void showsTheBookingsAndIncreasesTheDays() {
        assertEquals("Regular - 01/09/2026 - 13/07/2029", rowText(0, R.id.lblTypeAndDates));
        assertTrue(rowText(0, R.id.lblInfoPM).startsWith("Radlett PM"));
        assertEquals(View.VISIBLE, AppDriver.row(rows, 0).findViewById(R.id.btnAction).getVisibility());
        assertEquals("Ad-Hoc - 02/10/2026", rowText(1, R.id.lblTypeAndDates));
        assertEquals(View.GONE, AppDriver.row(rows, 1).findViewById(R.id.btnAction).getVisibility());

        action(0);
        Dialog days = Booking.latestDialog();
        // Ticking Wednesday adds a day to the seeded Monday and Tuesday.
        Booking.tick(days.getWindow().getDecorView(), R.id.chkWednesday, true);
        days.findViewById(R.id.btnSave).performClick();
        confirm();

        StubServerRule.idleUntil(() -> "Booking increased successfully".equals(AppDriver.lastToast()));
        // Only booking 200 gains Wednesday. Booking 201 is the other leg that cancelsBothLegs also
        // cancels, and it keeps its single Monday.
        assertTrue(booking(200).contains("\"days\":\"monday,tuesday,wednesday\""));
        assertTrue(booking(201).contains("\"days\":\"monday\""));
    }

    @Test
    public void reducesTheDays() {
        action(1);
        Dialog days = Booking.latestDialog();
        Booking.tick(days.getWindow().getDecorView(), R.id.chkTuesday, false);
        days.findViewById(R.id.btnSave).performClick();
        confirm();

        StubServerRule.idleUntil(() -> "Booking reduced successfully".equals(AppDriver.lastToast()));
        assertTrue(booking(200).contains("\"days\":\"monday\""));
    }

    @Test
    public void anIncreaseMustAddDays() {
        action(0);
        // Saving without ticking another day shows the refusal toast, and booking 200 stays as
        // seeded.
        Booking.latestDialog().findViewById(R.id.btnSave).performClick();

        assertEquals("To increase the booking you must select additional days to those you currently have.", AppDriver.lastToast());
        assertTrue(booking(200).contains("\"days\":\"monday,tuesday\""));
    }

    @Test
    public void cancelsBothLegs() {
        action(2);
        confirm();

        StubServerRule.idleUntil(() -> AppDriver.string(R.string.cancel_booking_hd_ok).equals(AppDriver.lastToast()));
        assertTrue(booking(200).contains("\"status\":\"cancelled\""));
        assertTrue(booking(201).contains("\"status\":\"cancelled\""));
        // The row may still show its old status when the toast appears, so the test waits for it
        // to read Cancelled. The cancelled booking then hides its action button.
        StubServerRule.idleUntil(() -> "Cancelled".equals(rowText(0, R.id.lblStatus)));
        assertEquals(View.GONE, AppDriver.row(rows, 0).findViewById(R.id.btnAction).getVisibility());
    }
}
