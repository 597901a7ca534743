/*
 * Robolectric tests cover the school-run requests list, reached by tapping the request icon on the
 * school-run home. One test accepts an incoming request. It then waits for the row's label to
 * change and checks that the server marked the request accepted and created one journey. Another
 * test cancels an outgoing request and checks that the list shrinks and the stored status changes.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.string;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void acceptingAnIncomingRequestMakesAJourney() {
        RecyclerView list = openRequests();
        // The rows are expected in this order: outgoing, incoming, then accepted.
        assertEquals(Arrays.asList(string(R.string.outgoing_request), string(R.string.incoming_request), string(R.string.accepted_request)),
                SchoolRun.rows(list, "lblTypeRequest"));
        assertEquals(Arrays.asList("Grace Hall", "Grace Hall", "Olivia Brown"), SchoolRun.rows(list, "lblParent"));

        // Row 1 is the incoming request, the one with an accept button.
        SchoolRun.<Button>inRow(list, 1, "btnAccept").performClick();

        // The row's label changes only after the server replies, so it is polled.
        idleUntil(() -> string(R.string.accepted_request).equals(SchoolRun.rows(list, "lblTypeRequest").get(1)));
        assertEquals(string(R.string.request_accepted), AppDriver.lastToast());
        assertEquals("accepted", SchoolRun.record("srRequests", "idRequest", 302).get("status").getAsString());
        // Accepting must create exactly one journey, with driver 1 and passenger 302.
        assertEquals(1, SchoolRun.records("srJourneys", j -> j.get("idDriver").getAsInt() == 1 && j.get("idPassenger").getAsInt() == 302).size());
    }

    @Test
    public void cancellingAnOutgoingRequestTakesItOffTheList() {
        RecyclerView list = openRequests();

        // Row 0 is the outgoing request, request 301.
        SchoolRun.<Button>inRow(list, 0, "btnCancel").performClick();

        // The list dropping from three rows to two shows that the cancelled request was removed.
        idleUntil(() -> SchoolRun.rows(list, "lblParent").size() == 2);
        assertEquals(string(R.string.request_cancelled), AppDriver.lastToast());
        assertEquals("cancelled", SchoolRun.record("srRequests", "idRequest", 301).get("status").getAsString());
    }

    private static RecyclerView openRequests() {
        Activity main = SchoolRun.schoolRun("parent");
        click(main, "imgRequest");
        Activity requests = AppDriver.next(main);
        RecyclerView list = view(requests, "recyRequests");
        // A non-null adapter marks that the requests reply has arrived.
        StubServerRule.idleUntil(() -> list.getAdapter() != null);
        return list;
    }
}
