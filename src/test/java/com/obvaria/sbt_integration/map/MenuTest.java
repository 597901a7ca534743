/*
 * Drives the bus map screen under Robolectric against the stub server that the rule sets up,
 * checking where its side menu, its calendar icon and its notifications panel lead. Every test
 * starts from MapFlow.openMap with the "parent" role. The notifications tests share a helper that
 * opens the panel and waits for its three rows, so the row positions 1 and 2 used later refer to
 * that loaded list. Results are checked through the intent or next activity the map starts, or
 * through the data the stub server holds afterwards.
 */
package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.CalendarActivity;
import com.obvaria.sbt_integration.ui.EditProfileActivity;
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.ui.sbt.PrivacyPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bus map's side menu, its calendar shortcut and its notifications panel. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Opens the panel from the app bar and blocks until all three notifications are listed; the
     * row indices used by the tests below depend on that wait.
     */
    private static MapActivity openNotifications() {
        MapActivity map = MapFlow.openMap("parent");
        shadowOf(map).clickMenuItem(R.id.app_bar_notification);
        StubServerRule.idleUntil(() -> MapFlow.rows(map, "recyNotifications") == 3);
        return map;
    }

    @Test
    public void sideMenuShowsTheUserAndOpensEditProfileAndCalendar() {
        MapActivity map = MapFlow.openMap("parent");

        // The side menu is opened through the bottom app bar's navigation button before any of its
        // rows can be clicked.
        AppDriver.clickNavigation(map, "bottom_appbar");
        assertEquals("Paula", MapFlow.text(map, "lblName"));
        click(map, "rlEditProfile");
        Intent profile = MapFlow.started(map);
        assertEquals(EditProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Clicked on the same map screen once the profile intent has been taken, without going
        // back first.
        click(map, "rlCalendar");
        assertEquals(CalendarActivity.class.getName(), MapFlow.started(map).getComponent().getClassName());
    }

    @Test
    public void sideMenuOpensThePrivacyPolicy() {
        MapActivity map = MapFlow.openMap("parent");

        AppDriver.clickNavigation(map, "bottom_appbar");
        click(map, "rlPrivacy");

        Activity privacy = AppDriver.next(map);
        assertTrue(privacy instanceof PrivacyPolicy);
        click(privacy, "imgClose");
        // The close icon must finish the policy screen rather than start another one.
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void calendarShortcutOpensTheCalendar() {
        MapActivity map = MapFlow.openMap("parent");

        shadowOf(map).clickMenuItem(R.id.app_bar_calendar);

        assertEquals(CalendarActivity.class.getName(), MapFlow.started(map).getComponent().getClassName());
    }

    @Test
    public void notificationsPanelListsTheBusNotificationsAndClearsThem() {
        MapActivity map = openNotifications();

        click(map, "imgClear");

        StubServerRule.idleUntil(() -> view(map, "lblEmptyNotif").getVisibility() == View.VISIBLE);
        // Clearing removes only the bus tracker's notifications; the school notes ones stay in the
        // server's data.
        assertFalse(StubServerRule.data("notifications").contains("SchoolBusTracker"));
        assertTrue(StubServerRule.data("notifications").contains("SchoolNotesTracker"));
    }

    @Test
    public void paymentNotificationOpensThePaymentDetails() {
        MapActivity map = openNotifications();

        // Row 2 is the payment notification in the stub data; clicking it must start the payment
        // screen with the payment passed as a serializable extra.
        AppDriver.row(view(map, "recyNotifications"), 2).performClick();

        Intent payment = MapFlow.started(map);
        assertEquals(PaymentDetailsActivity.class.getName(), payment.getComponent().getClassName());
        assertNotNull(payment.getSerializableExtra("payment"));
    }

    @Test
    public void bookingNotificationShowsTheBookingWhosePaymentIsDeclined() {
        MapActivity map = openNotifications();

        // Row 1 is the booking notification; it opens the booking details, whose status is still
        // pending payment.
        AppDriver.row(view(map, "recyNotifications"), 1).performClick();
        Activity details = AppDriver.next(map);
        assertTrue(details instanceof BookingDetailsActivity);
        assertEquals("North line, term 2", MapFlow.text(details, "lblDescription"));
        assertEquals(details.getString(R.string.booking_pending_payment), MapFlow.text(details, "lblStatus"));

        click(details, "btnPay");

        // The stub server rejects the payment, so the test waits for the error toast and then
        // checks that the details screen stays open.
        StubServerRule.idleUntil(() -> details.getString(R.string.booking_pay_error).equals(AppDriver.lastToast()));
        assertFalse(details.isFinishing());
    }
}
