// Stand-in for MPAndroidChart's BarEntry (the library is not served here): keeps the x and y given to it.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    /** The app passes whole counts directly; the int is the y value. */
    public BarEntry(float x, int y) {
        super(x, y);
    }
}
