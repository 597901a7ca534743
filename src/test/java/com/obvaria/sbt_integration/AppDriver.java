package com.obvaria.sbt_integration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Manager;
import com.github.nkzawa.socketio.client.Socket;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.model.Module;
import com.obvaria.sbt_integration.utils.ConstsKt;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens as a user would, from the launcher activity on. */
public final class AppDriver {
    public static final String PASSWORD = "pass1234";

    private AppDriver() {
    }

    /**
     * A clean start: no stored preferences but the tutorial seen (core's TutorialTest shows it),
     * nobody logged in, and, as in a new process, no socket.io connection left from earlier tests.
     */
    @SuppressWarnings("unchecked")
    public static void freshInstall() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).edit().clear().putBoolean("tutorialComplete", true).commit();
        ConstsKt.setUserLogged(null);
        ConstsKt.setSocketPosition(null);
        try {
            Field managersField = IO.class.getDeclaredField("managers");
            Field socketsField = Manager.class.getDeclaredField("nsps");
            managersField.setAccessible(true);
            socketsField.setAccessible(true);
            Map<String, Manager> managers = (Map<String, Manager>) managersField.get(null);
            for (Manager manager : managers.values()) {
                for (Socket socket : ((Map<String, Socket>) socketsField.get(manager)).values()) {
                    socket.off();
                    socket.disconnect();
                }
            }
            managers.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the manifest's launcher activity. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** Starts the activity that the intent names, as the system would. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in from the login screen and opens the screen that the app starts next. */
    public static Activity logIn(String username) {
        int logouts = count(StubServerRule.data("logouts"), "token_app");
        Activity login = launch();
        // The login screen logs out on start; as a user takes a while to type, let that end first.
        StubServerRule.idleUntil(() -> count(StubServerRule.data("logouts"), "token_app") > logouts);
        int[] steps = {0};
        StubServerRule.idleUntil(() -> ++steps[0] > 10);
        type(login, "txtUsername", username);
        type(login, "txtPassword", PASSWORD);
        click(login, "btnEnter");
        return next(login);
    }

    private static int count(String text, String word) {
        return text.split(word, -1).length - 1;
    }

    /** Waits for the activity that this one starts, and opens it. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        StubServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    public static <T extends View> T view(Activity activity, String id) {
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        T view = activity.findViewById(resId);
        assertNotNull("no view " + id, view);
        return view;
    }

    public static void type(Activity activity, String id, String text) {
        AppDriver.<TextView>view(activity, id).setText(text);
    }

    public static void click(Activity activity, String id) {
        view(activity, id).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** Clicks a toolbar's navigation icon (e.g. bottom_appbar's, which opens the side menu). */
    public static void clickNavigation(Activity activity, String toolbarId) {
        androidx.appcompat.widget.Toolbar toolbar = view(activity, toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        StubServerRule.idleUntil(() -> true);
    }

    /** The view of the row at position of a RecyclerView, once the list has it laid out. */
    public static View row(RecyclerView list, int position) {
        StubServerRule.idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row at position of a RecyclerView, once it has been laid out. */
    public static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
    }

    /** Logs in and opens the Home tile of the module with that id; returns the screen it starts. */
    public static Activity openModule(String username, int moduleId) {
        Activity home = logIn(username);
        List<Module> modules = ConstsKt.getUserLogged().getModules();
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getModuleId() == moduleId) {
                clickRow(view(home, "recyModules"), i);
                return next(home);
            }
        }
        throw new AssertionError("no module " + moduleId + " for " + username);
    }

    /** The text of the latest toast (StyleableToast shows a TextView as its view). */
    public static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
    }

    public static String string(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** What the server answers at a files/<name> link, as its data or its answers write it. */
    public static byte[] served(String link) {
        try (InputStream in = new URL(new URL(System.getProperty("BASE_URL")), "/" + link.substring(link.indexOf("files/"))).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
