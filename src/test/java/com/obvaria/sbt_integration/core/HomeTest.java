/*
 * Drives the home screen against the stub server through real clicks, checking which activity each
 * click starts and what it carries in its extras. Each test logs a user in with AppDriver, acts on
 * the home activity, and reads results back from started intents, view text, or the server's
 * stored data. The started helpers take intents off the activity's queue, so each assertion sees
 * only the intent from the click just before it. Some tests set the static BuildConfig.idSchool
 * before logging in, because the booking entry depends on the school.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.AppDriver.row;
import static com.obvaria.sbt_integration.core.Core.rows;
import static com.obvaria.sbt_integration.core.Core.started;
import static com.obvaria.sbt_integration.core.Core.startedClass;
import static com.obvaria.sbt_integration.core.Core.text;
import static com.obvaria.sbt_integration.core.Core.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.model.Payment;
import com.obvaria.sbt_integration.ui.AboutUsActivity;
import com.obvaria.sbt_integration.ui.AccessibilityActivity;
import com.obvaria.sbt_integration.ui.CalendarActivity;
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity;
import com.obvaria.sbt_integration.ui.EditProfileActivity;
import com.obvaria.sbt_integration.ui.MyBookingsActivity;
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity;
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity;
import com.obvaria.sbt_integration.ui.health.HealthActivity;
import com.obvaria.sbt_integration.ui.late.LateRouteActivity;
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity;
import com.obvaria.sbt_integration.ui.notes.NotesActivity;
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity;
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity;
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity;
import com.obvaria.sbt_integration.ui.sbt.AssignmentsActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity;
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.ui.sbt.model.Booking;
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity;
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home: its modules, the notifications panel, the side menu, the booking entry and the boarding pass. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The module list must hold exactly as many rows as the map has entries. Rows are clicked in
     * position order, so the map's iteration order has to match the row order. The map keys appear
     * only in failure messages.
     */
    private static void modulesOpen(String username, Map<Integer, Class<?>> expected) {
        Activity home = AppDriver.logIn(username);
        RecyclerView modules = view(home, "recyModules");
        assertEquals(expected.size(), modules.getAdapter().getItemCount());
        int position = 0;
        for (Map.Entry<Integer, Class<?>> module : expected.entrySet()) {
            row(modules, position++).performClick();
            // startedClass consumes the intent, so the next row's check cannot pick up the intent
            // started by this row.
            assertEquals("module " + module.getKey(), module.getValue().getName(), startedClass(home));
        }
    }

    @Test
    public void eachModuleOpensItsScreen() {
        // A LinkedHashMap keeps insertion order, which is what lets modulesOpen pair each entry
        // with a row position.
        Map<Integer, Class<?>> parent = new LinkedHashMap<>();
        parent.put(1, MapActivity.class);
        parent.put(2, AttendanceActivity.class);
        parent.put(3, NewsActivity.class);
        parent.put(4, NotesActivity.class);
        parent.put(5, PerformanceActivity.class);
        parent.put(6, FeedbackModuleActivity.class);
        parent.put(10, HealthActivity.class);
        parent.put(12, LateRouteActivity.class);
        parent.put(13, MainSchoolRunActivity.class);
        parent.put(14, BookingServiceActivity.class);
        parent.put(15, AssignmentsActivity.class);
        modulesOpen("parent", parent);

        // The app is reset between the two logins, so the teacher's module list is built from a
        // new login and not from the parent's session.
        AppDriver.freshInstall();
        Map<Integer, Class<?>> teacher = new LinkedHashMap<>();
        teacher.put(1, MapActivity.class);
        // The teacher's rows follow the insertion order 1, 7, 3, 8, 9, 6, 11. Different keys can
        // open the same screen as the parent's modules, for example 7 here opens the same
        // attendance screen as the parent's 2.
        teacher.put(7, AttendanceActivity.class);
        teacher.put(3, NewsActivity.class);
        teacher.put(8, NotesActivity.class);
        teacher.put(9, PerformanceTeacherActivity.class);
        teacher.put(6, FeedbackModuleActivity.class);
        teacher.put(11, HealthActivity.class);
        modulesOpen("teacher", teacher);
    }

    private static RecyclerView notifications(Activity home, int count) {
        // The panel is reopened before each click, because opening a notification removes the
        // panel from the home layout, as the last assertion of the next test checks.
        shadowOf(home).clickMenuItem(R.id.app_bar_notification);
        return rows(home, "recyNotifications", count);
    }

    @Test
    public void notificationsPanelOpensBookingPaymentAndModuleNotifications() {
        Activity home = AppDriver.logIn("parent");
        RecyclerView list = notifications(home, 5);
        // Row 1 is expected to hold the booking notification that the next click opens.
        assertEquals("Booking confirmed", String.valueOf(((android.widget.TextView) Core.inRow(list, 1, "lblTitle")).getText()));

        row(list, 1).findViewById(R.id.viewNotify).performClick();
        Intent booking = started(home);
        assertEquals(BookingDetailsActivity.class.getName(), booking.getComponent().getClassName());
        // The booking travels to the details screen as a Serializable extra. This assertion checks
        // it came through with its id intact.
        assertEquals(1, ((Booking) booking.getSerializableExtra("booking")).getIdBooking());

        list = notifications(home, 5);
        row(list, 2).findViewById(R.id.viewNotify).performClick();
        Intent payment = started(home);
        assertEquals(PaymentDetailsActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("School trip bus", ((Payment) payment.getSerializableExtra("payment")).getDescription());

        list = notifications(home, 5);
        View panel = view(home, "clNotifications");
        row(list, 3).findViewById(R.id.viewNotify).performClick();
        assertEquals(NotesActivity.class.getName(), startedClass(home));
        // indexOfChild returns -1 when the view is no longer a child, so this proves the panel was
        // removed from the home layout.
        assertEquals(-1, AppDriver.<ViewGroup>view(home, "constraintLayoutHome").indexOfChild(panel));
    }

    @Test
    public void feedbackNotificationIsColouredAndOpensTheFeedbackModule() {
        Activity home = AppDriver.logIn("teacher");
        RecyclerView list = notifications(home, 1);
        View icon = Core.inRow(list, 0, "rlIcon");
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon's background is expected to be a GradientDrawable. Its default colour has to
        // equal the app's feedback colour.
        assertEquals(home.getColor(R.color.feedback), ((GradientDrawable) icon.getBackground()).getColor().getDefaultColor());

        row(list, 0).findViewById(R.id.viewNotify).performClick();
        assertEquals(FeedbackModuleActivity.class.getName(), startedClass(home));
    }

    @Test
    public void clearAllEmptiesTheNotifications() {
        Activity home = AppDriver.logIn("parent");
        notifications(home, 5);
        click(home, "imgClear");

        idleUntil(() -> view(home, "lblEmptyNotif").getVisibility() == View.VISIBLE);
        // The trailing comma keeps this from matching ids that start with 1, such as
        // "idUserapp":12. It relies on idUserapp not being the last field of a notification
        // record.
        assertFalse(StubServerRule.data("notifications").contains("\"idUserapp\":1,"));
        // Clearing must remove only the logged-in parent's notifications and leave those of user 3
        // on the server.
        assertTrue(StubServerRule.data("notifications").contains("\"idUserapp\":3,"));
    }

    @Test
    public void sideMenuOpensEachEntry() {
        Activity home = AppDriver.logIn("parent");
        AppDriver.clickNavigation(home, "bottom_appbar");
        assertEquals("Paula", text(home, "lblName"));
        // The label joins two surnames with a space, so an empty second surname leaves a trailing
        // space. The edit-profile test shows the joined form once a second surname is saved.
        assertEquals("Smith ", text(home, "lblUsername"));

        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("rlCalendar", CalendarActivity.class);
        screens.put("rlEditProfile", EditProfileActivity.class);
        screens.put("rlNotificationSettings", NotificationsSettingsActivity.class);
        screens.put("rlBooking", BookingServiceActivity.class);
        screens.put("rlMyBookings", MyBookingsActivity.class);
        screens.put("rlAccessibility", AccessibilityActivity.class);
        screens.put("rlAbout", AboutUsActivity.class);
        // Each menu row is clicked in turn while the menu stays open. Each assertion names the row
        // id, so a failure shows which entry started the wrong screen.
        for (Map.Entry<String, Class<?>> entry : screens.entrySet()) {
            click(home, entry.getKey());
            assertEquals(entry.getKey(), entry.getValue().getName(), startedClass(home));
        }

        click(home, "rlContact");
        Intent mail = started(home);
        // The contact entry does not start a screen. It starts a SENDTO intent that carries the
        // recipient in an array extra and a subject naming the school.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@busapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SchoolBusTracker - Support Hillside School", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The social and privacy entries start view intents, and only their data strings are
        // checked.
        click(home, "facebook");
        assertEquals("https://facebook.example/school", started(home).getDataString());
        click(home, "linkedin");
        assertEquals("https://linkedin.example/school", started(home).getDataString());
        click(home, "rlPrivacy");
        assertEquals("http://bus-app.example/privacy-policy.html", started(home).getDataString());

        shadowOf(home).clickMenuItem(R.id.app_bar_calendar);
        assertEquals(CalendarActivity.class.getName(), startedClass(home));
        // The about screen is opened directly with a new intent, because the menu test above
        // already consumed the intent that its click started.
        Activity about = AppDriver.open(new Intent(home, AboutUsActivity.class));
        assertEquals(string(R.string.app_name), text(about, "lblAppName"));
    }

    @Test
    public void bookingEntryOpensTheSchoolsBookingAfterTheVersionCheck() {
        // idSchool is a static field. It is set before login so the home screen picks the booking
        // flow for school 53, and this test puts it back to 1 before the second login.
        BuildConfig.idSchool = 53;
        Activity home = AppDriver.logIn("parent53core");
        AppDriver.clickNavigation(home, "bottom_appbar");
        click(home, "rlBooking");
        assertEquals(BookingHDActivity.class.getName(), startedClass(home));

        BuildConfig.idSchool = 1;
        // The corporate user logs into a freshly reset app under school 1. There the same menu
        // entry is expected to open the other booking screen.
        AppDriver.freshInstall();
        Activity corporate = AppDriver.logIn("corporate");
        AppDriver.clickNavigation(corporate, "bottom_appbar");
        click(corporate, "rlBooking");
        assertEquals(BookingActivity.class.getName(), startedClass(corporate));
    }

    @Test
    public void bookingEntryStaysWhenTheServerRefusesTheVersionCheck() {
        BuildConfig.idSchool = 53;
        Activity home = AppDriver.logIn("parent53core");
        AppDriver.clickNavigation(home, "bottom_appbar");
        // The stub server's data is reset by reflection after login. The test expects the version
        // check made by the booking click to be refused afterwards.
        StubServerRule.call("resetData", new Class<?>[0]);
        click(home, "rlBooking");

        toast(string(R.string.need_update_booking_app_version));
        // After the refusal toast no intent is queued, so the home screen stays where it is.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void nextTermTravelTypeIsRequestedForTheChild() {
        // School 11 changes the booking entry into a travel-type request. The label checked below
        // shows this.
        BuildConfig.idSchool = 11;
        Activity home = AppDriver.logIn("parent11core");
        AppDriver.clickNavigation(home, "bottom_appbar");
        assertEquals("Travel type (Season ticket or BAYG)", text(home, "lblBookingServiceText"));
        click(home, "rlBooking");
        Activity travel = AppDriver.open(started(home));
        assertTrue(travel instanceof ChangeNextTravelTypeActivity);

        // This waits for the screen to load the child's current type from the server. The
        // preselected radio button is checked only after that.
        idleUntil(() -> "AM Only Season Ticket".equals(text(travel, "lblValueCurrentType")));
        assertTrue(AppDriver.<RadioButton>view(travel, "rb2").isChecked());
        AppDriver.<RadioButton>view(travel, "rb1").performClick();
        click(travel, "btnBookNextTravelType");

        toast("Request sent successfully!");
        assertTrue(travel.isFinishing());
        // The request is checked on the server: student 4's next travel type is expected to be the
        // one that the rb1 button stands for.
        assertEquals("Full Season Ticket", Core.record("students", "idStudent", 4).get("nextTravelType").getAsString());
    }

    @Test
    public void virtualBoardingPassShowsTheUsersQrCode() throws Exception {
        Activity home = AppDriver.logIn("student");
        ViewGroup root = view(home, "constraintLayoutHome");
        // The child count is recorded first, because the boarding pass is expected to be added to
        // the home layout as exactly one extra child and later removed.
        int shown = root.getChildCount();
        click(home, "fab");

        ImageView qr = view(home, "imgQR");
        assertEquals(shown + 1, root.getChildCount());
        // The ImageView is expected to hold a BitmapDrawable. Its ARGB pixels are copied into an
        // int array for ZXing's RGBLuminanceSource.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // HybridBinarizer turns the image into black and white, and QRCodeReader decodes it. The
        // decoded text must identify the logged-in student; decode throws if no code is found.
        assertEquals("STUDENT-2", new QRCodeReader().decode(image).getText());

        click(home, "imgClose");
        assertEquals(shown, root.getChildCount());
    }
}
