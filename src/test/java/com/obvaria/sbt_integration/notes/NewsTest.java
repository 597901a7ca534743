/*
 * Robolectric tests drive the news module (module index 3 through AppDriver.openModule) against
 * the StubServerRule fixtures, checking what the screens show and what reaches the stub server.
 * Each test opens the module fresh and reads the news list through Modules.rows with an expected
 * row count. It then taps views by id name and follows started activities with AppDriver.next or
 * the shadow's started intents. Server side effects are checked by polling StubServerRule.data
 * with idleUntil, since a write may land after the screen has already changed. One test sets the
 * static BuildConfig.idSchool before opening the module, so the header and hidden section follow
 * that value.
 */
package com.obvaria.sbt_integration.notes;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.clickRow;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.data;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.notes.Modules.rowText;
import static com.obvaria.sbt_integration.notes.Modules.rows;
import static com.obvaria.sbt_integration.notes.Modules.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.news.Activities.NewsDetailActivity;
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * JUnit applies the rule around each test; the static helpers data and idleUntil read and wait
     * on the stub server it runs.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentReadsTheNewsAndLikesOne() {
        Activity news = AppDriver.openModule("parent", 3);
        // The news list is requested with 2 expected rows, so positions 0 and 1 can be read below.
        RecyclerView list = rows(news, "news_recycler_view", 2);
        assertEquals("Transport Information", text(news, "lblSchoolName"));
        assertEquals("New bus stop on Market Square", rowText(list, 0, "item_news_title_tv"));
        assertEquals("1", rowText(list, 0, "item_news_likes_tv"));
        // List rows show their date with seconds, while the detail screen shows the same kind of
        // date without them.
        assertEquals("01/12/2026 12:00:00", rowText(list, 1, "item_news_day_tv"));

        // Tapping the like icon of the first row must change its count from 1 to 2 at once, before
        // any server write is awaited.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_news_likes_icon).performClick();

        assertEquals("2", rowText(list, 0, "item_news_likes_tv"));
        // The like is stored as a record pairing news id 500 with user id 1; idleUntil polls
        // because the write may finish after the count has changed.
        idleUntil(() -> data("newsLikes").contains("{\"idNews\":500,\"idUserapp\":1}"));
    }

    @Test
    public void parentOpensANewsItemInFull() {
        Activity news = AppDriver.openModule("parent", 3);
        // Row 1 opens the detail activity, which AppDriver.next then picks up from the started
        // intents.
        clickRow(rows(news, "news_recycler_view", 2), 1);
        Activity detail = AppDriver.next(news);

        assertTrue(detail instanceof NewsDetailActivity);
        assertEquals("Winter timetable", text(detail, "lblNewsDetailTitle"));
        assertEquals("01/12/2026 12:00", text(detail, "lblNewsDetailDate"));
        assertEquals("2", text(detail, "lblNewsDetailLikes"));
        // The video label starts an external ACTION_VIEW intent carrying the item's video address
        // rather than an in-app screen.
        click(detail, "lblNewsDetailVideo");
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example/winter-timetable", video.getDataString());
    }

    @Test
    public void galleryShowsTheSchoolsPicturesAndOpensOneFullScreen() {
        Activity news = AppDriver.openModule("parent", 3);
        // The gallery entry must be visible for this school before it is tapped; the
        // support-school test checks a different entry is hidden.
        assertEquals(View.VISIBLE, view(news, "rl2").getVisibility());

        click(news, "rl2");

        GridView grid = view(news, "gallery_grid_view");
        // The grid adapter may still be null until the gallery loads, so the wait checks for null
        // before counting its 2 pictures.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // A view is built for position 1 with no convertView and clicked, which opens the
        // full-screen image for the second picture.
        grid.getAdapter().getView(1, null, grid).performClick();
        Activity image = AppDriver.next(news);
        assertTrue(image instanceof ShowImageActivity);
        // The image extra ends with the second picture's file path, proving the click carries that
        // item's own file and not the first one.
        assertTrue(image.getIntent().getStringExtra("image").endsWith("/files/gallery_501.png"));
        // The picture loads after the activity starts, so Modules.idleClockUntil keeps waiting
        // until the ImageView holds a drawable.
        Modules.idleClockUntil(() -> AppDriver.<ImageView>view(image, "detail_galery_image").getDrawable() != null);

        click(image, "imgClose");
        assertTrue(image.isFinishing());
    }

    @Test
    public void sideMenuStartsTheProfileEditForTheMenuRefresh() {
        Activity news = AppDriver.openModule("parent", 3);
        // The side menu is opened from the bottom app bar so that rlEditProfile becomes reachable.
        AppDriver.clickNavigation(news, "bottom_appbar");

        click(news, "rlEditProfile");

        org.robolectric.shadows.ShadowActivity.IntentForResult started = Modules.startedForResult(news);
        assertEquals(com.obvaria.sbt_integration.ui.EditProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        // The profile edit must be started for a result with request code 2, the same code the
        // notes module test answers to refresh the name.
        assertEquals(2, started.requestCode);
    }

    @Test
    public void studentAtSupportSchoolCallsTheEmergencyLineOnce() {
        // The school id is a static field read when the module opens, so it is set first; id 11
        // gives the support header and hides rl1.
        BuildConfig.idSchool = 11;
        Activity news = AppDriver.openModule("student11", 3);
        assertEquals(string(R.string.info_support), text(news, "lblSchoolName"));
        assertEquals(View.GONE, view(news, "rl1").getVisibility());
        // This school's fixture has a single news row.
        rows(news, "news_recycler_view", 1);
        // CALL_PHONE is granted beforehand so the confirmed call goes straight to ACTION_CALL
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        click(news, "clEmergencySupport");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the dialog's positive button places the call.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent call = Modules.started(news);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+44 7700 900123", call.getDataString());
        // An always-true idleUntil just lets queued work run; the null check after it proves no
        // further activity was started after the one call.
        StubServerRule.idleUntil(() -> true);
        assertNull(shadowOf(news).getNextStartedActivity());
    }
}
