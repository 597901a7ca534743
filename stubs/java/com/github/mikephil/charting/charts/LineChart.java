// Stand-in for MPAndroidChart's LineChart (the library is not served here): keeps the data and settings given to it and
// draws a line through each set's entries in the set's colour and line width (smoothed in CUBIC_BEZIER mode), x across the
// entries' range and y scaled to the largest value (with the left axis's space on top), and a legend of the set labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getData() == null) {
            return;
        }
        RectF area = contentArea();
        area.bottom -= drawSetLegend(canvas, area);
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (DataSet<?> set : sets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        float unit = maxX > minX ? area.width() / (maxX - minX) : 0f;
        float top = maxY() * (1 + getAxisLeft().getSpaceTop() / 100f);
        float scale = top > 0f ? area.height() / top : 0f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        for (ILineDataSet set : getData().getDataSets()) {
            LineDataSet line = (LineDataSet) set;
            Path path = new Path();
            float lastX = 0f;
            float lastY = 0f;
            for (int i = 0; i < line.getEntries().size(); i++) {
                Entry e = line.getEntries().get(i);
                float x = unit > 0f ? area.left + (e.getX() - minX) * unit : area.centerX();
                float y = area.bottom - e.getY() * scale;
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (line.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    path.cubicTo((lastX + x) / 2, lastY, (lastX + x) / 2, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            canvas.drawPath(path, paint);
        }
    }
}
