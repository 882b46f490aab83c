// Stand-in for MPAndroidChart's Legend (library not served): takes the position, form and text
// settings the app makes; the chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { RIGHT_OF_CHART, BELOW_CHART_LEFT, BELOW_CHART_CENTER, ABOVE_CHART_LEFT, ABOVE_CHART_RIGHT }

    public void setPosition(LegendPosition position) {
    }

    public void setFormSize(float size) {
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }
}
