package com.obvaria.sbt_integration.satperf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import java.util.ArrayList;
import java.util.List;

/** Reaching the attendance and performance screens from Home, and reading their lists. */
final class Screens {
    private Screens() {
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
        return AppDriver.row(list, position);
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
