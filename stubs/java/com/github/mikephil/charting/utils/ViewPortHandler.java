// Stand-in for MPAndroidChart's ViewPortHandler (the library is not served here): only a parameter type of IValueFormatter.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
