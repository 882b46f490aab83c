package ru.ok.streamer.ui.statistics.widgets.charts;

import android.graphics.drawable.Drawable;

import com.b.a.a.c.e_2;
import com.b.a.a.d.c_2;
import com.b.a.a.d.f_2;
import com.b.a.a.e.i_2;
import com.b.a.a.e.k;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers that build data sets and apply the look shared by LikesLineChart and
 * StatisticsLineChart.
 */
final class ChartHelper {

    /**
     * Every series gets the same settings and differs only in entries, label, colour and fill. A
     * null fillDrawable is passed on as is.
     */
    static k createDataSet(ArrayList<i_2> list, String label, int color,
                                 Drawable fillDrawable) {
        k dataSet = new k(list, label);
        dataSet.a(list);

        dataSet.b(color);
        dataSet.c(1f);
        dataSet.b(true);
        dataSet.a(fillDrawable);
        dataSet.a(false);
        dataSet.z();
        dataSet.a(0f);
        dataSet.a(k.a_2.CUBIC_BEZIER);

        return dataSet;
    }

    static void styleChart(e_2 chart,
                                   int axisTextColor, String noDataText) {
        chart.setDescription("");
        chart.getXAxis().c(axisTextColor);
        chart.getXAxis().c(true);
        chart.getXAxis().a(f_2.a_2.BOTTOM);
        chart.getXAxis().b(false);
        chart.getXAxis().a(true);
        chart.getXAxis().a(60f);
        chart.getXAxis().b(0f);
        // X values are read as seconds and shown as elapsed time through formatDuration.
        chart.getXAxis().a(new com.b.a.a.f.a_2() {
            @Override
            public String a(float value, com.b.a.a.d.a_2 axis) {
                // The cast truncates toward zero, so 59.9 becomes 59 and shows as 00:59.
                return formatDuration((long)value * 1000);
            }

            @Override
            public int a() {
                return 0;
            }
        });

        chart.getAxisLeft().c(true);
        chart.getAxisLeft().c(axisTextColor);

        chart.getAxisRight().b(false);
        chart.getAxisRight().a(false);
        chart.getAxisRight().c(false);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setNoDataText(noDataText);
    }

    static void styleLegend(e_2 chart, int legendColor) {
        c_2 legend = chart.getLegend();
        legend.a(6.f);
        legend.a(c_2.e_2.ABOVE_CHART_LEFT);
        legend.c(legendColor);
        legend.c(10f);
    }

    /**
     * Minutes and seconds wrap at 60 but hours do not. Example: 3725000 ms gives 1:02:05, while
     * 125000 ms gives 02:05 with no hour field.
     */
    private static String formatDuration(long millis) {
        long sec = (millis / 1000) % 60;
        long min = (millis / (1000 * 60)) % 60;
        long h = millis / (1000 * 60 * 60);

        if (h > 0) {
            // Formatting uses the default locale, so digits follow the user's locale.
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }
    }

    static void styleLikesChart(LikesLineChart chart) {
        chart.setDescription("");
        chart.setNoDataText("");

        chart.getXAxis().c(false);
        chart.getXAxis().b(false);
        chart.getXAxis().a(false);

        chart.getAxisLeft().c(false);

        chart.getAxisRight().b(false);
        chart.getAxisRight().a(false);
        chart.getAxisRight().c(false);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
    }
}
