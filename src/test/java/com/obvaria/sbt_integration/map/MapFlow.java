package com.obvaria.sbt_integration.map;

import static com.obvaria.sbt_integration.AppDriver.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.HomeActivity;
import com.obvaria.sbt_integration.ui.sbt.MapActivity;
import com.obvaria.sbt_integration.utils.ConstsKt;
import java.lang.reflect.Field;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ways to the bus map and what the map tests need from it. */
final class MapFlow {
    private MapFlow() {
    }

    /** Logs in and opens the bus map: from Home's bus module, or straight away (vtc_user); waits for its data. */
    static MapActivity openMap(String username) {
        closeSocket();
        // The tile cache permission that the app asks for before the map (granted by the user).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity next = AppDriver.logIn(username);
        if (next instanceof HomeActivity) {
            AppDriver.clickRow(view(next, "recyModules"), 0);
            next = AppDriver.next(next);
        }
        MapActivity map = (MapActivity) next;
        StubServerRule.idleUntil(() -> map.getInfoSbt() != null);
        return map;
    }

    /** The position socket is the app's one static: a map of an earlier test may have left it open. */
    static void closeSocket() {
        if (ConstsKt.getSocketPosition() != null) {
            ConstsKt.getSocketPosition().disconnect();
            ConstsKt.setSocketPosition(null);
        }
    }

    static Marker marker(Activity map, String titleOrId) {
        for (Overlay overlay : AppDriver.<MapView>view(map, "mapView").getOverlays()) {
            Marker marker = (Marker) overlay;
            if (titleOrId.equals(marker.getTitle()) || titleOrId.equals(marker.getId())) {
                return marker;
            }
        }
        return null;
    }

    /** A tap on the marker: osmdroid hands it to the marker's click listener. */
    static void tap(Activity map, Marker marker) {
        try {
            Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
            listener.setAccessible(true);
            ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, AppDriver.view(map, "mapView"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StubServerRule.idleUntil(() -> true);
    }

    /** Bus 100's marker once a position that the server emits for it has reached the map. */
    static Marker movedBus(MapActivity map) {
        Marker bus = marker(map, "100bus");
        StubServerRule.idleUntil(() -> {
            moveBus(100, 51.512, -0.132, 22.0, false);
            return bus.getAlpha() == 1f;
        });
        return bus;
    }

    /** The bus moves: the server takes the position and emits it on the position socket. */
    static void moveBus(int idBus, double latitude, double longitude, double speed, boolean delayed) {
        try {
            ClassLoader.getSystemClassLoader().loadClass("stubserver.MapApi")
                    .getMethod("moveBus", int.class, double.class, double.class, double.class, boolean.class)
                    .invoke(null, idBus, latitude, longitude, speed, delayed);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the FAB menu, then its settings entry: the settings card (a dialog). */
    static android.app.Dialog openSettings(MapActivity map) {
        AppDriver.click(map, "fabMenu");
        AppDriver.click(map, "lblFabSettings");
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a link of the settings card and opens the screen that it starts. */
    static Activity settingsLink(MapActivity map, int linkId) {
        android.app.Dialog settings = openSettings(map);
        settings.findViewById(linkId).performClick();
        return AppDriver.next(map);
    }

    /** The intent of the next activity that this one starts. */
    static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        StubServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Lays the screen out as the device would (spinners report their selection then), and runs the looper. */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a spinner as a user would. */
    static void select(Activity activity, String spinner, int position) {
        StubServerRule.idleUntil(() -> {
            settle(activity);
            Spinner view = view(activity, spinner);
            return view.getAdapter() != null && view.getAdapter().getCount() > position;
        });
        // The two-argument form: Robolectric's setSelection(int) reports the pick with no view.
        AppDriver.<Spinner>view(activity, spinner).setSelection(position, false);
        settle(activity);
    }

    /** Clicks a view inside a row of a list. */
    static void clickInRow(RecyclerView list, int position, int id) {
        AppDriver.row(list, position).findViewById(id).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** Picks an item of the latest list dialog (androidx AlertDialog with items). */
    static void chooseItem(int position) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        StubServerRule.idleUntil(() -> true);
    }

    static String text(Activity activity, String id) {
        return AppDriver.<TextView>view(activity, id).getText().toString();
    }

    static int rows(Activity activity, String list) {
        RecyclerView recycler = view(activity, list);
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }
}
