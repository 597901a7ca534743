// Stand-in for MPAndroidChart's MPPointF (the library is not served here): keeps the x and y given to it.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
