// Stand-in for MPAndroidChart's Chart (the library is not served here): draws nothing, keeps the data and settings given to it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private Highlight[] highlighted;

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
}
