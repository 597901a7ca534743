// Stand-in for MPAndroidChart's Chart (the library is not served here): keeps the data and settings given to it, and holds
// the drawing helpers that the charts share: the area inside the extra offsets, the largest value, the colours, texts
// (values as the set's formatter gives them) and a legend of colour squares and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private Highlight[] highlighted;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public float getExtraLeftOffset() {
        return extraLeft;
    }

    public float getExtraTopOffset() {
        return extraTop;
    }

    public float getExtraRightOffset() {
        return extraRight;
    }

    public float getExtraBottomOffset() {
        return extraBottom;
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The view less its padding and the extra offsets (in dp). */
    protected RectF contentArea() {
        return new RectF(getPaddingLeft() + dp(extraLeft), getPaddingTop() + dp(extraTop),
                getWidth() - getPaddingRight() - dp(extraRight), getHeight() - getPaddingBottom() - dp(extraBottom));
    }

    /** The data's sets as DataSets (a LineData keeps them as ILineDataSet). */
    protected List<DataSet<?>> sets() {
        List<DataSet<?>> sets = new ArrayList<>();
        for (Object set : getData().getDataSets()) {
            sets.add((DataSet<?>) set);
        }
        return sets;
    }

    /** The largest y of all entries, at least 0. */
    protected float maxY() {
        float max = 0f;
        for (DataSet<?> set : sets()) {
            for (Entry e : set.getEntries()) {
                max = Math.max(max, e.getY());
            }
        }
        return max;
    }

    /** The set's colour for entry i: its colours in turn. */
    protected static int colorAt(DataSet<?> set, int i) {
        List<Integer> colors = set.getColors();
        return colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size());
    }

    /** Draws text with its middle at height y, placed across x as align says. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint.Align align, int color, float sizeDp) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(dp(sizeDp));
        paint.setTextAlign(align);
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /** The text that the set's value formatter gives for entry e (its plain value without one). */
    protected static String valueText(DataSet<?> set, int setIndex, Entry e) {
        IValueFormatter formatter = set.getValueFormatter();
        return formatter == null ? String.valueOf(e.getY()) : formatter.getFormattedValue(e.getY(), e, setIndex, null);
    }

    /** Draws the value text of entry e in the set's value colour and size. */
    protected void drawValue(Canvas canvas, DataSet<?> set, int setIndex, Entry e, float x, float y, Paint.Align align) {
        drawText(canvas, valueText(set, setIndex, e), x, y, align, set.getValueTextColor(), set.getValueTextSize());
    }

    /** The legend of bar and line charts: each set's label beside its first colour. */
    protected float drawSetLegend(Canvas canvas, RectF area) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (DataSet<?> set : sets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor());
        }
        return drawLegend(canvas, area, labels, colors);
    }

    /**
     * Draws the legend at the bottom of area, a square in each colour before its label, on as many lines as
     * the labels need; returns the height it takes (none when the legend is disabled).
     */
    protected float drawLegend(Canvas canvas, RectF area, List<String> labels, List<Integer> colors) {
        if (!legend.isEnabled() || labels.isEmpty()) {
            return 0f;
        }
        float box = dp(8);
        float line = dp(16);
        paint.setTextSize(dp(11));
        float[] widths = new float[labels.size()];
        int lines = 1;
        float x = 0f;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = box + dp(4) + paint.measureText(labels.get(i)) + dp(12);
            if (x > 0f && x + widths[i] > area.width()) {
                lines++;
                x = 0f;
            }
            x += widths[i];
        }
        paint.setStyle(Paint.Style.FILL);
        x = area.left;
        float y = area.bottom - lines * line + line / 2;
        for (int i = 0; i < widths.length; i++) {
            if (x > area.left && x + widths[i] > area.right) {
                x = area.left;
                y += line;
            }
            paint.setColor(colors.get(i));
            canvas.drawRect(x, y - box / 2, x + box, y + box / 2, paint);
            drawText(canvas, labels.get(i), x + box + dp(4), y, Paint.Align.LEFT, Color.DKGRAY, 11);
            x += widths[i];
        }
        return lines * line + dp(4);
    }
}
