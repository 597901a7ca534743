// Stand-in for MPAndroidChart's BarChart (the library is not served here): keeps the data and settings given to it and
// draws a bar per entry in its set's colours, its height scaled to the largest value (with the left axis's space on top),
// the sets side by side where groupBars grouped them, the value above each bar when its set draws values, the x axis
// formatter's label under each bar or group, and a legend of the set labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getData() == null) {
            return;
        }
        List<BarDataSet> sets = getData().getDataSets();
        RectF area = contentArea();
        // Room for the legend and a line of x labels below, and for the value texts above.
        area.bottom -= drawSetLegend(canvas, area) + dp(16);
        float valueSpace = 0f;
        for (BarDataSet set : sets) {
            if (set.isDrawValuesEnabled()) {
                valueSpace = Math.max(valueSpace, dp(set.getValueTextSize() + 4));
            }
        }
        area.top += valueSpace;
        float[] span = xSpan();
        float unit = area.width() / (span[1] - span[0]);
        float top = maxY() * (1 + getAxisLeft().getSpaceTop() / 100f);
        float scale = top > 0f ? area.height() / top : 0f;
        float half = getData().getBarWidth() / 2 * unit;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        for (int j = 0; j < sets.size(); j++) {
            List<BarEntry> entries = sets.get(j).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float x = area.left + (barX(j, i) - span[0]) * unit;
                float y = area.bottom - Math.max(0f, entries.get(i).getY()) * scale;
                paint.setColor(colorAt(sets.get(j), i));
                canvas.drawRect(x - half, y, x + half, area.bottom, paint);
                if (sets.get(j).isDrawValuesEnabled()) {
                    drawValue(canvas, sets.get(j), j, entries.get(i), x, y - dp(sets.get(j).getValueTextSize() / 2 + 2), Paint.Align.CENTER);
                }
                if (j == 0 || !getData().isGrouped()) {
                    drawText(canvas, xLabel(entries.get(i).getX()), area.left + (labelX(j, i) - span[0]) * unit,
                            area.bottom + dp(8), Paint.Align.CENTER, Color.DKGRAY, 11);
                }
            }
        }
    }

    /** The x range the bars fill: from groupBars' start over every group, or half a step either side of the entries. */
    protected float[] xSpan() {
        BarData data = getData();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int count = 0;
        for (BarDataSet set : data.getDataSets()) {
            count = Math.max(count, set.getEntries().size());
            for (BarEntry e : set.getEntries()) {
                min = Math.min(min, e.getX());
                max = Math.max(max, e.getX());
            }
        }
        if (data.isGrouped()) {
            return new float[] {data.getGroupFromX(), data.getGroupFromX() + count * data.getGroupWidth(data.getGroupSpace(), data.getBarSpace())};
        }
        return count == 0 ? new float[] {0f, 1f} : new float[] {min - 0.5f, max + 0.5f};
    }

    /** Where bar i of set j is centred on the x axis: at its entry's x, or in set j's place in group i. */
    protected float barX(int j, int i) {
        BarData data = getData();
        if (!data.isGrouped()) {
            return data.getDataSets().get(j).getEntries().get(i).getX();
        }
        return data.getGroupFromX() + i * data.getGroupWidth(data.getGroupSpace(), data.getBarSpace()) + data.getGroupSpace() / 2
                + (j + 0.5f) * (data.getBarWidth() + data.getBarSpace());
    }

    /** Where the label of bar i of set j is centred on the x axis: under its bar, or under group i. */
    protected float labelX(int j, int i) {
        BarData data = getData();
        return data.isGrouped() ? data.getGroupFromX() + (i + 0.5f) * data.getGroupWidth(data.getGroupSpace(), data.getBarSpace()) : barX(j, i);
    }

    /** The label that the x axis's formatter gives for x ("" without one). */
    protected String xLabel(float x) {
        XAxis axis = getXAxis();
        return axis.isDrawLabelsEnabled() && axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(x, axis) : "";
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
