// Stand-in for MPAndroidChart's PieChart (the library is not served here): keeps the data and settings given to it and
// draws a slice per entry in proportion to its value and in its colour, from the rotation angle clockwise, a ring when the
// hole is on, the value texts when the set draws values, and a legend of the entry labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    /**
     * Only stored: onDraw always draws the raw values, while the library's chart shows them as
     * percentages when this is on.
     */
    private boolean usePercentValues;
    /**
     * Stored as given, where the library's setter keeps it between 0 and 0.999; this stub handles
     * no drags at all.
     */
    private float dragDecelerationFrictionCoef;
    private boolean drawHole = true;
    /**
     * The hole colour and the transparent circle settings are kept but never drawn, so the hole
     * here stays see-through where the library fills it.
     */
    private int holeColor;
    private int transparentCircleColor;
    private int transparentCircleAlpha;
    /**
     * Starts at 0, where the library starts at 50 percent, so without setHoleRadius the slices
     * fill the whole disc even with the hole on.
     */
    private float holeRadius;
    private float transparentCircleRadius;
    /**
     * Centre text and entry labels are never drawn here, whatever this flag and drawEntryLabels
     * say.
     */
    private boolean drawCenterText;
    /**
     * Starts at 0, at the right side, where the library starts at 270 degrees, at the top.
     */
    private float rotationAngle;
    /**
     * Rotation and highlighting are only stored, since this stub reacts to no touches.
     */
    private boolean rotationEnabled;
    private boolean highlightPerTapEnabled;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getData() == null) {
            return;
        }
        PieDataSet set = getData().getDataSet();
        List<PieEntry> entries = set.getEntries();
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float total = 0f;
        for (int i = 0; i < entries.size(); i++) {
            labels.add(entries.get(i).getLabel());
            colors.add(colorAt(set, i));
            total += Math.max(0f, entries.get(i).getValue());
        }
        RectF area = contentArea();
        area.bottom -= drawLegend(canvas, area, labels, colors);
        if (total <= 0f) {
            return;
        }
        // Each slice is an arc stroked as wide as the ring between the hole and the rim (the whole radius without a hole).
        float radius = Math.min(area.width(), area.height()) / 2;
        float hole = drawHole ? radius * holeRadius / 100f : 0f;
        float middle = (radius + hole) / 2;
        RectF ring = new RectF(area.centerX() - middle, area.centerY() - middle, area.centerX() + middle, area.centerY() + middle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius - hole);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.max(0f, entries.get(i).getValue()) / total;
            paint.setColor(colors.get(i));
            canvas.drawArc(ring, angle, sweep, false, paint);
            angle += sweep;
        }
        // The values go on top, each in the middle of its slice; empty slices get none.
        for (int i = 0; i < entries.size() && set.isDrawValuesEnabled(); i++) {
            float sweep = 360f * Math.max(0f, entries.get(i).getValue()) / total;
            double mid = Math.toRadians(angle + sweep / 2);
            if (sweep > 0f) {
                drawValue(canvas, set, 0, entries.get(i), ring.centerX() + middle * (float) Math.cos(mid),
                        ring.centerY() + middle * (float) Math.sin(mid), Paint.Align.CENTER);
            }
            angle += sweep;
        }
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public int getHoleColor() {
        return holeColor;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public int getTransparentCircleColor() {
        return transparentCircleColor;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public int getTransparentCircleAlpha() {
        return transparentCircleAlpha;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public boolean isDrawCenterTextEnabled() {
        return drawCenterText;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public boolean isDrawEntryLabelsEnabled() {
        return drawEntryLabels;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }
}
