/*
 * Gives the core tests shared ways to reach into the app under Robolectric: the intents an
 * activity has started, the latest dialog and its views, list rows, toasts, and the JSON records
 * that the stub server holds. Waits hand a condition to StubServerRule.idleUntil. View ids are
 * given as strings and resolved at run time against the view's own package. A lookup that finds
 * nothing fails its assertion with the id in the message.
 */
package com.obvaria.sbt_integration.core;

import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the core tests: started intents, dialogs, list rows and the server's records. */
final class Core {

    private Core() {
    }

    /** Waits for the intent that the activity starts next. */
    static Intent started(Activity from) {
        // The one-slot array lets the lambda keep what it fetched. getNextStartedActivity removes
        // the intent from the shadow's queue, so calling it a second time would not return the
        // same intent.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    static String startedClass(Activity from) {
        // This takes the intent off the queue, so a later started or startedClass on the same
        // activity waits for the next intent instead.
        return started(from).getComponent().getClassName();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
    }

    /** The latest dialog shown. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static <T extends View> T view(Dialog dialog, String id) {
        // getIdentifier returns 0 for a name it cannot find, so a mistyped id yields a null view
        // and fails the assertion below rather than a later call.
        T view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
        assertNotNull("no view " + id, view);
        return view;
    }

    static void type(Dialog dialog, String id, String text) {
        Core.<TextView>view(dialog, id).setText(text);
    }

    static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // The condition is already true, so the only idling this asks for is what idleUntil does
        // before its first check.
        idleUntil(() -> true);
    }

    static String text(Activity activity, String id) {
        return String.valueOf(AppDriver.<TextView>view(activity, id).getText());
    }

    static void toast(String expected) {
        idleUntil(() -> expected.equals(AppDriver.lastToast()));
    }

    /** Lays a view out at phone size, so that lists make their rows. */
    static void layout(View view) {
        // The width is fixed at 1080 pixels and the height may grow to at most 1920. The view is
        // then laid out at the height it measured.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The list once it holds count rows. */
    static RecyclerView rows(Activity activity, String id, int count) {
        RecyclerView list = AppDriver.view(activity, id);
        // This waits for an exact count, so a list that ends up with more rows than count never
        // satisfies the condition.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    static <T extends View> T inRow(RecyclerView list, int position, String id) {
        View row = AppDriver.row(list, position);
        T view = row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()));
        assertNotNull("no view " + id, view);
        return view;
    }

    /** The first record of a server collection whose field has the value, or null. */
    static JsonObject record(String collection, String field, Object value) {
        for (JsonElement element : new JsonParser().parse(StubServerRule.data(collection)).getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            // Both sides are compared as strings. For example, the argument 4 becomes "4" and
            // matches a JSON number 4 or a JSON string "4". A missing or JSON-null field is
            // skipped instead of throwing.
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(String.valueOf(value))) {
                return record;
            }
        }
        return null;
    }

    /** The latest code or password that the server e-mailed to the address. */
    static String mailed(String to, String label) {
        String found = null;
        for (JsonElement element : new JsonParser().parse(StubServerRule.data("mails")).getAsJsonArray()) {
            JsonObject mail = element.getAsJsonObject();
            // The label is placed in front of ": " and the first run of non-space characters after
            // it is captured. For example, label Code and the text "Code: X1" give X1.
            Matcher matcher = Pattern.compile(label + ": (\\S+)").matcher(mail.get("text").getAsString());
            if (mail.get("to").getAsString().equals(to) && matcher.find()) {
                // Every mail to the address that matches overwrites the value, so the result comes
                // from the last matching mail in the server's array.
                found = matcher.group(1);
            }
        }
        assertNotNull("no mail to " + to, found);
        return found;
    }

    /** A password as the app sends it. */
    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two hex digits and maps negative bytes into 0 to 255. For
            // example, 10 becomes "0a" and -1 becomes "ff", so the 20-byte digest becomes 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
