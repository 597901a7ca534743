package com.obvaria.sbt_integration.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import org.robolectric.shadows.ShadowActivity;

/** Steps shared by the notes, news, health and feedback tests. */
final class Modules {
    private Modules() {
    }

    /** Waits until the list has an adapter with at least count rows; returns it. */
    static RecyclerView rows(Activity activity, String id, int count) {
        RecyclerView list = AppDriver.view(activity, id);
        StubServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        return list;
    }

    /** The text of a view inside the row at position (laid out by clickRow's measuring). */
    static String rowText(RecyclerView list, int position, String id) {
        layOut(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return String.valueOf(((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()))).getText());
    }

    /** Lays the list out, as the next frame would after a change of its rows. */
    static void layOut(RecyclerView list) {
        StubServerRule.idleUntil(() -> true);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** The server's record of the collection whose field has that value, or null. */
    static JsonObject record(String collection, String field, int value) {
        for (JsonElement element : new JsonParser().parse(StubServerRule.data(collection)).getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsInt() == value) {
                return record;
            }
        }
        return null;
    }

    static String text(Activity activity, String id) {
        return String.valueOf(AppDriver.<TextView>view(activity, id).getText());
    }

    /** The text of the screen's own view with that id, leaving out the rows of its lists. */
    static String header(Activity activity, String id) {
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View view = todo.poll();
            if (view.getId() == resId) {
                return String.valueOf(((TextView) view).getText());
            }
            if (view instanceof android.view.ViewGroup && !(view instanceof RecyclerView)) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    todo.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no view " + id);
    }

    /** Runs the main looper, letting the clock move on (for delayed work such as Picasso's), until done holds. */
    static void idleClockUntil(java.util.function.BooleanSupplier done) {
        for (int step = 0; step < 100 && !done.getAsBoolean(); step++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the activity that from starts for a result, without opening it. */
    static ShadowActivity.IntentForResult startedForResult(Activity from) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        StubServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /**
     * The intent as the receiving activity gets it on a device: sent through a Parcel, so that a
     * Serializable extra arrives as a copy (Robolectric hands the same object on).
     */
    static Intent parceled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Waits for the activity that from starts, without opening it. */
    static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        StubServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
