// Stand-in for MPAndroidChart's HorizontalBarChart (the library is not served here): a BarChart turned on its side. It draws
// the x axis from top to bottom and a bar per entry from the left, its length scaled to the largest value (with the left
// axis's space at the end), the value after each bar when its set draws values, the x axis formatter's label before it,
// and a legend of the set labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Not BarChart's onDraw, which draws the bars upright.
        if (getData() == null) {
            return;
        }
        List<BarDataSet> sets = getData().getDataSets();
        RectF area = contentArea();
        area.bottom -= drawSetLegend(canvas, area);
        // Room for the widest label on the left and the widest value on the right.
        float labels = 0f;
        float values = 0f;
        for (int j = 0; j < sets.size(); j++) {
            for (BarEntry e : sets.get(j).getEntries()) {
                paint.setTextSize(dp(11));
                labels = Math.max(labels, paint.measureText(xLabel(e.getX())));
                paint.setTextSize(dp(sets.get(j).getValueTextSize()));
                if (sets.get(j).isDrawValuesEnabled()) {
                    values = Math.max(values, paint.measureText(valueText(sets.get(j), j, e)));
                }
            }
        }
        area.left += labels + dp(4);
        area.right -= values + dp(4);
        float[] span = xSpan();
        float unit = area.height() / (span[1] - span[0]);
        float end = maxY() * (1 + getAxisLeft().getSpaceTop() / 100f);
        float scale = end > 0f ? area.width() / end : 0f;
        float half = getData().getBarWidth() / 2 * unit;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        for (int j = 0; j < sets.size(); j++) {
            List<BarEntry> entries = sets.get(j).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float y = area.top + (barX(j, i) - span[0]) * unit;
                float x = area.left + Math.max(0f, entries.get(i).getY()) * scale;
                paint.setColor(colorAt(sets.get(j), i));
                canvas.drawRect(area.left, y - half, x, y + half, paint);
                if (sets.get(j).isDrawValuesEnabled()) {
                    drawValue(canvas, sets.get(j), j, entries.get(i), x + dp(3), y, Paint.Align.LEFT);
                }
                if (j == 0 || !getData().isGrouped()) {
                    drawText(canvas, xLabel(entries.get(i).getX()), area.left - dp(4), area.top + (labelX(j, i) - span[0]) * unit,
                            Paint.Align.RIGHT, Color.DKGRAY, 11);
                }
            }
        }
    }
}
