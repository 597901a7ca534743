/*
 * Robolectric tests drive the teacher's attendance module (index 7): today's lessons and the
 * lesson setup screen, with manual marks, NFC tag reads and reasons. They also cover another
 * class's timetable and the validation of parents' excuses. The setup flow keeps a fixed order:
 * open a lesson, start it with the start helper, mark students, then save. Starting is what
 * enables NFC foreground dispatch, and saving puts records into the stub server's "attendance" and
 * "excuses" data. Tags are simulated by the scan helper, which hands a tag intent to onNewIntent.
 * The @Before method gives the device NFC and registers both sound resources with
 * ShadowMediaPlayer.
 */
package com.obvaria.sbt_integration.satperf;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.app.Instrumentation;
import android.app.PendingIntent;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sat.SetupClassActivity;
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTeacherTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void nfcDevice() {
        // A device with NFC, and the two sounds the tag reads play.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Each sound is registered under its android.resource URI with a 500 ms duration and no
        // preparation delay.
        for (int sound : new int[]{R.raw.sound_success, R.raw.sound_error}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    @Test
    public void teacherSeesTodaysOwnLessons() {
        Activity attendance = AppDriver.openModule("teacher", 7);

        // Both of today's lessons are in the morning list; the afternoon list is empty and
        // teachers get no child chooser.
        assertEquals(Arrays.asList("09:00|Maths|with 5A", "11:30|Science|with 3B"),
                Screens.rows(Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2)));
        Screens.list(attendance, "rcFmPeriodClassCheckFragment", 0);
        assertEquals(View.GONE, view(attendance, "rlSon").getVisibility());
    }

    @Test
    public void teacherTakesAttendanceByHandAndByNfcTag() {
        Activity attendance = AppDriver.openModule("teacher", 7);
        Screens.clickRow(Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2), 0);
        // peek leaves the intent for AppDriver.next while keeping it for the later receiveResult.
        Intent started = shadowOf(attendance).peekNextStartedActivity();
        Activity lesson = AppDriver.next(attendance);
        // The header uses 12-hour time with AM/PM before the subject.
        assertEquals("09:00 AM - Maths", AppDriver.<TextView>view(lesson, "lblDateNameSetupClass").getText().toString());

        start(lesson);
        // Starting the lesson enables foreground dispatch for this activity, with a mutable
        // PendingIntent so the system can add the tag extras.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(lesson));
        assertEquals(lesson, nfc.getEnabledActivity());
        assertTrue((shadowOf(nfc.getIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        RecyclerView students = Screens.list(lesson, "rcChildsSetupClass", 2);
        // One tap on each student's button turns its mark from / to N; the last field of each row
        // is that mark.
        Screens.row(students, 0).findViewById(R.id.btnAttendanceChild).performClick();
        Screens.row(students, 1).findViewById(R.id.btnAttendanceChild).performClick();
        assertEquals(Arrays.asList("LS|Lucy|Smith|N", "SS|Sam|Smith|N"), Screens.rows(students));
        // Scanning the first student's tag restores their / mark; the saved statuses below show /
        // is present and N is absent.
        scan(lesson, "04A1B2C3");
        assertEquals("Lucy " + AppDriver.string(R.string.is_present), AppDriver.lastToast());
        assertEquals(Arrays.asList("LS|Lucy|Smith|/", "SS|Sam|Smith|N"), Screens.rows(Screens.list(lesson, "rcChildsSetupClass", 2)));
        click(lesson, "btnSaveNotifySetupClass");

        StubServerRule.idleUntil(lesson::isFinishing);
        assertEquals(AppDriver.string(R.string.attendance_updated), AppDriver.lastToast());
        String records = StubServerRule.data("attendance");
        // Each student gets a record for today with status and symbol id: present uses symbol 1
        // and absent symbol 2.
        assertTrue(records, records.contains("\"idSubjectTimetable\":1,\"idStudent\":1,\"date\":\"" + java.time.LocalDate.now() + "\",\"status\":\"present\",\"reason\":\"\",\"idAttendanceSymbol\":1"));
        assertTrue(records, records.contains("\"idSubjectTimetable\":1,\"idStudent\":3,\"date\":\"" + java.time.LocalDate.now() + "\",\"status\":\"absent\",\"reason\":\"\",\"idAttendanceSymbol\":2"));
        // An absent student also gets a pending excuse for the lesson and day.
        assertTrue(StubServerRule.data("excuses").contains("\"idStudent\":3,\"idSubjectTimetable\":1,\"date\":\"" + java.time.LocalDate.now() + "\",\"type\":\"pending\""));
        shadowOf(attendance).receiveResult(started, Activity.RESULT_OK, null);
        // After the result reaches the list, the lesson is recorded as started for timetable 1.
        StubServerRule.idleUntil(() -> StubServerRule.data("lessonsStarted").contains("\"idSubjectTimetable\":1,"));
    }

    @Test
    public void aCardOfAnotherClassIsRefused() {
        Activity lesson = openMaths();
        start(lesson);

        // A tag text that matches no student of this class is refused; both marks stay at /.
        scan(lesson, "04A1B2C4");

        assertEquals(AppDriver.string(R.string.not_belong_class), AppDriver.lastToast());
        assertEquals(Arrays.asList("LS|Lucy|Smith|/", "SS|Sam|Smith|/"), Screens.rows(Screens.list(lesson, "rcChildsSetupClass", 2)));
    }

    @Test
    public void aReasonGivenByLongPressIsSavedAsLateWithTheReason() {
        Activity lesson = openMaths();
        start(lesson);
        // A long press on the second student's button opens the reason dialog instead of toggling
        // the mark.
        Screens.row(Screens.list(lesson, "rcChildsSetupClass", 2), 1).findViewById(R.id.btnAttendanceChild).performLongClick();
        Dialog reason = ShadowDialog.getLatestDialog();

        reason.findViewById(R.id.btnSendStateDialog).performClick();
        // An empty reason is refused with the must-fill toast, read straight from ShadowToast.
        assertEquals(AppDriver.string(R.string.must_fill_state), ShadowToast.getTextOfLatestToast());
        ((EditText) reason.findViewById(R.id.txtNewStateDialog)).setText("Doctor visit");
        reason.findViewById(R.id.btnSendStateDialog).performClick();
        RecyclerView children = Screens.list(lesson, "rcChildsSetupClass", 2);
        // The row is re-bound so its button text follows the new state; the wait expects the
        // uppercased other label.
        children.getAdapter().notifyItemChanged(1);
        StubServerRule.idleUntil(() -> AppDriver.string(R.string.other).toUpperCase().equals(
                ((TextView) Screens.row(children, 1).findViewById(R.id.btnAttendanceChild)).getText().toString()));
        click(lesson, "btnSaveNotifySetupClass");

        StubServerRule.idleUntil(lesson::isFinishing);
        // The reason is stored lower-cased and the status saved as late.
        assertTrue(StubServerRule.data("attendance").contains("\"idStudent\":3,\"date\":\"" + java.time.LocalDate.now() + "\",\"status\":\"late\",\"reason\":\"doctor visit\""));
    }

    @Test
    public void aLessonStartedEarlierIsUpdated() {
        // The teacher2 fixture has an afternoon lesson already started, so its button reads
        // started without the start dialog.
        Activity attendance = AppDriver.openModule("teacher2", 7);
        Screens.clickRow(Screens.list(attendance, "rcFmPeriodClassCheckFragment", 1), 0);
        Activity lesson = AppDriver.next(attendance);
        assertEquals(AppDriver.string(R.string.started), AppDriver.<TextView>view(lesson, "btnStateSetupClass").getText().toString());
        assertEquals("02:00 PM - History", AppDriver.<TextView>view(lesson, "lblDateNameSetupClass").getText().toString());

        Screens.row(Screens.list(lesson, "rcChildsSetupClass", 2), 0).findViewById(R.id.btnAttendanceChild).performClick();
        click(lesson, "btnSaveNotifySetupClass");

        StubServerRule.idleUntil(lesson::isFinishing);
        // Records for this lesson use timetable 400 and daysAgo 0.
        assertTrue(StubServerRule.data("attendance").contains("{\"idSubjectTimetable\":400,\"idStudent\":1,\"daysAgo\":0,\"status\":\"present\""));
        // Saving must not start the lesson again: one timetable id splits the text into 2 pieces,
        // minus 1 is 1.
        assertEquals(1, StubServerRule.data("lessonsStarted").split("idSubjectTimetable").length - 1);
    }

    @Test
    public void teacherOpensTheTimetableOfAnotherClass() {
        Activity attendance = AppDriver.openModule("teacher", 7);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2);
        // imgOtherClass opens another class's timetable, showing the spinner's first class.
        click(attendance, "imgOtherClass");
        Activity other = AppDriver.next(attendance);

        assertEquals(Arrays.asList("09:00|Maths|with 5A"), Screens.rows(Screens.list(other, "rcAmPeriodClassCheckFragment", 1)));
        assertEquals(Arrays.asList("14:00|History|with 5A"), Screens.rows(Screens.list(other, "rcFmPeriodClassCheckFragment", 1)));
        // Selecting the second class reloads both lists: its afternoon list is empty and its only
        // morning lesson is Science.
        AppDriver.<Spinner>view(other, "spnClassChoose").setSelection(1);
        Screens.list(other, "rcFmPeriodClassCheckFragment", 0);
        Screens.clickRow(Screens.list(other, "rcAmPeriodClassCheckFragment", 1), 0);
        Intent setup = shadowOf(other).getNextStartedActivity();
        assertEquals(SetupClassActivity.class.getName(), setup.getComponent().getClassName());
        // The setup intent carries the lesson as a Serializable SubjectTeacher under CLASS.
        assertEquals("Science", ((SubjectTeacher) setup.getSerializableExtra("CLASS")).getSubject());
    }

    @Test
    public void teacherAcceptsAnExcuseSentByAParent() {
        Activity attendance = AppDriver.openModule("teacher", 7);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2);
        click(attendance, "rl2");
        Screens.clickRow(Screens.list(attendance, "rcPendingExcuseFragment", 1), 0);
        Intent started = shadowOf(attendance).peekNextStartedActivity();
        Activity validate = AppDriver.next(attendance);
        // The teacher's pending excuse shows the parent's message.
        assertEquals("Max had a fever", AppDriver.<TextView>view(validate, "lblMessageValidate").getText().toString());

        click(validate, "btnAcceptValidate");

        StubServerRule.idleUntil(validate::isFinishing);
        // Accepting sets type to accepted in the same excuse 402 record.
        assertTrue(StubServerRule.data("excuses").contains("\"idExcuse\":402,\"idStudent\":2,\"idSubjectTimetable\":2,\"daysAgo\":1,\"type\":\"accepted\""));
        shadowOf(attendance).receiveResult(started, Activity.RESULT_OK, null);
        Screens.list(attendance, "rcPendingExcuseFragment", 0);
        // After the result, pending is empty and archived holds 2 excuses.
        Screens.list(attendance, "rcArchievedExcuseFragment", 2);
    }

    @Test
    public void rejectingAnExcuseNeedsAReason() {
        Activity attendance = AppDriver.openModule("teacher", 7);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2);
        click(attendance, "rl2");
        Screens.clickRow(Screens.list(attendance, "rcPendingExcuseFragment", 1), 0);
        Activity validate = AppDriver.next(attendance);

        // Rejecting without a reason is refused; with one, the record keeps the message and stores
        // the reason.
        click(validate, "btnRejectValidate");
        assertEquals(AppDriver.string(R.string.must_fill_reason), AppDriver.lastToast());
        AppDriver.type(validate, "txtReasonValidate", "No medical note");
        click(validate, "btnRejectValidate");

        StubServerRule.idleUntil(validate::isFinishing);
        assertTrue(StubServerRule.data("excuses").contains("\"type\":\"rejected\",\"message\":\"Max had a fever\",\"reason\":\"No medical note\""));
    }

    /**
     * Opens the teacher's first morning lesson, the Maths lesson with 2 students.
     */
    private static Activity openMaths() {
        Activity attendance = AppDriver.openModule("teacher", 7);
        Screens.clickRow(Screens.list(attendance, "rcAmPeriodClassCheckFragment", 2), 0);
        return AppDriver.next(attendance);
    }

    /** Starts the lesson from the "not started" button's dialog. */
    private static void start(Activity lesson) {
        // The state button opens the start dialog; its start button starts the lesson, and the
        // idle step lets the change land before the label is checked.
        click(lesson, "btnStateSetupClass");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartClassDialogClass).performClick();
        StubServerRule.idleUntil(() -> true);
        assertEquals(AppDriver.string(R.string.started), AppDriver.<TextView>view(lesson, "btnStateSetupClass").getText().toString());
    }

    /** Delivers a tag with this text record as foreground dispatch does (no filters: ACTION_TAG_DISCOVERED). */
    private static void scan(Activity lesson, String nfc) {
        // The tag text travels as a single text record inside EXTRA_NDEF_MESSAGES.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", nfc))});
        // callActivityOnNewIntent hands the intent to the running lesson's onNewIntent, the path
        // foreground dispatch takes; the idle step lets the read and its toast finish.
        new Instrumentation().callActivityOnNewIntent(lesson, tag);
        StubServerRule.idleUntil(() -> true);
    }
}
