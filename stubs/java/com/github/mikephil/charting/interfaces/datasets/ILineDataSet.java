// Stand-in for MPAndroidChart's ILineDataSet (the library is not served here): the type LineData keeps its sets as.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
