package com.obvaria.sbt_integration.schoolrun;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Helpers for the school-run tests: the way in from Home, list rows, the server's data and sockets. */
final class SchoolRun {
    static final int SCHOOL_RUN = 13;
    static final int LATE_ROUTES = 12;

    private SchoolRun() {
    }

    /** Logs in, taps the module on Home and opens the screen that it starts. */
    static Activity openModule(String user, int moduleId, boolean settingsPromptSeen) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("alertSettingsViewed", settingsPromptSeen).commit();
        return AppDriver.openModule(user, moduleId);
    }

    /** The school-run home, once its info has loaded. */
    static Activity schoolRun(String user) {
        Activity main = openModule(user, SCHOOL_RUN, true);
        RecyclerView passengers = AppDriver.view(main, "recyPassengers");
        StubServerRule.idleUntil(() -> passengers.getAdapter() != null);
        return main;
    }

    /** Lays the list out on a tall screen and returns the text of the view id in each row shown. */
    static List<String> rows(RecyclerView list, String id) {
        layoutTall(list);
        List<String> texts = new ArrayList<>();
        int resId = list.getResources().getIdentifier(id, "id", list.getContext().getPackageName());
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(resId)).getText()));
        }
        return texts;
    }

    private static void layoutTall(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** Waits until the list's rows show these texts (a timeout tells what they show instead). */
    static void awaitRows(RecyclerView list, String id, List<String> expected) {
        try {
            StubServerRule.idleUntil(() -> rows(list, id).equals(expected));
        } catch (AssertionError timedOut) {
            org.junit.Assert.assertEquals(expected, rows(list, id));
            throw timedOut;
        }
    }

    /** The view id's view in the list's row at position, after a layout. */
    static <T extends View> T inRow(RecyclerView list, int position, String id) {
        layoutTall(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return row.findViewById(list.getResources().getIdentifier(id, "id", list.getContext().getPackageName()));
    }

    /** The communications screen (find parents and drivers), reached from the school-run home. */
    static Activity communications(String user) {
        Activity main = schoolRun(user);
        AppDriver.click(main, "clCommunications");
        return AppDriver.next(main);
    }

    /** Taps an item of the list dialog on show (an AppCompat AlertDialog with items). */
    static void chooseItem(int which) {
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        StubServerRule.idleUntil(() -> true);
    }

    /** Lays out a window's views (a dialog's, an activity's) on a phone-sized screen, then idles. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StubServerRule.idleUntil(() -> true);
    }

    /** A field of the screen (e.g. one that a reply fills in), or null while unset. */
    static Object field(Object screen, String name) {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records of a server collection that pass the test. */
    static List<JsonObject> records(String collection, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : new JsonParser().parse(StubServerRule.data(collection)).getAsJsonArray()) {
            if (test.test(element.getAsJsonObject())) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    static JsonObject record(String collection, String field, int value) {
        List<JsonObject> found = records(collection, r -> r.get(field).getAsInt() == value);
        return found.isEmpty() ? null : found.get(0);
    }

    static JsonArray array(String... items) {
        JsonArray array = new JsonArray();
        for (String item : items) {
            array.add(item);
        }
        return array;
    }

    /** Another member's chat client (as another phone would be), joined to the room. */
    static Socket chatClient(String room) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket socket = IO.socket(System.getProperty("URL_SOCKET_CHAT"), options);
        socket.connect();
        socket.emit("join", new JSONObject().put("room", room));
        return socket;
    }

    /** A position that the driver's phone reports (see stubserver.SchoolRunApi.driverPosition). */
    static void driverPosition(int idDriver, double latitude, double longitude, int battery) {
        try {
            ClassLoader.getSystemClassLoader().loadClass("stubserver.SchoolRunApi")
                    .getMethod("driverPosition", int.class, double.class, double.class, int.class)
                    .invoke(null, idDriver, latitude, longitude, battery);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
