/*
 * Robolectric tests cover the late-routes module, opened through SchoolRun.openModule with
 * LATE_ROUTES and the settings prompt marked as seen. A parent assigns a child to a route through
 * a dialog and removes another child from a route through a confirmation dialog. Each result is
 * checked in the server's lateAssignments records and in the row's cancel button. A student sees
 * the same routes without the child chooser.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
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
public class LateRouteTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void parentAssignsAChildToALateRoute() {
        Activity late = openLateRoutes("parent");
        RecyclerView routes = view(late, "recyRoutes");
        // A parent gets the child chooser; for a student the same view is gone.
        assertEquals(View.VISIBLE, view(late, "clChild").getVisibility());
        assertEquals(Arrays.asList("Late bus north", "Late bus south"), SchoolRun.rows(routes, "lblRoute"));

        // Tapping the first route opens the assignment dialog.
        SchoolRun.inRow(routes, 0, "clRoute").performClick();
        Dialog assign = ShadowDialog.getLatestDialog();
        SchoolRun.layout(assign.getWindow().getDecorView());
        ((Spinner) assign.findViewById(R.id.spnDropOffChoose)).setSelection(2);
        // A second layout lets the drop-off selection take effect before the day is ticked.
        SchoolRun.layout(assign.getWindow().getDecorView());
        // performClick toggles the Monday box as a user tap would.
        assign.findViewById(R.id.chkMondayChangeRouteSbt).performClick();
        assign.findViewById(R.id.btnAssign).performClick();

        idleUntil(() -> !assign.isShowing());
        assertEquals(string(R.string.late_route_assigned), AppDriver.lastToast());
        // The assignment is found by student id 1 and must name route 300.
        JsonObject assigned = SchoolRun.record("lateAssignments", "idStudent", 1);
        assertEquals(300, assigned.get("idRoute").getAsInt());
        assertEquals(3, assigned.get("idStopUp").getAsInt());
        assertEquals(1, assigned.get("idStopDown").getAsInt());
        assertEquals("monday", assigned.get("weekDays").getAsString());
        // Once assigned, the route's row shows a cancel button; it is polled because the list
        // refreshes after the reply.
        idleUntil(() -> SchoolRun.inRow(routes, 0, "btnCancel").getVisibility() == View.VISIBLE);
    }

    @Test
    public void parentTakesAChildOffItsLateRoute() {
        Activity late = openLateRoutes("parent");
        ((Spinner) view(late, "spnChildChoose")).setSelection(1);
        SchoolRun.layout(late.getWindow().getDecorView());
        RecyclerView routes = view(late, "recyRoutes");
        idleUntil(() -> SchoolRun.inRow(routes, 1, "btnCancel").getVisibility() == View.VISIBLE);

        SchoolRun.inRow(routes, 1, "btnCancel").performClick();
        // The confirmation dialog must be accepted before the removal is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();

        idleUntil(() -> SchoolRun.inRow(routes, 1, "btnCancel").getVisibility() == View.GONE);
        assertEquals(string(R.string.late_route_unassigned), AppDriver.lastToast());
        // A null record means no assignment is left for student 2.
        assertEquals(null, SchoolRun.record("lateAssignments", "idStudent", 2));
    }

    @Test
    public void studentSeesTheLateRoutesWithoutAChildChooser() {
        Activity late = openLateRoutes("student2");

        assertEquals(View.GONE, view(late, "clChild").getVisibility());
        assertEquals(Arrays.asList("Late bus north", "Late bus south"), SchoolRun.rows(view(late, "recyRoutes"), "lblRoute"));
    }

    private static Activity openLateRoutes(String user) {
        // Passing true marks the settings prompt as already seen, so no prompt dialog covers the
        // screen.
        Activity late = SchoolRun.openModule(user, SchoolRun.LATE_ROUTES, true);
        // The layout measures the screen before the routes list is waited on.
        SchoolRun.layout(late.getWindow().getDecorView());
        RecyclerView routes = view(late, "recyRoutes");
        idleUntil(() -> routes.getAdapter() != null);
        return late;
    }
}
