/*
 * Robolectric tests cover the notes module for the parent and teacher fixtures (module indexes 4
 * and 8) against StubServerRule data. Screens that return a result are started for result and
 * opened with AppDriver.open, often through Modules.parceled. The child's result code is then
 * handed back with receiveResult so the list screen reloads and its counts can be checked.
 * Answers, deletions and new notes are checked in the stub server's "noteReads" and "notes" data,
 * by substring or through the JsonObject that Modules.record returns for a collection, field and
 * value. Refused sends are checked by the toast AppDriver.lastToast reports.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.EditProfileActivity;
import com.obvaria.sbt_integration.ui.notes.CreateNoteTeacherActivity;
import com.obvaria.sbt_integration.ui.notes.DetailsNoteActivity;
import com.obvaria.sbt_integration.utils.ConstsKt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentSeesPendingNotesAndShowsTheArchivedOnes() {
        Activity notes = AppDriver.openModule("parent", 4);

        // The parent fixture has 2 pending notes; the archived list exists but starts hidden.
        RecyclerView pending = rows(notes, "rcPendingNotes", 2);
        RecyclerView archived = view(notes, "rcArchievedNotes");
        assertEquals(2, pending.getAdapter().getItemCount());
        assertEquals("Museum trip", rowText(pending, 0, "lblNoteTittle"));
        assertEquals("with Tom Smith", rowText(pending, 0, "lblNoteTeacher"));
        // Row dates show day and abbreviated month, without a year.
        assertEquals("20 Jan", rowText(pending, 0, "lblNoteDate"));
        assertEquals(View.GONE, archived.getVisibility());

        // The toggle both reveals the archived list and flips its own label to the hide string.
        click(notes, "lblShowAndHideNotes");

        assertEquals(View.VISIBLE, archived.getVisibility());
        assertEquals(1, archived.getAdapter().getItemCount());
        assertEquals("Science fair", rowText(archived, 0, "lblNoteTittle"));
        assertEquals(string(R.string.hide), text(notes, "lblShowAndHideNotes"));
    }

    @Test
    public void teacherSeesEveryNoteOfTheirClassesInOneList() {
        // Teachers get all 3 notes in one pending list under the plain notes title, and the
        // archive toggle is hidden for them.
        Activity notes = AppDriver.openModule("teacher", 8);

        RecyclerView pending = rows(notes, "rcPendingNotes", 3);
        assertEquals(string(R.string.notes), text(notes, "lblPendingNotes"));
        assertEquals(View.GONE, view(notes, "lblShowAndHideNotes").getVisibility());
        // For teachers the row subtitle names the class instead of the teacher.
        assertEquals("with 3B", rowText(pending, 2, "lblNoteTeacher"));
    }

    @Test
    public void parentOpensAnInfoNoteWhichIsMarkedReadAndArchived() {
        Activity notes = AppDriver.openModule("parent", 4);
        // Row 1 is an info note, so its details screen hides the send button.
        clickRow(rows(notes, "rcPendingNotes", 2), 1);
        ShadowActivity.IntentForResult started = Modules.startedForResult(notes);
        Activity details = AppDriver.open(Modules.parceled(started.intent));

        assertTrue(details instanceof DetailsNoteActivity);
        assertEquals("Sports day on Friday", text(details, "lblNoteDetailsTittle"));
        assertEquals("Sports day starts at 10:00 on the school field.", text(details, "lblNoteDetailsDescription"));
        assertEquals("18-12-2026", text(details, "lblNoteDetailsDate"));
        assertEquals("10:00", text(details, "lblNoteDetailsHour"));
        assertEquals(View.GONE, view(details, "btnSendNoteResponse").getVisibility());
        // Just opening the note stores a read record for note 501, before the details screen is
        // closed.
        idleUntil(() -> data("noteReads").contains("\"idNote\":501"));

        click(details, "btnCloseDetailsNote");
        // The details' result code is passed back to the list with receiveResult, which runs the
        // list's result handling and reload.
        shadowOf(notes).receiveResult(started.intent, shadowOf(details).getResultCode(), null);
        // The read info note moves from pending to archived: archived goes from 1 to 2 rows and
        // pending from 2 to 1.
        idleUntil(() -> AppDriver.<RecyclerView>view(notes, "rcArchievedNotes").getAdapter().getItemCount() == 2);
        assertEquals(1, AppDriver.<RecyclerView>view(notes, "rcPendingNotes").getAdapter().getItemCount());
    }

    @Test
    public void parentAnswersANoteWithAReasonAndSignsIt() {
        // Row 0 is a note with options that needs a signature.
        Activity details = openPendingNote(0);
        assertEquals(View.VISIBLE, view(details, "lblSign").getVisibility());
        clickRow(view(details, "rcNoteOptions"), 0);
        // The options list is laid out again after the selection so the chosen row is bound before
        // sending.
        Modules.layOut(view(details, "rcNoteOptions"));
        AppDriver.type(details, "txtNoteDetailsReason", "She loves dinosaurs");

        click(details, "btnSendNoteResponse");
        // With an option and a reason but no signature, sending is refused with the must-sign
        // toast and the screen stays open.
        assertEquals(string(R.string.must_sign_note), AppDriver.lastToast());

        click(details, "lblSign");
        Dialog sign = ShadowDialog.getLatestDialog();
        // The signature dialog's send button closes it and makes the signature image visible on
        // the details screen.
        sign.findViewById(R.id.btnSend).performClick();
        assertEquals(View.VISIBLE, view(details, "imgSign").getVisibility());
        click(details, "btnSendNoteResponse");

        idleUntil(details::isFinishing);
        assertEquals(string(R.string.note_answered), AppDriver.lastToast());
        JsonObject read = Modules.record("noteReads", "idNote", 500);
        assertEquals(1, read.get("idUserapp").getAsInt());
        // answers holds the typed reason and one boolean per option in list order: row 0 was
        // chosen out of two options, giving [true,false].
        assertEquals("{\"reason\":\"She loves dinosaurs\",\"options\":[true,false]}", read.get("answers").toString());
        // The sign field holds a stored file name ending in .jpg for the signature.
        assertTrue(read.get("sign").getAsString().endsWith(".jpg"));
    }

    @Test
    public void parentMustChooseAnOptionBeforeSending() {
        Activity details = openPendingNote(0);

        // With no option chosen the send is refused before any read record for note 500 is
        // written.
        click(details, "btnSendNoteResponse");

        assertEquals(string(R.string.least_one_option), AppDriver.lastToast());
        assertFalse(details.isFinishing());
        assertFalse(data("noteReads").contains("\"idNote\":500"));
    }

    @Test
    public void teacherDeletesANote() {
        Activity notes = AppDriver.openModule("teacher", 8);
        clickRow(rows(notes, "rcPendingNotes", 3), 2);
        Activity details = AppDriver.next(notes);
        // On a teacher's note the send button reads delete and the discard button is hidden.
        assertEquals(string(R.string.delete), text(details, "btnSendNoteResponse"));
        assertEquals(View.GONE, view(details, "btnDiscardNoteResponse").getVisibility());

        click(details, "btnSendNoteResponse");

        idleUntil(details::isFinishing);
        // Deleting keeps the note 502 record in the store and sets its hidden flag to true.
        assertTrue(Modules.record("notes", "idNote", 502).get("hidden").getAsBoolean());
    }

    @Test
    public void teacherCreatesANoteForAClass() {
        Activity notes = AppDriver.openModule("teacher", 8);
        // The add menu item opens the note creator for a result.
        shadowOf(notes).clickMenuItem(R.id.app_add_excuse);
        ShadowActivity.IntentForResult started = Modules.startedForResult(notes);
        Activity create = AppDriver.open(started.intent);
        assertTrue(create instanceof CreateNoteTeacherActivity);
        Spinner classes = view(create, "spnClassNote");
        // The class spinner fills only after loading; the wait requires 2 classes before the
        // second one is chosen, which is stored as idClass 2.
        idleUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        classes.setSelection(1);
        AppDriver.type(create, "txtTitleNote", "Swimming lessons");
        AppDriver.type(create, "txtContentNote", "Lessons start next week");

        click(create, "btnCreateNote");
        // Creating a note with no options is refused with the add-at-least-one-option toast.
        assertEquals(string(R.string.add_least_one_option), AppDriver.lastToast());

        // Each option is typed then added, so the stored options keep the order they were added
        // in.
        for (String option : new String[]{"Yes", "No"}) {
            AppDriver.type(create, "txtOptionNote", option);
            click(create, "btnAddOptionNote");
        }
        click(create, "btnCreateNote");

        idleUntil(create::isFinishing);
        // The stored note takes teacher id 3, type multiple and needsSign 0, with empty subtitle,
        // date and hour, since this flow fills none of those.
        assertTrue(data("notes").contains("\"idClass\":2,\"idTeacher\":3,\"title\":\"Swimming lessons\",\"subtitle\":\"\",\"content\":\"Lessons start next week\",\"date\":\"\",\"type\":\"multiple\",\"hour\":\"\",\"options\":[\"Yes\",\"No\"],\"needsSign\":0"));
        shadowOf(notes).receiveResult(started.intent, shadowOf(create).getResultCode(), null);
        // After the result the list reloads and the teacher's pending notes grow from 3 to 4.
        idleUntil(() -> AppDriver.<RecyclerView>view(notes, "rcPendingNotes").getAdapter().getItemCount() == 4);
    }

    @Test
    public void parentAnswersANoteOfSixOptions() {
        Activity teacherNotes = AppDriver.openModule("teacher", 8);
        shadowOf(teacherNotes).clickMenuItem(R.id.app_add_excuse);
        // No class is chosen in this test, so the spinner's initial selection is used for the new
        // note.
        Activity create = AppDriver.next(teacherNotes);
        Spinner classes = view(create, "spnClassNote");
        idleUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        AppDriver.type(create, "txtTitleNote", "Club days");
        AppDriver.type(create, "txtContentNote", "Which days will your child come?");
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) {
            AppDriver.type(create, "txtOptionNote", day);
            click(create, "btnAddOptionNote");
        }
        click(create, "btnCreateNote");
        idleUntil(create::isFinishing);

        // After AppDriver.freshInstall the parent fixture lists 3 pending notes with the new one
        // at row 2, so the created note stays on the stub server.
        AppDriver.freshInstall();
        Activity notes = AppDriver.openModule("parent", 4);
        clickRow(rows(notes, "rcPendingNotes", 3), 2);
        Activity details = AppDriver.open(Modules.parceled(Modules.started(notes)));
        assertEquals("Club days", text(details, "lblNoteDetailsTittle"));
        RecyclerView options = view(details, "rcNoteOptions");
        // The options list is laid out before each click and before sending, so both row 0 and row
        // 5 are bound when clickRow uses them.
        Modules.layOut(options);
        clickRow(options, 0);
        Modules.layOut(options);
        clickRow(options, 5);
        Modules.layOut(options);
        click(details, "btnSendNoteResponse");

        idleUntil(details::isFinishing);
        // Rows 0 and 5 were chosen out of six, so answers has true at indexes 0 and 5 and false at
        // the four others; no typed reason gives an empty reason.
        assertEquals("{\"reason\":\"\",\"options\":[true,false,false,false,false,true]}", Modules.record("noteReads", "idNote", 503).get("answers").toString());
    }

    @Test
    public void notificationsPanelShowsAndClearsTheNotesNotifications() {
        Activity notes = AppDriver.openModule("parent", 4);
        // The notification menu item opens a panel that lists 5 notifications for this fixture.
        shadowOf(notes).clickMenuItem(R.id.app_bar_notification);

        RecyclerView list = rows(notes, "recyNotifications", 5);
        assertEquals(5, list.getAdapter().getItemCount());
        click(notes, "imgClear");

        idleUntil(() -> view(notes, "lblEmptyNotif").getVisibility() == View.VISIBLE);
        // Clearing removes the stored entries containing SchoolNotesTracker but keeps notification
        // 3, and the panel shows its empty label.
        String left = data("notifications");
        assertFalse(left.contains("SchoolNotesTracker"));
        assertTrue(left.contains("\"idNotification\":3"));
    }

    @Test
    public void sideMenuEditsTheProfileAndShowsTheNewName() {
        Activity notes = AppDriver.openModule("parent", 4);
        AppDriver.clickNavigation(notes, "bottom_appbar");
        // The side menu shows the logged user's first name.
        assertEquals("Paula", text(notes, "lblName"));

        click(notes, "rlEditProfile");

        ShadowActivity.IntentForResult started = Modules.startedForResult(notes);
        assertEquals(EditProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        // The edit screen is never run: the logged user's name is changed in place and RESULT_OK
        // is delivered, after which the menu label must show the new name.
        ConstsKt.getUserLogged().setName("Paula Jane");
        shadowOf(notes).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Paula Jane", text(notes, "lblName"));
    }

    /**
     * Opens the parent notes list, taps the given pending row and opens the started details
     * activity; only positions 0 and 1 exist, as the list is awaited with 2 rows.
     */
    private static Activity openPendingNote(int position) {
        Activity notes = AppDriver.openModule("parent", 4);
        clickRow(rows(notes, "rcPendingNotes", 2), position);
        return AppDriver.open(Modules.parceled(Modules.started(notes)));
    }
}
