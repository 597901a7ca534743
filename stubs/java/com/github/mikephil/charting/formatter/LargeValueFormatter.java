// Stand-in for MPAndroidChart's LargeValueFormatter (the library is not served here): abbreviates large values, e.g. 1500 as "1.5k".
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LargeValueFormatter implements IAxisValueFormatter {
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private final DecimalFormat format = new DecimalFormat("#0.#", DecimalFormatSymbols.getInstance(Locale.US));

    /** Divides by 1000 while the value, rounded to one decimal, is at least 1000. */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        double v = value;
        int i = 0;
        while (i < SUFFIXES.length - 1 && Math.round(Math.abs(v) * 10) >= 10000) {
            v /= 1000;
            i++;
        }
        return format.format(v) + SUFFIXES[i];
    }
}
