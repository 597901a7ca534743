/*
 * Exercises the health module, opened as module 10 for the "parent" role and as module 11 for
 * "teacher", against the stub server. Tests switch between children by clicking rows of recyChild
 * or through the teacher's spinners, then edit the card's fields and the note dialogs. Each change
 * is awaited with idleUntil until it shows on screen or in the stored records, which are read back
 * through Modules.record. Names are read with header, which skips list rows, so a row holding a
 * view with the same id cannot answer in place of the card.
 */
package com.obvaria.sbt_integration.notes;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.clickRow;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.data;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static com.obvaria.sbt_integration.notes.Modules.header;
import static com.obvaria.sbt_integration.notes.Modules.record;
import static com.obvaria.sbt_integration.notes.Modules.rowText;
import static com.obvaria.sbt_integration.notes.Modules.rows;
import static com.obvaria.sbt_integration.notes.Modules.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.health.HealthActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentSeesTheHealthCardOfEachChild() {
        Activity health = AppDriver.openModule("parent", 10);
        // The first child's card is checked only after its single note has loaded.
        RecyclerView notes = rows(health, "recyNotes", 1);

        assertEquals("Lucy Smith ", header(health, "lblName"));
        assertEquals("12/04/2015", text(health, "lblBirthDay"));
        assertEquals("+44 7700 900001", text(health, "txtEmergency"));
        assertEquals(string(R.string.give_consent), text(health, "btnGiveConsent"));
        assertEquals("Peanut allergy", rowText(notes, 0, "lblTitle"));

        // Selecting the second child row replaces every field of the card, including the consent
        // button and the notes.
        clickRow(rows(health, "recyChild", 2), 1);

        assertEquals("Max Smith ", header(health, "lblName"));
        assertEquals("30/09/2017", text(health, "lblBirthDay"));
        assertEquals(string(R.string.remove_consent), text(health, "btnGiveConsent"));
        assertEquals("Asthma", rowText(view(health, "recyNotes"), 0, "lblTitle"));
    }

    @Test
    public void parentChangesTheEmergencyNumberAndGivesConsent() {
        Activity health = AppDriver.openModule("parent", 10);
        rows(health, "recyNotes", 1);
        EditText emergency = view(health, "txtEmergency");
        // The number is set while the field has focus, and the stored record is awaited only after
        // focus leaves it.
        emergency.requestFocus();
        emergency.setText("+44 7700 900999");
        emergency.clearFocus();
        idleUntil(() -> "+44 7700 900999".equals(record("students", "idStudent", 1).get("emergencyNumber").getAsString()));
        // The card shows 12/04/2015, while the stored birth date stays 2015-04-12 after the number
        // is saved.
        assertEquals("2015-04-12", record("students", "idStudent", 1).get("dateOfBirth").getAsString());

        click(health, "btnGiveConsent");
        Dialog sign = ShadowDialog.getLatestDialog();
        // Sending the signature dialog gives consent: the dialog closes, the button turns to
        // remove_consent and healthConsent becomes true.
        sign.findViewById(R.id.btnSend).performClick();

        idleUntil(() -> string(R.string.remove_consent).equals(text(health, "btnGiveConsent")));
        assertFalse(sign.isShowing());
        assertTrue(record("students", "idStudent", 1).get("healthConsent").getAsBoolean());
    }

    @Test
    public void aChildWithoutABirthDateShowsNoneAndGetsOneFromThePicker() {
        HealthActivity health = (HealthActivity) AppDriver.openModule("parent", 10);
        rows(health, "recyNotes", 1);
        // The second child's birth date is blanked in the activity's own list before that child is
        // selected, so the card is drawn from an empty date.
        health.getChildHealth().get(1).setDateOfBirth("");
        clickRow(rows(health, "recyChild", 2), 1);
        assertEquals("", text(health, "lblBirthDay"));

        EditText emergency = view(health, "txtEmergency");
        emergency.requestFocus();
        emergency.setText("+44 7700 900222");
        emergency.clearFocus();
        idleUntil(() -> "+44 7700 900222".equals(record("students", "idStudent", 2).get("emergencyNumber").getAsString()));
        // Saving the number leaves the blank date as an empty string in the stored record.
        assertEquals("", record("students", "idStudent", 2).get("dateOfBirth").getAsString());

        click(health, "lblBirthDay");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 8 is September and the stored date becomes
        // 2017-09-30.
        picker.updateDate(2017, 8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "2017-09-30".equals(record("students", "idStudent", 2).get("dateOfBirth").getAsString()));
    }

    @Test
    public void parentAddsEditsAndDeletesAHealthNote() {
        Activity health = AppDriver.openModule("parent", 10);
        rows(health, "recyNotes", 1);

        shadowOf(health).clickMenuItem(R.id.app_add_excuse);
        Dialog create = ShadowDialog.getLatestDialog();
        // Saving the empty dialog is refused with the all_fields toast and leaves the same dialog
        // to be filled.
        create.findViewById(R.id.btnSave).performClick();
        assertEquals(string(R.string.all_fields), AppDriver.lastToast());
        // Type position 1 and severity position 2 are stored as idHealthNoteType 2 and
        // idHealthNoteSeverity 3, one more than each position; the stub server gives the note id
        // 502.
        fill(create, "Broken arm", "No sports until March", "+44 7700 900111", 1, 2);
        create.findViewById(R.id.btnSave).performClick();
        RecyclerView notes = rows(health, "recyNotes", 2);
        assertTrue(data("healthNotes").contains("{\"idHealthNote\":502,\"idStudent\":1,\"idHealthNoteSeverity\":3,\"idHealthNoteType\":2,\"title\":\"Broken arm\",\"content\":\"No sports until March\",\"phone\":\"+44 7700 900111\"}"));
        assertEquals("Broken arm", rowText(notes, 1, "lblTitle"));

        clickRow(notes, 1);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Broken arm", String.valueOf(((EditText) edit.findViewById(R.id.txtTitleCreateNote)).getText()));
        // Severity position 1 becomes idHealthNoteSeverity 2 when the edit is saved under the same
        // id.
        fill(edit, "Broken left arm", "No sports until April", "+44 7700 900111", 1, 1);
        edit.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> data("healthNotes").contains("{\"idHealthNote\":502,\"idStudent\":1,\"idHealthNoteSeverity\":2,\"idHealthNoteType\":2,\"title\":\"Broken left arm\",\"content\":\"No sports until April\""));

        clickRow(rows(health, "recyNotes", 2), 1);
        // Reopening the row shows the note dialog again; its delete button removes note 502 and
        // its row.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        idleUntil(() -> AppDriver.<RecyclerView>view(health, "recyNotes").getAdapter().getItemCount() == 1);
        assertFalse(data("healthNotes").contains("\"idHealthNote\":502"));
    }

    @Test
    public void teacherPicksAClassAndAChildToSeeTheirNotes() {
        Activity health = AppDriver.openModule("teacher", 11);
        Spinner classes = view(health, "spnClassChoose");
        Spinner children = view(health, "spnChildChoose");
        // Both the child spinner's adapter and Lucy's card must be in place before the counts are
        // read.
        idleUntil(() -> children.getAdapter() != null && "Lucy Smith ".equals(header(health, "lblName")));
        assertEquals(2, classes.getAdapter().getCount());
        assertEquals(2, children.getAdapter().getCount());
        // Lucy's parent has not given consent, so the school sees none of her notes.
        assertEquals(0, AppDriver.<RecyclerView>view(health, "recyNotes").getAdapter().getItemCount());

        // The second class holds Max, whose parent has given consent, so his note is listed.
        classes.setSelection(1);

        idleUntil(() -> "Max Smith ".equals(header(health, "lblName")));
        assertEquals("Asthma", rowText(rows(health, "recyNotes", 1), 0, "lblTitle"));
        // The teacher's birth date field is disabled.
        assertFalse(view(health, "lblBirthDay").isEnabled());
    }

    @Test
    public void notificationsPanelShowsAndClearsTheHealthNotifications() {
        Activity health = AppDriver.openModule("parent", 10);

        shadowOf(health).clickMenuItem(R.id.app_bar_notification);

        // Five notifications are expected in the stub data, and the list must also be attached,
        // not just filled.
        RecyclerView list = rows(health, "recyNotifications", 5);
        assertTrue(list.isAttachedToWindow());
        click(health, "imgClear");

        idleUntil(() -> view(health, "lblEmptyNotif").getVisibility() == View.VISIBLE);
        String left = data("notifications");
        // Clearing from the health screen removes only the health tracker notifications, not the
        // school notes ones.
        assertFalse(left.contains("HealthTracker"));
        assertTrue(left.contains("SchoolNotesTracker"));
    }

    /**
     * Fills a note dialog; type and severity are spinner positions, not stored ids.
     */
    private static void fill(Dialog dialog, String title, String body, String phone, int type, int severity) {
        ((EditText) dialog.findViewById(R.id.txtTitleCreateNote)).setText(title);
        ((EditText) dialog.findViewById(R.id.txtNoteBodyCreateNote)).setText(body);
        ((EditText) dialog.findViewById(R.id.txtPhone)).setText(phone);
        ((Spinner) dialog.findViewById(R.id.spnType)).setSelection(type);
        ((Spinner) dialog.findViewById(R.id.spnSeverity)).setSelection(severity);
        // The condition already holds, so the call waits on no state and does only whatever pass
        // idleUntil makes before returning.
        StubServerRule.idleUntil(() -> true);
    }
}
