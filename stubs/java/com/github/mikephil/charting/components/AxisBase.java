// Stand-in for MPAndroidChart's AxisBase (library not served): takes the axis settings the app
// makes; the chart draws no axes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {

    public void setTextColor(int color) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setValueFormatter(IAxisValueFormatter f) {
    }
}
