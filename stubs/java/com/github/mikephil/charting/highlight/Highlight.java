// Stand-in for MPAndroidChart's Highlight (the library is not served here): the element type of Chart.highlightValues.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
