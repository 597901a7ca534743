/*
 * Opens each transport request reachable from the bus map's settings card, fills its form, and
 * checks both the toasts and dialogs shown and the JSON the stub server stores. Most tests get
 * their screen from MapFlow.settingsLink on a map opened with the "parent" role, then use
 * idleUntil to wait for server replies before asserting on StubServerRule.data. Two tests set
 * BuildConfig fields before the screen that reads them is opened. The drop-off test keeps the old
 * list adapter so it can tell when the server's refreshed list has arrived.
 */
package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.sbt.AbsencesListAndRemoveActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The transport requests that the settings card of the bus map opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLinksTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentReportsNoSchoolBusForAChild() {
        Activity absence = MapFlow.settingsLink(MapFlow.openMap("parent"), R.id.lblNoAttendancce);
        // Spinner position 1 picks the child stored as idStudent 2, as the later assertion
        // expects.
        MapFlow.select(absence, "spnSelectChildChangeRouteSbt", 1);

        click(absence, "btnSendExcuseBus");
        // The first send is refused at once with a toast, since no time frame box is checked yet.
        assertEquals(absence.getString(R.string.select_time_frame), AppDriver.lastToast());
        AppDriver.<CheckBox>view(absence, "chkFmSbtAttendance").setChecked(true);
        type(absence, "txtReasonSbtAttendance", "Dentist");
        click(absence, "btnSendExcuseBus");

        StubServerRule.idleUntil(absence::isFinishing);
        assertTrue(StubServerRule.data("absences").contains("\"idStudent\":2,\"dateStart\""));
        // With only the chkFmSbtAttendance box checked, the stored absence has inbound 0 and
        // outbound 1, followed by the typed reason.
        assertTrue(StubServerRule.data("absences").contains("\"inbound\":0,\"outbound\":1,\"message\":\"Dentist\""));
    }

    @Test
    public void parentDeletesAnAbsenceThatHasNotBegunButNotOneThatHas() {
        // Set before the map opens, so the settings link leads to a choice whose second item opens
        // the list of absences.
        BuildConfig.cutAbsences = true;
        MapActivity map = MapFlow.openMap("parent");
        MapFlow.openSettings(map).findViewById(R.id.lblNoAttendancce).performClick();
        MapFlow.chooseItem(1);
        Activity absences = AppDriver.next(map);
        assertTrue(absences instanceof AbsencesListAndRemoveActivity);
        StubServerRule.idleUntil(() -> MapFlow.rows(absences, "recAbsences") == 2);

        // Row 0 is an absence the server will not cancel: the confirmed delete is answered with
        // the imposible_cancel_route toast, so row 1 is still at the same position.
        MapFlow.clickInRow(view(absences, "recAbsences"), 0, R.id.imgDelete);
        MapFlow.chooseItem(0);
        StubServerRule.idleUntil(() -> absences.getString(R.string.imposible_cancel_route).equals(AppDriver.lastToast()));
        MapFlow.clickInRow(view(absences, "recAbsences"), 1, R.id.imgDelete);
        MapFlow.chooseItem(0);

        StubServerRule.idleUntil(() -> MapFlow.rows(absences, "recAbsences") == 1);
        // Only the record dated 2030-01-07 is gone; the one dated 2026-10-05 remains.
        assertFalse(StubServerRule.data("absences").contains("2030-01-07"));
        assertTrue(StubServerRule.data("absences").contains("2026-10-05"));
    }

    @Test
    public void parentRequestsARouteChangeAndAFullBusIsRefused() {
        Activity change = MapFlow.settingsLink(MapFlow.openMap("parent"), R.id.lblChangeRoute);
        MapFlow.select(change, "spnSelectChildChangeRouteSbt", 0);
        click(change, "rlInboundSbt");
        MapFlow.select(change, "spnOldRouteChangeRouteSbt", 0);
        MapFlow.select(change, "spnNewRouteChangeRouteSbt", 1);
        MapFlow.select(change, "spnStopUpChangeRouteSbt", 1);
        MapFlow.select(change, "spnStopDownChangeRouteSbt", 2);
        CheckBox monday = view(change, "chkMondayChangeRouteSbt");
        // A click toggles the box, so it is pressed only when unchecked; clicking an already
        // checked Monday would clear it.
        if (!monday.isChecked()) {
            monday.performClick();
        }
        type(change, "txtReasonChangeRouteSbt", "Moving house");

        click(change, "btnRequestChangeRouteSbt");
        // The reply arrives as a dialog whose lblText holds the message, so the wait is for that
        // view rather than for a toast.
        StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lblText) != null);
        // New route position 1 is full in the stub data, so the request is refused.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblText)).getText().toString().startsWith("Bus capacity is full"));

        // The refusal dialog is dismissed, and the stops are chosen again for new route position 0
        // before the request is resent.
        ShadowDialog.getLatestDialog().dismiss();
        MapFlow.select(change, "spnNewRouteChangeRouteSbt", 0);
        MapFlow.select(change, "spnStopUpChangeRouteSbt", 1);
        MapFlow.select(change, "spnStopDownChangeRouteSbt", 2);
        click(change, "btnRequestChangeRouteSbt");
        StubServerRule.idleUntil(() -> change.getString(R.string.inbound_sent).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblText)).getText().toString()));
        // Positions 0, 1 and 2 of the route and stop spinners end up stored as route 1, stop up 2
        // and stop down 3 for student 1.
        assertTrue(StubServerRule.data("assignments").contains("\"idStudent\":1,\"idRoute\":1,\"idStopUp\":2,\"idStopDown\":3"));
        assertTrue(StubServerRule.data("assignments").contains("\"reason\":\"Moving house\""));
    }

    @Test
    public void parentSeesTheRouteAssignmentsAndDeletesOne() {
        Activity assignments = MapFlow.settingsLink(MapFlow.openMap("parent"), R.id.lblAssignments);
        StubServerRule.idleUntil(() -> MapFlow.rows(assignments, "recyAssignments") == 3);
        RecyclerView list = view(assignments, "recyAssignments");
        assertEquals("Max Smith", ((TextView) AppDriver.row(list, 2).findViewById(R.id.lblName)).getText().toString());

        // Deleting asks for confirmation; only the AlertDialog's positive button sends the delete.
        MapFlow.clickInRow(list, 2, R.id.imgDelete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StubServerRule.idleUntil(() -> MapFlow.rows(assignments, "recyAssignments") == 2);
        // Row 2, Max Smith, is the assignment whose stored record has idException 102.
        assertFalse(StubServerRule.data("assignments").contains("\"idException\":102"));
    }

    @Test
    public void parentAtSchool11ChangesTheTravelPassForNextTerm() {
        MapActivity map = MapFlow.openMap("parent");
        // Set after the map opens but before the assignments screen does, so that screen is built
        // for school 11 and its rows show the pass icon.
        BuildConfig.idSchool = 11;
        Activity assignments = MapFlow.settingsLink(map, R.id.lblAssignments);
        StubServerRule.idleUntil(() -> MapFlow.rows(assignments, "recyAssignments") == 3);

        MapFlow.clickInRow(view(assignments, "recyAssignments"), 0, R.id.imgPass);
        Dialog pass = ShadowDialog.getLatestDialog();
        pass.findViewById(R.id.btnNextTerm).performClick();
        // Pressing next term while the current option is still selected is refused with a toast;
        // rb2 must be chosen first.
        assertEquals(assignments.getString(R.string.select_different_option), AppDriver.lastToast());
        pass.findViewById(R.id.rb2).performClick();
        pass.findViewById(R.id.btnNextTerm).performClick();

        // Both the stored nextTravelType and the confirmation toast are awaited.
        StubServerRule.idleUntil(() -> StubServerRule.data("students").contains("\"nextTravelType\":\"AM Only Season Ticket\""));
        StubServerRule.idleUntil(() -> assignments.getString(R.string.travel_pass_changed).equals(AppDriver.lastToast()));
    }

    @Test
    public void parentTellsTheSchoolAChildArrivesLateOncePerDay() {
        MapActivity map = MapFlow.openMap("parent");
        Activity arriving = MapFlow.settingsLink(map, R.id.lblArrival);
        MapFlow.select(arriving, "spnRoutes", 0);
        click(arriving, "btnSend");
        StubServerRule.idleUntil(arriving::isFinishing);
        assertTrue(StubServerRule.data("arrivingLate").contains("\"idStudent\":1,\"idRoute\":1"));

        // The settings card is a dialog still showing over the map, so the second request is
        // opened from it rather than through settingsLink.
        ShadowDialog.getLatestDialog().findViewById(R.id.lblArrival).performClick();
        Activity again = AppDriver.next(map);
        MapFlow.select(again, "spnRoutes", 0);
        click(again, "btnSend");
        // The same child and route sent a second time is refused with the
        // you_have_already_arriving toast.
        StubServerRule.idleUntil(() -> again.getString(R.string.you_have_already_arriving).equals(AppDriver.lastToast()));
    }

    @Test
    public void parentSwitchesADropOffRouteOnAndOff() {
        Activity drop = MapFlow.settingsLink(MapFlow.openMap("parent"), R.id.lblArrival);
        MapFlow.settle(drop);
        // The rl2 tab lists the drop-off routes, two in the stub data.
        click(drop, "rl2");
        StubServerRule.idleUntil(() -> MapFlow.rows(drop, "recyRoutes") == 2);

        RecyclerView list = view(drop, "recyRoutes");
        // Kept so that the wait below can tell the refreshed list from this one.
        RecyclerView.Adapter<?> unassigned = list.getAdapter();
        MapFlow.clickInRow(list, 0, R.id.switchAssign);
        // Switching on asks for confirmation in a dialog; its send button stores the drop-off for
        // route 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        StubServerRule.idleUntil(() -> StubServerRule.data("dropoffs").contains("\"idStudent\":1,\"idRoute\":3"));
        // The click itself turned the switch on: wait for the list that the server sends again.
        StubServerRule.idleUntil(() -> list.getAdapter() != unassigned && ((Switch) AppDriver.row(list, 0).findViewById(R.id.switchAssign)).isChecked());

        MapFlow.clickInRow(list, 0, R.id.switchAssign);
        // Switching the same row off again deletes the drop-off, leaving the collection an empty
        // JSON array.
        StubServerRule.idleUntil(() -> StubServerRule.data("dropoffs").equals("[]"));
    }
}
