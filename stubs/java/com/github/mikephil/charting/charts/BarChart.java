// Stand-in for MPAndroidChart's BarChart (the library is not served here): draws nothing, keeps the data and settings given to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return getData();
    }

    /** Passes the grouping to the data set on this chart, which keeps it. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getData() == null) {
            throw new IllegalStateException("groupBars needs data set on the chart first");
        }
        getData().groupBars(fromX, groupSpace, barSpace);
    }

    public boolean isDrawValueAboveBarEnabled() {
        return drawValueAboveBar;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }
}
