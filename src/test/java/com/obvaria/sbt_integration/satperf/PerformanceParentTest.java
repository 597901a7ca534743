/*
 * Robolectric tests of the parent's side of the performance module, run against a stub server that
 * the rule supplies. They cover the exam, homework and achievement lists, signing a homework in a
 * dialog, the achievement details dialog and the analytics charts. Each test opens the module,
 * waits with Screens.list until a list holds the expected row count, taps views by their id names,
 * and then checks screen text or the JSON the stub server stored. Asserting before that wait would
 * race the asynchronous load. The draw helper gives the signature pad a real stroke, so that
 * sending takes the non-empty path.
 */
package com.obvaria.sbt_integration.satperf;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PerformanceParentTest {
    /**
     * JUnit builds a new test instance, and so a new StubServerRule, for each test method.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentSeesTheChildsExamsHomeworkAndAchievements() {
        Activity performance = AppDriver.openModule("parent", 5);

        // Screens.rows joins each row's visible TextViews with "|", so an exam row reads title,
        // date and mark, as in "Fractions test|20 Nov|A".
        assertEquals(Arrays.asList("Fractions test|20 Nov|A", "Geometry test|04 Dec|C"), Screens.rows(Screens.list(performance, "recyExamHome", 2)));
        // Only waits for the achievements list to reach one row; the returned list is not needed.
        Screens.list(performance, "recyAchievement", 1);
        assertEquals("LS", AppDriver.<TextView>view(performance, "lblSon").getText().toString());
        // rl2 switches the same recyExamHome list over to homework.
        click(performance, "rl2");
        RecyclerView homework = Screens.list(performance, "recyExamHome", 2);
        // A homework with no mark gives two texts, because Screens.text drops views that are not
        // VISIBLE.
        assertEquals(Arrays.asList("Word problems|01 Dec", "Times tables|07 Dec|B"), Screens.rows(homework));
        assertEquals(View.VISIBLE, Screens.row(homework, 0).findViewById(R.id.imgSign).getVisibility());
        // Row 1 is unsigned here; the signing test below signs this same row.
        assertEquals(View.GONE, Screens.row(homework, 1).findViewById(R.id.imgSign).getVisibility());
    }

    @Test
    public void parentSignsAHomework() {
        // Granted on the shadow application before the module opens, so the signing path does not
        // stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity performance = AppDriver.openModule("parent", 5);
        // Waits for the exam list first, so the rl2 tap lands on a loaded screen.
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "rl2");
        Screens.clickRow(Screens.list(performance, "recyExamHome", 2), 1);
        Dialog sign = ShadowDialog.getLatestDialog();
        assertEquals("Times tables", ((TextView) sign.findViewById(R.id.lblTitle)).getText().toString());

        draw(sign.findViewById(R.id.signaturePad));
        sign.findViewById(R.id.btnSend).performClick();

        // The send finishes asynchronously, and the dialog closes only after it does.
        StubServerRule.idleUntil(() -> !sign.isShowing());
        // (?s) lets .* cross line breaks; homework 400 must now hold one sign for student 1 whose
        // value runs from "bmp" to ".jpg", followed later by homework 401.
        assertTrue(StubServerRule.data("homework").matches("(?s).*\"idHomework\":400,.*\"signs\":\\[\\{\"idStudent\":1,\"sign\":\"bmp[^\"]+\\.jpg\"}].*\"idHomework\":401.*"));
        // Tapping rl2 again reloads the list, so the row reflects the stored sign.
        click(performance, "rl2");
        assertEquals(View.VISIBLE, Screens.row(Screens.list(performance, "recyExamHome", 2), 1).findViewById(R.id.imgSign).getVisibility());
    }

    @Test
    public void anEmptySignatureIsNotSent() {
        Activity performance = AppDriver.openModule("parent", 5);
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "rl2");
        Screens.clickRow(Screens.list(performance, "recyExamHome", 2), 1);

        // Sends without calling draw, so the pad holds no stroke.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();

        assertEquals(AppDriver.string(R.string.must_sign_homework), AppDriver.lastToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stored record of homework 400 still has an empty signs array, so nothing reached the
        // server.
        assertTrue(StubServerRule.data("homework").contains("\"idHomework\":400,\"idSubject\":1,\"title\":\"Times tables\",\"description\":\"Page 12, exercises 1 to 5\",\"created\":\"2026-12-07 09:00:00\",\"marks\":[{\"idStudent\":1,\"mark\":\"B\"}],\"signs\":[]"));
    }

    @Test
    public void parentOpensTheDetailsOfAnAchievement() {
        Activity performance = AppDriver.openModule("parent", 5);

        Screens.clickRow(Screens.list(performance, "recyAchievement", 1), 0);

        Dialog details = ShadowDialog.getLatestDialog();
        // Reading from the root view collects every visible text of the dialog in order: title,
        // then description.
        assertEquals("Star reader|Read ten books this term", Screens.text(details.findViewById(R.id.lblTitle).getRootView()));
    }

    @Test
    public void parentSeesPerformanceAnalyticsOfASubject() {
        Activity performance = AppDriver.openModule("parent", 5);
        Screens.list(performance, "recyExamHome", 2);
        click(performance, "imgAnalytics");
        Activity analytics = AppDriver.next(performance);

        BarChart exams = view(analytics, "chart");
        // The chart data is filled in asynchronously; the two charts below are read after this
        // wait without waiting again.
        StubServerRule.idleUntil(() -> exams.getData() != null);
        assertEquals(5f, exams.getData().getDataSets().get(0).getEntries().get(0).getY(), 0);
        assertEquals(3f, exams.getData().getDataSets().get(0).getEntries().get(1).getY(), 0);
        // Bar heights 5 and 3 match the marks A and C in the exam list, and the axis formatter
        // labels index 1 with "C".
        assertEquals("C", exams.getXAxis().getValueFormatter().getFormattedValue(1f, exams.getXAxis()));
        BarChart homework = view(analytics, "chartBar");
        BarDataSet signed = homework.getData().getDataSets().get(0);
        // One of the two homeworks is signed, so the label reads 1/2 and the first bar is 1.
        assertEquals("Signed 1/2", signed.getLabel());
        assertEquals(1f, signed.getEntries().get(0).getY(), 0);
        assertEquals("Graded 1/2", homework.getData().getDataSets().get(1).getLabel());
        BarChart grades = view(analytics, "chartLine");
        assertEquals(4f, grades.getData().getDataSets().get(0).getEntries().get(0).getY(), 0);
    }

    /** A stroke across the signature pad, laid out first as on screen. */
    private static void draw(View pad) {
        // The pad is measured and laid out at 600 by 300 so that it has a size, and every point
        // below falls inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 600, 300);
        long time = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {120, 80}, {220, 160}, {320, 200}};
        for (int i = 0; i < points.length; i++) {
            // With four points the actions are DOWN, MOVE, MOVE, UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time, and each event time is 20 ms after the previous one.
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, action, points[i][0], points[i][1], 0));
        }
    }
}
