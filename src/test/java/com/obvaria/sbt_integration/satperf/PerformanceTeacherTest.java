/*
 * Robolectric tests of the teacher's side of the performance module, backed by the stub server
 * rule. They cover the exam, homework and student tabs, creating an exam with marks, rejecting an
 * exam without a title, editing a homework and its marks, assigning and removing achievements, and
 * creating an achievement along with its validation. Editors are opened through options menu items
 * on the shadow activity and filled through AppDriver. A test waits until the editor activity is
 * finishing, which marks the end of the save, and then inspects the stored JSON. The mark helper
 * picks a spinner entry inside a student's row and waits until that row shows it.
 */
package com.obvaria.sbt_integration.satperf;

import static com.obvaria.sbt_integration.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTeacherTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void teacherSeesTheClassOverview() {
        Activity performance = AppDriver.openModule("teacher", 9);

        // Unlike the parent's rows, the teacher's exam rows carry no mark text.
        assertEquals(Arrays.asList("Fractions test|20 Nov", "Geometry test|04 Dec"), Screens.rows(Screens.list(performance, "recyExamHome", 2)));
        assertEquals(2, AppDriver.<Spinner>view(performance, "spnClassChoose").getCount());
        click(performance, "rl2");
        assertEquals(Arrays.asList("Word problems|01 Dec", "Times tables|07 Dec"), Screens.rows(Screens.list(performance, "recyExamHome", 2)));
        click(performance, "rl3");
        // rl3 turns the same list into students, each row showing a name and an achievement count.
        assertEquals(Arrays.asList("Lucy Smith|1 achievements", "Sam Smith|0 achievements"), Screens.rows(Screens.list(performance, "recyExamHome", 2)));
    }

    @Test
    public void teacherCreatesAnExamWithMarks() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        shadowOf(performance).clickMenuItem(R.id.app_add_exam);
        // Peeking leaves the intent queued, so AppDriver.next can still start the editor, and the
        // intent is kept for receiveResult at the end.
        Intent started = shadowOf(performance).peekNextStartedActivity();
        Activity exam = AppDriver.next(performance);

        AppDriver.type(exam, "txtTitle", "Spelling test");
        RecyclerView students = Screens.list(exam, "recyStudents", 2);
        mark(students, 0, "A");
        // Rebinds row 0, so the row is redrawn from the adapter after the pick.
        students.getAdapter().notifyItemChanged(0);
        // Waits until the editor's class spinner has loaded its one entry before sending.
        StubServerRule.idleUntil(() -> AppDriver.<Spinner>view(exam, "spnClassChoose").getCount() == 1);
        click(exam, "btnSend");

        StubServerRule.idleUntil(exam::isFinishing);
        assertTrue(StubServerRule.data("exams").contains("\"idExam\":403,\"idSubject\":1,\"created\":"));
        // The new exam is the last record in the stored array and carries only student 1's mark A.
        assertTrue(StubServerRule.data("exams").endsWith("\"title\":\"Spelling test\",\"marks\":[{\"idStudent\":1,\"mark\":\"A\"}]}]"));
        // Delivers RESULT_OK for the captured intent to the module, and its list then grows to
        // three rows.
        shadowOf(performance).receiveResult(started, Activity.RESULT_OK, null);
        Screens.list(performance, "recyExamHome", 3);
    }

    @Test
    public void anExamNeedsATitle() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        shadowOf(performance).clickMenuItem(R.id.app_add_exam);
        Activity exam = AppDriver.next(performance);

        click(exam, "btnSend");

        assertEquals(AppDriver.string(R.string.title_empty), AppDriver.lastToast());
        // Splitting on the key gives one more piece than it has matches, hence the minus one;
        // three idExam keys means the rejected send stored no exam.
        assertEquals(3, StubServerRule.data("exams").split("\"idExam\"").length - 1);
    }

    @Test
    public void teacherEditsAHomeworkAndItsMarks() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "rl2");
        // Row 1 of the homework tab is "Times tables", stored as homework 400.
        Screens.clickRow(Screens.list(performance, "recyExamHome", 2), 1);
        Activity homework = AppDriver.next(performance);
        assertEquals("Page 12, exercises 1 to 5", AppDriver.<android.widget.TextView>view(homework, "txtDetails").getText().toString());

        AppDriver.type(homework, "txtTitle", "Times tables 2 to 5");
        RecyclerView students = Screens.list(homework, "recyStudents", 2);
        // Row 0 already shows the stored mark B next to the student's name.
        assertEquals("Lucy Smith|B", Screens.text(Screens.row(students, 0)));
        mark(students, 1, "A");
        click(homework, "btnSend");

        StubServerRule.idleUntil(homework::isFinishing);
        // Student 1 keeps B, and the student in row 1, id 3, gains A.
        assertTrue(StubServerRule.data("homework").contains("{\"idHomework\":400,\"idSubject\":1,\"title\":\"Times tables 2 to 5\",\"description\":\"Page 12, exercises 1 to 5\",\"created\":\"2026-12-07 09:00:00\","
                + "\"marks\":[{\"idStudent\":1,\"mark\":\"B\"},{\"idStudent\":3,\"mark\":\"A\"}]"));
    }

    @Test
    public void teacherAssignsAndRemovesAchievements() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "rl3");
        // Opens the first student's dialog, whose owned list starts with one achievement.
        Screens.clickRow(Screens.list(performance, "recyExamHome", 2), 0);
        Dialog student = ShadowDialog.getLatestDialog();
        RecyclerView owned = Screens.list(student.getWindow().getDecorView(), "recyAch", 1);

        student.findViewById(R.id.lblAssign).performClick();
        Dialog all = ShadowDialog.getLatestDialog();
        // The assign dialog lists two achievements; row 1, achievement 401, is given to student 1,
        // and the owned list grows to two.
        Screens.clickRow(Screens.list(all.getWindow().getDecorView(), "recyAch", 2), 1);
        StubServerRule.idleUntil(() -> owned.getAdapter().getItemCount() == 2);
        assertTrue(StubServerRule.data("studentAchievements").contains("{\"idAchievement\":401,\"idStudent\":1}"));
        Screens.row(owned, 0).findViewById(R.id.imgRemove).performClick();

        StubServerRule.idleUntil(() -> owned.getAdapter().getItemCount() == 1);
        // Removing owned row 0 leaves only the record just added, so row 0 held the achievement
        // owned before.
        assertEquals("[{\"idAchievement\":401,\"idStudent\":1}]", StubServerRule.data("studentAchievements"));
    }

    @Test
    public void teacherCreatesAnAchievement() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "rl3");
        shadowOf(performance).clickMenuItem(R.id.app_add_achievement);
        Activity create = AppDriver.next(performance);

        click(create, "imgPhoto");
        // Picking row 1 of the image dialog stores idImage 401 with the new achievement.
        Screens.clickRow(Screens.list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "recyAch", 2), 1);
        AppDriver.type(create, "txtTitle", "Team player");
        AppDriver.type(create, "txtDetails", "Helped the whole class");
        click(create, "btnSave");

        StubServerRule.idleUntil(create::isFinishing);
        // The new achievement gets id 402 and is tied to teacher 3.
        assertTrue(StubServerRule.data("achievements").contains("{\"idAchievement\":402,\"title\":\"Team player\",\"description\":\"Helped the whole class\",\"idImage\":401,\"idTeacher\":3}"));
    }

    @Test
    public void anAchievementNeedsAPictureATitleAndDetails() {
        Activity performance = AppDriver.openModule("teacher", 9);
        Screens.list(performance, "recyExamHome", 2);
        shadowOf(performance).clickMenuItem(R.id.app_add_achievement);
        Activity create = AppDriver.next(performance);

        AppDriver.type(create, "txtTitle", "Team player");
        click(create, "btnSave");
        // With a title but no image, the image check answers first.
        assertEquals(AppDriver.string(R.string.must_select_image), AppDriver.lastToast());
        click(create, "imgPhoto");
        Screens.clickRow(Screens.list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "recyAch", 2), 0);
        click(create, "btnSave");
        // Once an image is picked, the missing details are reported next, and the stored
        // achievements stay at two.
        assertEquals(AppDriver.string(R.string.details_not_empty), AppDriver.lastToast());
        assertEquals(2, StubServerRule.data("achievements").split("\"idAchievement\"").length - 1);
    }

    /** Picks a mark in a student's row of the marks list. */
    private static void mark(RecyclerView students, int row, String mark) {
        // The loop does not stop at a match, so with duplicate entries the last one is selected;
        // with no match nothing is selected and the wait below cannot succeed.
        Spinner marks = Screens.row(students, row).findViewById(R.id.spnMarkChoose);
        for (int i = 0; i < marks.getCount(); i++) {
            if (mark.equals(marks.getItemAtPosition(i))) {
                marks.setSelection(i);
            }
        }
        // Waits for the row text to end with the mark, such as name|A.
        StubServerRule.idleUntil(() -> Screens.text(Screens.row(students, row)).endsWith("|" + mark));
    }
}
