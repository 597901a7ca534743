// Stand-in for MPAndroidChart's BarData (the library is not served here): keeps the data sets, bar width and grouping given to it.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;
    private boolean grouped;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** Width of one group: every set's bar plus its space, then the space between groups. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return (barWidth + barSpace) * getDataSetCount() + groupSpace;
    }

    /** Keeps the grouping arguments; the chart lays the groups out when it draws. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        grouped = true;
        groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public float getGroupFromX() {
        return groupFromX;
    }

    public float getGroupSpace() {
        return groupSpace;
    }

    public float getBarSpace() {
        return barSpace;
    }
}
