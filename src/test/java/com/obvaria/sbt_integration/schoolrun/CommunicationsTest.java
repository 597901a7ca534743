/*
 * Robolectric tests drive the school-run communications screen against the stub server that
 * StubServerRule supplies. Each test opens the screen through SchoolRun.communications and waits
 * with idleUntil for list rows to appear. It then taps views by their resource-id names. It checks
 * what the UI shows, and also which records the server holds, read back with SchoolRun.records.
 * Dialogs come from ShadowDialog.getLatestDialog and are laid out with SchoolRun.layout before
 * their spinners or checkboxes are touched. That step measures their views and idles the looper.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.chat.model.Room;
import com.obvaria.sbt_integration.ui.schoolrun.ChatSchoolRunActivity;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommunicationsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void everyPageOfSchoolRunUsersLoadsAndTheSearchNarrowsThem() {
        Activity comm = openCommunications();
        RecyclerView list = view(comm, "recyParents");

        // Waiting for all ten rows and a hidden progress bar first keeps a late page reply from
        // mixing into the search results checked below.
        allPagesLoaded(comm, list);
        // Only the first three rows' order is asserted; the total of ten is already proved by
        // allPagesLoaded.
        assertEquals(Arrays.asList("Noah Gray", "Dan Smith", "Olivia Brown"), SchoolRun.rows(list, "lblName").subList(0, 3));
        // "gra" matches both "Noah Gray" and "Grace Hall", so the search is expected to ignore
        // case.
        type(comm, "txtSearch", "gra");
        click(comm, "imgSearch");
        // The search reply arrives asynchronously, so the rows are polled; on timeout awaitRows
        // reports the rows actually shown.
        SchoolRun.awaitRows(list, "lblName", Arrays.asList("Noah Gray", "Grace Hall"));
    }

    @Test
    public void distanceFilterKeepsTheNearOnes() {
        Activity comm = openCommunications();
        RecyclerView list = view(comm, "recyParents");
        allPagesLoaded(comm, list);

        click(comm, "imgAddFilter");
        // The filter tap opens a dialog, and the latest dialog is taken to be that one.
        Dialog filters = ShadowDialog.getLatestDialog();
        ((SeekBar) filters.findViewById(R.id.seekDistance)).setProgress(1);
        filters.findViewById(R.id.btnApply).performClick();

        SchoolRun.awaitRows(list, "lblName", Arrays.asList("Noah Gray", "Dan Smith", "Olivia Brown"));
        // The filter label is formatted from the same value 1 that the seek bar was set to.
        assertEquals(string(R.string.distance_filter, 1), AppDriver.<TextView>view(comm, "lblFilters").getText().toString());
    }

    @Test
    public void travelRequestIsSentForTheChosenChildDaysAndStop() {
        Dialog request = openRequestDialogFor("Olivia Brown");
        ((Spinner) request.findViewById(R.id.spnClass)).setSelection(1);
        ((Spinner) request.findViewById(R.id.spnStop)).setSelection(1);
        // Laying out and idling after the spinner selections lets them take effect before the day
        // boxes are ticked.
        SchoolRun.layout(request.getWindow().getDecorView());
        ((CheckBox) request.findViewById(R.id.chkMondayChangeRouteSbt)).setChecked(true);
        ((CheckBox) request.findViewById(R.id.chkFridayChangeRouteSbt)).setChecked(true);

        request.findViewById(R.id.btnApply).performClick();

        // The dialog closing is the sign that the request was sent and answered.
        idleUntil(() -> !request.isShowing());
        assertEquals(string(R.string.resquest_success), AppDriver.lastToast());
        // The stored request is found by its driver id of 300, and the sender is then checked as
        // user 1.
        JsonObject sent = SchoolRun.records("srRequests", r -> r.get("idUserDriver").getAsInt() == 300).get(0);
        assertEquals(1, sent.get("idUserFrom").getAsInt());
        assertEquals("Max", sent.get("passengerName").getAsString());
        // SchoolRun.array builds the expected JsonArray, so equals compares element by element and
        // checks the order monday, friday.
        assertEquals(SchoolRun.array("monday", "friday"), sent.get("weekdays"));
        assertEquals("inbound", sent.get("typeTravel").getAsString());
        assertEquals(2, sent.get("idStop").getAsInt());
        // The request carries the literal zero date as its end date.
        assertEquals("0000-00-00", sent.get("dateEnd").getAsString());
    }

    @Test
    public void studentAsksForASeatForThemselves() {
        Activity comm = SchoolRun.communications("student2");
        RecyclerView list = view(comm, "recyParents");
        // The row is looked up by name because the list loads asynchronously and its order is not
        // assumed.
        idleUntil(() -> SchoolRun.rows(list, "lblName").contains("Dan Smith"));
        SchoolRun.inRow(list, SchoolRun.rows(list, "lblName").indexOf("Dan Smith"), "imgRequest").performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        SchoolRun.layout(request.getWindow().getDecorView());
        // A student requests for themselves, so the class (child) chooser is hidden; the stored
        // idPassenger equals the sender's id.
        assertEquals(android.view.View.GONE, request.findViewById(R.id.spnClass).getVisibility());
        ((Spinner) request.findViewById(R.id.spnTypeTravel)).setSelection(1);
        SchoolRun.layout(request.getWindow().getDecorView());
        ((CheckBox) request.findViewById(R.id.chkTuesdayChangeRouteSbt)).setChecked(true);

        request.findViewById(R.id.btnApply).performClick();

        idleUntil(() -> !request.isShowing());
        // The student's request is found by sender id 301, which also becomes its passenger id.
        JsonObject sent = SchoolRun.records("srRequests", r -> r.get("idUserFrom").getAsInt() == 301).get(0);
        assertEquals(301, sent.get("idPassenger").getAsInt());
        assertEquals("Ella", sent.get("passengerName").getAsString());
        assertEquals(6, sent.get("idUserDriver").getAsInt());
        assertEquals("outbound", sent.get("typeTravel").getAsString());
    }

    @Test
    public void travelRequestWithoutADayIsNotSent() {
        Dialog request = openRequestDialogFor("Olivia Brown");

        // No weekday box is ticked before Apply is tapped.
        request.findViewById(R.id.btnApply).performClick();

        assertEquals(string(R.string.select_day_least), AppDriver.lastToast());
        // The dialog stays open and nothing is stored for driver 300, so the check on the day runs
        // before any server call.
        assertTrue(request.isShowing());
        assertTrue(SchoolRun.records("srRequests", r -> r.get("idUserDriver").getAsInt() == 300).isEmpty());
    }

    @Test
    public void chatIconOpensAPrivateChatWithThatUser() {
        Activity comm = openCommunications();
        RecyclerView list = view(comm, "recyParents");
        idleUntil(() -> SchoolRun.rows(list, "lblName").contains("Grace Hall"));

        // The index among the laid-out rows is used as the adapter position of the Grace Hall row.
        SchoolRun.inRow(list, SchoolRun.rows(list, "lblName").indexOf("Grace Hall"), "imgChat").performClick();

        Activity chat = AppDriver.next(comm);
        assertTrue(chat instanceof ChatSchoolRunActivity);
        assertEquals("Grace Hall", AppDriver.<TextView>view(chat, "lblTitleRoom").getText().toString());
        // The room id is held as a string, so it is parsed before being compared with the integer
        // ids in srRoomUsers.
        int idRoom = Integer.parseInt(((ChatSchoolRunActivity) chat).getRoom().getIdRoom());
        // Exactly two memberships must exist for the room: one for user 1 and one for user 302.
        assertEquals(2, SchoolRun.records("srRoomUsers", m -> m.get("idRoom").getAsInt() == idRoom
                && (m.get("idUserapp").getAsInt() == 1 || m.get("idUserapp").getAsInt() == 302)).size());
    }

    @Test
    public void postcodeChatOpensTheGroupOfTheUsersPostcode() {
        Activity comm = openCommunications();
        // The postcode chat button is only tapped once the screen's simpleDataRun field, read by
        // reflection, has been filled by its reply.
        idleUntil(() -> SchoolRun.field(comm, "simpleDataRun") != null);

        click(comm, "fbPostalChat");

        ChatSchoolRunActivity chat = (ChatSchoolRunActivity) AppDriver.next(comm);
        Room room = chat.getRoom();
        // isGroup returns an int, and 1 marks the postcode room as a group.
        assertEquals(1, room.isGroup());
        assertEquals("N1 9GU", AppDriver.<TextView>view(chat, "lblTitleRoom").getText().toString());
        assertEquals("N9", AppDriver.<TextView>view(chat, "lblInit").getText().toString());
        RecyclerView messages = view(chat, "rcMessages");
        // The messages load after the chat opens, so the sender row is polled before the text is
        // checked.
        idleUntil(() -> SchoolRun.rows(messages, "lblNamePersonText").contains("Olivia"));
        assertTrue(SchoolRun.rows(messages, "lblOtherText").contains("Anyone near Oak Street on Tuesdays?"));
    }

    /** All ten users listed and no page on its way (a reply that lands after a new search would mix in). */
    private static void allPagesLoaded(Activity comm, RecyclerView list) {
        // Both conditions must hold together: ten rows listed and the progress bar gone.
        idleUntil(() -> SchoolRun.rows(list, "lblName").size() == 10 && view(comm, "progressBar").getVisibility() == android.view.View.GONE);
    }

    private static Activity openCommunications() {
        return SchoolRun.communications("parent");
    }

    /**
     * Opens the screen, taps the request icon in the named user's row and lays out the resulting
     * dialog, so callers can set its spinners straight away.
     */
    private static Dialog openRequestDialogFor(String name) {
        Activity comm = openCommunications();
        RecyclerView list = view(comm, "recyParents");
        idleUntil(() -> SchoolRun.rows(list, "lblName").contains(name));
        SchoolRun.inRow(list, SchoolRun.rows(list, "lblName").indexOf(name), "imgRequest").performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        SchoolRun.layout(request.getWindow().getDecorView());
        return request;
    }
}
