package com.obvaria.sbt_integration.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.BuildConfig;
import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.StubServerRule;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps of the booking screens: the app started as one school, Home's ways in, the dialogs. */
final class Booking {
    private Booking() {
    }

    /** Logs in to the app built for the school: Home. */
    static Activity home(int idSchool, String username) {
        BuildConfig.idSchool = idSchool;
        return AppDriver.logIn(username);
    }

    /** Logs in at the given school and opens the booking screen from Home's side menu. */
    static Activity fromSideMenu(int idSchool, String username) {
        Activity home = home(idSchool, username);
        AppDriver.clickNavigation(home, "bottom_appbar");
        AppDriver.click(home, "rlBooking");
        return AppDriver.next(home);
    }

    /** Logs in at the given school and opens Home's module with this id. */
    static Activity fromModule(int idSchool, String username, int moduleId) {
        BuildConfig.idSchool = idSchool;
        return AppDriver.openModule(username, moduleId);
    }

    /**
     * Selects a spinner item as the user would: on the laid-out list, picked again if a list that
     * arrives later resets it, until the pick has held for a few frames (its listener runs at the
     * layout after the pick).
     */
    static void select(Activity activity, String id, int position) {
        Spinner spinner = AppDriver.view(activity, id);
        View root = spinner.getRootView();
        int[] held = {0};
        StubServerRule.idleUntil(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            if (spinner.getAdapter() == null || spinner.getAdapter().getCount() <= position) {
                return false;
            }
            if (spinner.getSelectedItemPosition() != position) {
                spinner.setSelection(position);
                held[0] = 0;
            }
            return ++held[0] > 10;
        });
    }

    /**
     * Waits for the AM and PM route lists, which a user sees load before choosing a route type:
     * a picker that the type hides before then never reports its first route.
     */
    static void routesLoaded(Activity activity) {
        select(activity, "spnRouteAM", 0);
        select(activity, "spnRoutePM", 0);
    }

    static void tick(View root, int id, boolean checked) {
        CheckBox box = root.findViewById(id);
        if (box.isChecked() != checked) {
            box.performClick();
        }
        StubServerRule.idleUntil(() -> true);
    }

    /** Opens the date picker behind a label and sets the date there. */
    static void pickDate(TextView label, int year, int month, int day) {
        label.performClick();
        StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().setMinDate(0);
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** Opens the time picker behind a label and sets the time there. */
    static void pickTime(TextView label, int hour, int minute) {
        label.performClick();
        StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** Opens the payment screen that the intent names and pays with the user's saved card. */
    static Activity payWithSavedCard(Intent intent) {
        Activity payment = AppDriver.open(intent);
        ShadowToast.reset();
        AppDriver.row(AppDriver.view(payment, "recyCards"), 0).findViewById(R.id.lblPayCard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.idleUntil(() -> payment.isFinishing() || AppDriver.string(R.string.payment_failed).equals(AppDriver.lastToast()));
        return payment;
    }

    /** Fills the choose-dates dialog that the latest click opened and assigns the dates. */
    static void chooseDates(int[] from, int[] to) {
        Dialog dates = ShadowDialog.getLatestDialog();
        pickDate(dates.findViewById(R.id.spnStartDateChooseDatesSbt), from[0], from[1], from[2]);
        pickDate(dates.findViewById(R.id.spnEndDateChangeRouteSbt), to[0], to[1], to[2]);
        dates.findViewById(R.id.btnAssign).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** Picks an item of the list dialog (AlertDialog.setItems) that is showing. */
    static void chooseItem(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        StubServerRule.idleUntil(() -> true);
    }

    /** The text of the booking result popup (dialog_message_booking), once it shows. */
    static String resultPopup() {
        StubServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.imgStatus) != null);
        return text(ShadowDialog.getLatestDialog(), R.id.lblText);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** The activity this one started last (without consuming it). */
    static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }
}
