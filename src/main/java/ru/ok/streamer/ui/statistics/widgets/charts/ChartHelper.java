/*
 * Static styling helpers shared by the statistics and likes line charts. createDataSet turns a
 * list of entries into a filled, smoothed line series with no point markers. styleChart and
 * styleLegend set up the axes, legend and no-data text of a full chart, while styleLikesChart
 * hides the axis labels and lines for a bare chart. Each chart helper also switches off touch,
 * drag and scaling, so the charts only display data. The x-axis formatter treats x values as
 * seconds and formats them through formatDuration.
 */
package ru.ok.streamer.ui.statistics.widgets.charts;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Locale;

final class ChartHelper {

    /**
     * The fill is drawn from fillDrawable under the line. Circles and dashes are off and the value
     * text size is zero, so only the curve and its fill show. CUBIC_BEZIER mode draws a smoothed
     * curve between entries instead of straight segments.
     */
    static LineDataSet createDataSet(ArrayList<Entry> list, String label, int color,
                                 Drawable fillDrawable) {
        LineDataSet dataSet = new LineDataSet(list, label);
        dataSet.setValues(list);

        dataSet.setColor(color);
        dataSet.setLineWidth(1f);
        dataSet.setDrawFilled(true);
        dataSet.setFillDrawable(fillDrawable);
        dataSet.setDrawCircles(false);
        dataSet.disableDashedLine();
        dataSet.setValueTextSize(0f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        return dataSet;
    }

    static void styleChart(LineChart chart,
                                   int axisTextColor, String noDataText) {
        chart.setDescription("");
        chart.getXAxis().setTextColor(axisTextColor);
        chart.getXAxis().setDrawLabels(true);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(true);
        // With x values in seconds, a granularity of 60 keeps the axis labels at least one minute
        // apart, and the minimum of 0 starts the axis at zero.
        chart.getXAxis().setGranularity(60f);
        chart.getXAxis().setAxisMinimum(0f);
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The cast to long drops the fraction before scaling to milliseconds, so 90.7
                // becomes 90 seconds and is shown as 01:30.
                return formatDuration((long)value * 1000);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        chart.getAxisLeft().setDrawLabels(true);
        chart.getAxisLeft().setTextColor(axisTextColor);

        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawLabels(false);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setNoDataText(noDataText);
    }

    static void styleLegend(LineChart chart, int legendColor) {
        Legend legend = chart.getLegend();
        legend.setFormSize(6.f);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        legend.setTextColor(legendColor);
        legend.setTextSize(10f);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. The hour field appears only when it is
     * non-zero, and it is not wrapped. Example: 3725000 ms gives h=1, min=2, sec=5, so "1:02:05";
     * 125000 ms gives "02:05".
     */
    private static String formatDuration(long millis) {
        long sec = (millis / 1000) % 60;
        long min = (millis / (1000 * 60)) % 60;
        long h = millis / (1000 * 60 * 60);

        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }
    }

    /**
     * Used by LikesLineChart. It sets no description and no no-data text, hides the x-axis labels
     * and lines and the left-axis labels, and shows nothing on the right axis.
     */
    static void styleLikesChart(LikesLineChart chart) {
        chart.setDescription("");
        chart.setNoDataText("");

        chart.getXAxis().setDrawLabels(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(false);

        chart.getAxisLeft().setDrawLabels(false);

        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawLabels(false);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
    }
}
