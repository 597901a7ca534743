package com.obvaria.sbt_integration.satperf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.HomeActivity;
import java.util.ArrayList;
import java.util.List;

/** Reaching the attendance and performance screens from Home, and reading their lists. */
final class Screens {
    private Screens() {
    }

    /** Logs in and opens Home's module with this id; returns the screen it starts. */
    static Activity openModule(String user, int moduleId) {
        HomeActivity home = (HomeActivity) AppDriver.logIn(user);
        int position = 0;
        while (home.getModules().get(position).getModuleId() != moduleId) {
            position++;
        }
        AppDriver.clickRow(AppDriver.view(home, "recyModules"), position);
        return AppDriver.next(home);
    }

    /** The list with this id, once it shows count rows (in the activity or any of its windows). */
    static RecyclerView list(View root, String id, int count) {
        int resId = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        RecyclerView[] list = new RecyclerView[1];
        StubServerRule.idleUntil(() -> (list[0] = root.findViewById(resId)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == count);
        return list[0];
    }

    static RecyclerView list(Activity activity, String id, int count) {
        return list(activity.getWindow().getDecorView(), id, count);
    }

    /** The row at position, scrolled to and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        StubServerRule.idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at position. */
    static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        StubServerRule.idleUntil(() -> true);
    }

    /** The texts of every row, each row's TextViews joined by "|". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(row(list, i)));
        }
        return rows;
    }

    /** The visible texts under view, joined by "|". */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() == 0 ? "" : "|").append(child);
                }
            }
        }
        return text.toString();
    }
}
