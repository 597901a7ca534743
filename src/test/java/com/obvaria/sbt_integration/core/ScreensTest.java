/*
 * Exercises the screens of the side menu for the parent user. Each test reaches its screen with
 * fromMenu or through a chain of next activities, drives it with clicks and typed text, and checks
 * the toast, the screen's state and the records on the stub server. Some tests also set Android
 * state that Robolectric fakes, such as granted permissions, a calendar cursor or a camera result,
 * before the screen needs it.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.core.Core.inRow;
import static com.obvaria.sbt_integration.core.Core.record;
import static com.obvaria.sbt_integration.AppDriver.row;
import static com.obvaria.sbt_integration.core.Core.rows;
import static com.obvaria.sbt_integration.core.Core.started;
import static com.obvaria.sbt_integration.core.Core.text;
import static com.obvaria.sbt_integration.core.Core.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.EventDetailActivity;
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity;
import com.obvaria.sbt_integration.utils.ConstsKt;
import com.obvaria.sbt_integration.utils.LibUtilsKt;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The screens of Home's side menu: calendar, events and surveys, profile, settings and VTC bookings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Logs the parent in, opens the side menu and the entry's screen. */
    private static Activity fromMenu(String entry) {
        Activity home = AppDriver.logIn("parent");
        AppDriver.clickNavigation(home, "bottom_appbar");
        click(home, entry);
        // AppDriver.next picks up the activity that the menu click started, so the returned screen
        // belongs to the entry that was clicked.
        return AppDriver.next(home);
    }

    /** The calendar lists today's events; a row opens the event's details. */
    private static Activity event() {
        Activity calendar = fromMenu("rlCalendar");
        // Exactly one event is expected in the list. The date range in the row runs across today,
        // which is what puts the event in the list.
        RecyclerView events = rows(calendar, "event_recycler_view", 1);
        assertEquals("Winter sports programme", String.valueOf(((TextView) inRow(events, 0, "row_title")).getText()));
        assertEquals("2026-12-01 - 2030-12-31", String.valueOf(((TextView) inRow(events, 0, "row_date")).getText()));
        row(events, 0).performClick();
        return AppDriver.next(calendar);
    }

    @Test
    public void calendarShowsTodaysEventAndItsDetails() {
        Activity detail = event();

        assertTrue(detail instanceof EventDetailActivity);
        assertEquals("Winter sports programme", text(detail, "lblTitle"));
        assertEquals("Skating and climbing after school, every weekday.", text(detail, "lblContent"));
        assertEquals("2026-12-01 - 2030-12-31", text(detail, "lblDate"));
        assertEquals("16:00", text(detail, "lblHour"));
        // The feedback icon shows only for events that have a survey; the survey helper clicks it
        // next.
        assertEquals(View.VISIBLE, view(detail, "imgFeedback").getVisibility());
    }

    private static Activity survey() {
        Activity detail = event();
        click(detail, "imgFeedback");
        Activity survey = AppDriver.next(detail);
        assertTrue(survey instanceof FeedbackChannelActivity);
        assertEquals("Did your child enjoy the programme?", text(survey, "lblQuestion"));
        return survey;
    }

    @Test
    public void surveyOfAnEventIsAnsweredAndSent() {
        Activity survey = survey();
        RecyclerView pages = view(survey, "recySurvey");
        // The survey pages are rows of one list. Choosing the second answer on page 0 must be
        // stored as answer2 1 with the other answers 0, as checked below.
        Core.<RadioButton>inRow(pages, 0, "rbAnswer2").performClick();
        click(survey, "btnNextQuestion");
        assertEquals("What should we add next year?", text(survey, "lblQuestion"));
        Core.<EditText>inRow(pages, 1, "txtAnswer").setText("Swimming");
        click(survey, "btnNextQuestion");

        toast(string(R.string.feedback_complete));
        assertTrue(survey.isFinishing());
        String answers = StubServerRule.data("surveyAnswers");
        // These are substring checks on the stored JSON, so they depend on the server writing the
        // fields in this order.
        assertTrue(answers, answers.contains("\"idSurvey\":1,\"idUserapp\":1"));
        assertTrue(answers, answers.contains("{\"idAnswer\":1,\"answer1\":0,\"answer2\":1,\"answer3\":0"));
        assertTrue(answers, answers.contains("\"text\":\"Swimming\""));
    }

    @Test
    public void surveyWithAnUnansweredQuestionIsNotSent() {
        Activity survey = survey();
        // Both pages are passed without an answer. An alert must show instead of finishing, and
        // nothing is stored.
        click(survey, "btnNextQuestion");
        click(survey, "btnNextQuestion");

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(survey.isFinishing());
        assertEquals("[]", StubServerRule.data("surveyAnswers"));
    }

    @Test
    public void editProfileSavesTheNamesAndThePhoto() throws Exception {
        // Storage permission is granted up front so that saving the photo does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = AppDriver.logIn("parent");
        AppDriver.clickNavigation(home, "bottom_appbar");
        click(home, "rlEditProfile");
        // The home's started intent is kept, so that the edit screen's result can be sent back to
        // home at the end.
        Intent intent = started(home);
        Activity edit = AppDriver.open(intent);
        assertEquals("Paula", text(edit, "txtNameEditProfile"));

        type(edit, "txtNameEditProfile", "Pauline");
        type(edit, "txtSurname2EditProfile", "Jones");
        click(edit, "imgAddPhoto");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent camera = started(edit);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40 by 40 bitmap in the data extra stands in for the thumbnail that a camera returns
        // for ACTION_IMAGE_CAPTURE.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, photo);
        click(edit, "btnSaveChangesEditProfile");

        idleUntil(edit::isFinishing);
        JsonObject user = record("users", "username", "parent");
        assertEquals("Pauline", user.get("name").getAsString());
        assertEquals("Jones", user.get("surname2").getAsString());
        assertTrue(user.get("img").getAsString().endsWith(".jpg"));
        // The stored image path starts with "files/". The same name, without that prefix, is
        // looked up under the external storage directory, and the local file must match the bytes
        // the server serves.
        File uploaded = new File(Environment.getExternalStorageDirectory(), user.get("img").getAsString().substring("files/".length()));
        assertArrayEquals(Files.readAllBytes(uploaded.toPath()), AppDriver.served(user.get("img").getAsString()));
        // Sending the edit screen's result code to home is what refreshes the name labels checked
        // below.
        shadowOf(home).receiveResult(intent, shadowOf(edit).getResultCode(), null);
        assertEquals("Pauline", text(home, "lblName"));
        assertEquals("Smith Jones", text(home, "lblUsername"));
    }

    @Test
    public void editProfileNeedsAName() {
        Activity edit = fromMenu("rlEditProfile");
        type(edit, "txtNameEditProfile", "");
        click(edit, "btnSaveChangesEditProfile");

        toast(string(R.string.not_empty_name));
        assertFalse(edit.isFinishing());
        // The rejected save must leave the server's name unchanged as well as keep the screen
        // open.
        assertEquals("Paula", record("users", "username", "parent").get("name").getAsString());
    }

    @Test
    public void accessibilitySwitchesAreKeptSpeakToastsAndRecolourTheBusModule() {
        Activity accessibility = fromMenu("rlAccessibility");
        click(accessibility, "swVoiceMessage");
        click(accessibility, "swContrast");
        toast("Please, close the app and open it again");
        // The TextToSpeech engine is reported ready by hand. After that the toast's text must be
        // the last one spoken.
        shadowOf(LibUtilsKt.getTextToSpeech()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Please, close the app and open it again", shadowOf(LibUtilsKt.getTextToSpeech()).getLastSpokenText());
        click(accessibility, "lblStatement");
        assertEquals("https://transit-portal.example/accessibility-statement.html", started(accessibility).getDataString());

        assertTrue(Core.prefs().getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false));
        assertTrue(Core.prefs().getBoolean("ACCESSIBILITY_TOAST_VOICE", false));
        // Only the two switches that were clicked are stored as true; the screen-title voice stays
        // false.
        assertFalse(Core.prefs().getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false));
        Activity again = AppDriver.open(new Intent(accessibility, accessibility.getClass()));
        assertTrue(AppDriver.<Switch>view(again, "swContrast").isChecked());
        Activity home = AppDriver.open(new Intent(accessibility, com.obvaria.sbt_integration.ui.HomeActivity.class));
        View busModule = row(view(home, "recyModules"), 0);
        // With contrast on, the first module row on a new home screen must use the contrast colour
        // as a plain ColorDrawable background.
        assertEquals(home.getColor(R.color.sbtContrast), ((android.graphics.drawable.ColorDrawable) busModule.findViewById(R.id.clModule).getBackground()).getColor());
    }

    @Test
    public void myVtcBookingsAreListedCancelledAndAddedToTheCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity bookings = fromMenu("rlMyBookings");
        RoboCursor calendars = new RoboCursor();
        // A one-row cursor with calendar id 7 is installed before anything is added, so that the
        // event insert has a phone calendar to write into.
        calendars.setColumnNames(java.util.Collections.singletonList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{7L}});
        ((ShadowContentResolver) shadowOf(bookings.getContentResolver())).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        RecyclerView list = rows(bookings, "recyBookings", 2);
        assertEquals("12 Oak Street", String.valueOf(((TextView) inRow(list, 0, "lblFrom")).getText()));
        assertEquals("11/01/2027 07:30 - 11/01/2027 08:05", String.valueOf(((TextView) inRow(list, 0, "lblDate")).getText()));
        assertEquals("£18.50", String.valueOf(((TextView) inRow(list, 0, "lblPrice")).getText()));
        assertEquals(string(R.string.pending_low), String.valueOf(((TextView) inRow(list, 1, "lblStatus")).getText()));

        inRow(list, 0, "imgAddCalendar").performClick();
        toast("Booking added to calendar phone");
        ContentValues event = ((ShadowContentResolver) shadowOf(bookings.getContentResolver())).getInsertStatements().get(0).getContentValues();
        assertEquals("Booking from SBT", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        // TimeZone.getTimeZone falls back to GMT for ids it does not know, so this equality holds
        // only when the stored id is a known zone or GMT itself.
        assertEquals(TimeZone.getTimeZone(event.getAsString(CalendarContract.Events.EVENT_TIMEZONE)).getID(), event.getAsString(CalendarContract.Events.EVENT_TIMEZONE));

        inRow(list, 1, "lblCancelBooking").performClick();
        toast(string(R.string.booking_cancelled));
        // The list is looked up again on each check because cancelling rebinds the rows. The
        // status text changes only once the server has answered.
        idleUntil(() -> string(R.string.cancelled).equals(String.valueOf(((TextView) inRow(view(bookings, "recyBookings"), 1, "lblStatus")).getText())));
        // A cancelled booking no longer offers its cancel button.
        assertEquals(View.GONE, inRow(view(bookings, "recyBookings"), 1, "lblCancelBooking").getVisibility());
        assertEquals("cancelled", record("vtcBookings", "idVtcBooking", 2).get("status").getAsString());
    }

    @Test
    public void notificationSettingsAreSaved() {
        Activity settings = fromMenu("rlNotificationSettings");
        Switch news = view(settings, "swNews");
        assertTrue(news.isChecked());
        news.setChecked(false);
        click(settings, "btnSave");

        toast(string(R.string.settings_saved));
        assertEquals(0, record("users", "username", "parent").get("moduleNewsTrakcerNotifications").getAsInt());
        // Turning off one switch must leave the other settings as they were. Here the one-stop
        // flag stays 1.
        assertEquals(1, record("users", "username", "parent").get("oneStopNotifications").getAsInt());
        // The save must also update the logged-in user held in the app, not only the server
        // record.
        assertEquals(0, ConstsKt.getUserLogged().getModuleNewsTrakcerNotifications());
    }
}
