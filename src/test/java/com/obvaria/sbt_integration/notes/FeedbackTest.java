/*
 * Opens the feedback module, module 6, with the "parent" role, waits for its two surveys, checks
 * the first row's title and date, and follows a click on that row into the channel screen.
 */
package com.obvaria.sbt_integration.notes;

import static com.obvaria.sbt_integration.AppDriver.clickRow;
import static com.obvaria.sbt_integration.notes.Modules.rowText;
import static com.obvaria.sbt_integration.notes.Modules.rows;
import static com.obvaria.sbt_integration.notes.Modules.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentOpensASurveyToAnswerIt() {
        Activity feedback = AppDriver.openModule("parent", 6);
        RecyclerView surveys = rows(feedback, "rcSurveys", 2);
        assertEquals("Bus service survey", rowText(surveys, 0, "lblNoteTittle"));
        assertEquals("30 Nov", rowText(surveys, 0, "lblNoteDate"));

        clickRow(surveys, 0);
        Activity channel = AppDriver.next(feedback);

        assertTrue(channel instanceof FeedbackChannelActivity);
        // The survey travels as a serializable list extra; the first survey holds two questions,
        // and the channel shows the first of them.
        assertEquals(2, ((List<?>) channel.getIntent().getSerializableExtra("survey")).size());
        assertEquals("How punctual is the bus?", text(channel, "lblQuestion"));
    }
}
