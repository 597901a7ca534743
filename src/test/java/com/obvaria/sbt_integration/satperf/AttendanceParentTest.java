/*
 * Robolectric tests drive the parent's attendance module (index 2) against StubServerRule
 * fixtures: today's lessons, the child chooser, the excuses tab and the analytics charts. Lists
 * are read with Screens.list and an expected row count, and with Screens.rows, which gives each
 * row as its texts joined by '|' as the assertions show. Tests first wait for the morning lessons
 * list so the screen has loaded before any tap. Excuse answers and new excuses are then checked in
 * the stub server's "excuses" data. The helpers excuses, takePicture and values share the
 * excuses-tab setup, the camera flow and the reading of chart values.
 */
package com.obvaria.sbt_integration.satperf;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendanceParentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentSeesTheChildsLessonsOfToday() {
        Activity attendance = AppDriver.openModule("parent", 2);

        // The morning and afternoon lists split the day's lessons; the afternoon row carries a
        // fourth field with its status.
        assertEquals(Arrays.asList("09:00|Maths|with Tom Smith"), Screens.rows(Screens.list(attendance, "rcAmPeriodClassCheckFragment", 1)));
        assertEquals(Arrays.asList("14:00|History|with Tina Brown|Late"), Screens.rows(Screens.list(attendance, "rcFmPeriodClassCheckFragment", 1)));
        // lblSon shows the chosen child's initials.
        assertEquals("LS", AppDriver.<TextView>view(attendance, "lblSon").getText().toString());
    }

    @Test
    public void parentSwitchesToTheOtherChild() {
        Activity attendance = AppDriver.openModule("parent", 2);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 1);

        // rlSon opens the child chooser, whose list holds 2 children.
        click(attendance, "rlSon");
        RecyclerView children = Screens.list(attendance, "lvchildsDialogAttendance", 2);
        assertEquals("MS|Max Smith", Screens.rows(children).get(1));
        // Choosing the second child swaps the initials and reloads the morning lessons for that
        // child.
        Screens.clickRow(children, 1);

        assertEquals("MS", AppDriver.<TextView>view(attendance, "lblSon").getText().toString());
        assertEquals(Arrays.asList("11:30|Science|with Tom Smith"), Screens.rows(Screens.list(attendance, "rcAmPeriodClassCheckFragment", 1)));
    }

    @Test
    public void parentListsTheChildsExcuses() {
        Activity attendance = excuses();

        List<String> pending = Screens.rows(Screens.list(attendance, "rcPendingExcuseFragment", 1));
        // The row text is passed as the failure message, so a mismatch prints the whole row.
        assertTrue(pending.get(0), pending.get(0).startsWith("Maths|Lucy|"));
        RecyclerView archived = Screens.list(attendance, "rcArchievedExcuseFragment", 1);
        // Archived excuses are loaded but stay hidden until the toggle is tapped.
        assertEquals(View.GONE, archived.getVisibility());
        click(attendance, "lblShowAndHideExcuse");
        assertEquals(View.VISIBLE, archived.getVisibility());
        assertTrue(Screens.rows(archived).get(0).endsWith("|Accepted"));
    }

    @Test
    public void parentAnswersAPendingExcuseWithAMessageAndTwoPictures() {
        // Storage permission is granted up front so each picture slot tap reaches the source
        // dialog used by takePicture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity attendance = excuses();
        Screens.clickRow(Screens.list(attendance, "rcPendingExcuseFragment", 1), 0);
        // peek leaves the intent queued for AppDriver.next while keeping a copy for the later
        // receiveResult.
        Intent started = shadowOf(attendance).peekNextStartedActivity();
        Activity excuse = AppDriver.next(attendance);
        // Opening a pending excuse marks it read on the server, still pending with empty message
        // and reason, before anything is typed.
        StubServerRule.idleUntil(() -> StubServerRule.data("excuses").contains("\"idExcuse\":400,\"idStudent\":1,\"idSubjectTimetable\":1,\"daysAgo\":2,\"type\":\"pending\",\"message\":\"\",\"reason\":\"\",\"read\":true"));

        AppDriver.type(excuse, "txtMessageExcuse", "Lucy had a cold");
        // Both picture slots are filled through the camera flow before sending.
        takePicture(excuse, "imgPicExcuse");
        takePicture(excuse, "imgPicExcuse1");
        click(excuse, "btnSendExcuse");

        StubServerRule.idleUntil(excuse::isFinishing);
        assertEquals(AppDriver.string(R.string.excuse_sent), AppDriver.lastToast());
        String stored = StubServerRule.data("excuses");
        assertTrue(stored, stored.contains("\"type\":\"sent\",\"message\":\"Lucy had a cold\""));
        // (?s) lets . match line breaks in the stored text; after excuse id 400 both image fields
        // must be files/bmp paths ending in .jpg.
        assertTrue(stored, stored.matches("(?s).*\"idExcuse\":400,.*\"image1\":\"files/bmp[^\"]+\\.jpg\",\"image2\":\"files/bmp[^\"]+\\.jpg\".*"));
        shadowOf(attendance).receiveResult(started, Activity.RESULT_OK, null);
        // Once the result is delivered the pending list reloads with 0 rows.
        Screens.list(attendance, "rcPendingExcuseFragment", 0);
    }

    @Test
    public void parentViewsAnArchivedExcuseReadOnly() {
        Activity attendance = excuses();
        click(attendance, "lblShowAndHideExcuse");
        Screens.clickRow(Screens.list(attendance, "rcArchievedExcuseFragment", 1), 0);
        Activity excuse = AppDriver.next(attendance);

        assertEquals("Dentist appointment", AppDriver.<TextView>view(excuse, "txtMessageExcuse").getText().toString());
        // An archived excuse is read only: the message field is disabled and the send button
        // hidden.
        assertEquals(false, view(excuse, "txtMessageExcuse").isEnabled());
        assertEquals(View.GONE, view(excuse, "btnSendExcuse").getVisibility());
        click(excuse, "imgPicExcuse");
        Intent image = shadowOf(excuse).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
        // The picture opens the full-screen image with the stub server's local file URL; the
        // pattern accepts any port.
        assertTrue(image.getStringExtra("image").matches("http://127\\.0\\.0\\.1:\\d+/files/avatar\\.png"));
    }

    @Test
    public void parentSendsAnExcuseInAdvanceForOneLesson() {
        Activity attendance = excuses();
        // The add menu item on the excuses tab opens a new excuse sent in advance.
        shadowOf(attendance).clickMenuItem(R.id.app_add_excuse);
        Activity excuse = AppDriver.next(attendance);

        click(excuse, "txtDateExcuse2");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month 0 is the first month of the year.
        picker.updateDate(2027, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Once a date is confirmed the subject list loads with an All day row ahead of the
        // lessons.
        RecyclerView subjects = Screens.list(excuse, "recySubjects", 3);
        assertEquals(Arrays.asList("All day", "Maths", "History"), Screens.rows(subjects));
        // Row 2 picks the second lesson, stored with timetable id 400.
        Screens.clickRow(subjects, 2);
        AppDriver.type(excuse, "txtMessageExcuse", "Museum visit");
        click(excuse, "btnSendExcuse");

        StubServerRule.idleUntil(excuse::isFinishing);
        assertEquals(AppDriver.string(R.string.excuse_sent), AppDriver.lastToast());
        String stored = StubServerRule.data("excuses");
        assertTrue(stored, stored.contains("\"idStudent\":1,\"idSubjectTimetable\":400,\"date\":\"2027-01-15\",\"type\":\"sent\",\"message\":\"Museum visit\""));
        // Choosing one lesson stores only that lesson: no record for timetable 1 on the chosen
        // date may appear.
        assertTrue(stored, !stored.contains("\"idSubjectTimetable\":1,\"date\":\"2027-01-15\""));
    }

    @Test
    public void excuseInAdvanceNeedsADateASubjectAndAMessage() {
        Activity attendance = excuses();
        shadowOf(attendance).clickMenuItem(R.id.app_add_excuse);
        Activity excuse = AppDriver.next(attendance);

        // Checks run in order: date, then subject, then message, each refused with its own toast.
        click(excuse, "btnSendExcuse");
        assertEquals(AppDriver.string(R.string.you_select_date), AppDriver.lastToast());
        // The picker is confirmed with its initial date.
        click(excuse, "txtDateExcuse2");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Screens.list(excuse, "recySubjects", 3);
        click(excuse, "btnSendExcuse");
        assertEquals(AppDriver.string(R.string.you_select_subject), AppDriver.lastToast());
        Screens.clickRow(Screens.list(excuse, "recySubjects", 3), 0);
        click(excuse, "btnSendExcuse");
        assertEquals(AppDriver.string(R.string.message_empty), AppDriver.lastToast());
        // Splitting on the key and subtracting one counts the ids: 3 ids give 4 pieces, minus 1 is
        // 3, so the store holds exactly three excuses after the refused sends.
        assertEquals(3, StubServerRule.data("excuses").split("\"idExcuse\"").length - 1);
    }

    @Test
    public void parentSeesAttendanceAnalyticsComputedFromTheRecords() {
        Activity attendance = AppDriver.openModule("parent", 2);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 1);
        click(attendance, "imgAnalytics");
        Activity analytics = AppDriver.next(attendance);

        PieChart global = view(analytics, "chartPie");
        // Only the first chart is awaited; the other charts are read right after and must already
        // hold their data.
        StubServerRule.idleUntil(() -> global.getData() != null);
        assertEquals(Arrays.asList(3f, 2f, 2f, 0f), values(global.getData().getDataSets().get(0).getEntries()));
        PieChart today = view(analytics, "chart");
        assertEquals(Arrays.asList(0f, 0f, 1f, 0f, 1f), values(today.getData().getDataSets().get(0).getEntries()));
        BarChart bySubject = view(analytics, "chartBar");
        assertEquals(Arrays.asList(1f, 2f), values(bySubject.getData().getDataSets().get(0).getEntries()));
        assertEquals(Arrays.asList(2f, 0f), values(bySubject.getData().getDataSets().get(1).getEntries()));
        // The bar chart's x-axis formatter turns index 1 into the four-letter label Hist.
        assertEquals("Hist", bySubject.getXAxis().getValueFormatter().getFormattedValue(1f, bySubject.getXAxis()));
    }

    /**
     * Collects each entry's y value in list order so chart data compares as plain numbers.
     */
    private static List<Float> values(List<? extends Entry> entries) {
        List<Float> values = new ArrayList<>();
        entries.forEach(entry -> values.add(entry.getY()));
        return values;
    }

    /** The attendance screen of the parent on the excuses tab. */
    private static Activity excuses() {
        // The tab is tapped only after the lessons list has its row, so the module has finished
        // loading.
        Activity attendance = AppDriver.openModule("parent", 2);
        Screens.list(attendance, "rcAmPeriodClassCheckFragment", 1);
        click(attendance, "rl2");
        return attendance;
    }

    /** Taps a picture slot (the storage permission is granted), picks the camera and returns a photo. */
    private static void takePicture(Activity excuse, String slot) {
        click(excuse, slot);
        // The wait polls until the latest dialog is an AlertDialog that is showing, since it may
        // appear after the tap returns.
        StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Clicking list position 1 must start an image capture intent.
        Intent camera = shadowOf(excuse).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result returns a 40x30 ARGB_8888 bitmap in the data extra, as a capture
        // without an output file does.
        shadowOf(excuse).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
    }
}
