/*
 * Static, stateless helpers that give MPAndroidChart line charts a common look for the statistics
 * screens. createDataSet builds a smoothed, filled series. setupStatisticsChart configures a
 * read-only chart whose X values are seconds shown as clock time. setupLegend styles that chart's
 * legend. setupLikesChart strips a LikesLineChart down to a bare curve with no X labels or
 * right-axis decorations.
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

final class ChartUtils {

    /**
     * Integer division drops partial seconds, and hours are not wrapped at 24; hours appear only
     * when non-zero, e.g. 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
     */
    private static String formatTime(long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60));

        if (hour > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
        }
    }

    /**
     * Circles, dashes and value labels (text size 0) are turned off, so only the cubic curve and
     * its drawable fill are drawn.
     */
    static LineDataSet createDataSet(ArrayList<Entry> values, String label, int lineColor, Drawable drawable) {
        LineDataSet dataSet = new LineDataSet(values, label);
        dataSet.setValues(values);
        dataSet.setColor(lineColor);
        dataSet.setLineWidth(1f);
        dataSet.setDrawFilled(true);
        dataSet.setFillDrawable(drawable);
        dataSet.setDrawCircles(false);
        dataSet.disableDashedLine();
        dataSet.setValueTextSize(0f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        return dataSet;
    }

    static void setupStatisticsChart(LineChart chart, int textColor, String noDataText) {
        chart.setDescription("");
        chart.getXAxis().setTextColor(textColor);
        chart.getXAxis().setDrawLabels(true);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(true);
        // X values are seconds, so a granularity of 60 keeps axis labels at least one minute
        // apart.
        chart.getXAxis().setGranularity(60f);
        chart.getXAxis().setAxisMinimum(0f);
        // X values are seconds; labels show them as [h:]mm:ss
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase yAxis) {
                // The float is cut to whole seconds before scaling to milliseconds, so 90.7
                // becomes 90000 ms and shows as 01:30.
                return formatTime((long) (value) * 1000L);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        chart.getAxisLeft().setDrawLabels(true);
        chart.getAxisLeft().setTextColor(textColor);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawLabels(false);
        // Touch, drag, scale and pinch are all off, making the chart display-only.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setNoDataText(noDataText);
    }

    static void setupLegend(LineChart chart, int textColor) {
        Legend l = chart.getLegend();
        l.setFormSize(6f);
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        l.setTextColor(textColor);
        l.setTextSize(10f);
    }

    /**
     * Unlike setupStatisticsChart, this sets an empty no-data text and hides the X and left-axis
     * labels, and it leaves the X axis formatter and legend untouched.
     */
    static void setupLikesChart(LikesLineChart likesLineChart) {
        likesLineChart.setDescription("");
        likesLineChart.setNoDataText("");
        likesLineChart.getXAxis().setDrawLabels(false);
        likesLineChart.getXAxis().setDrawGridLines(false);
        likesLineChart.getXAxis().setDrawAxisLine(false);
        likesLineChart.getAxisLeft().setDrawLabels(false);
        likesLineChart.getAxisRight().setDrawGridLines(false);
        likesLineChart.getAxisRight().setDrawAxisLine(false);
        likesLineChart.getAxisRight().setDrawLabels(false);
        likesLineChart.setTouchEnabled(false);
        likesLineChart.setDragEnabled(false);
        likesLineChart.setScaleEnabled(false);
        likesLineChart.setPinchZoom(false);
    }
}
