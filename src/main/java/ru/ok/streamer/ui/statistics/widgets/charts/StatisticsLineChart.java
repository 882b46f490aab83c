/*
 * Two-series line chart for a broadcast's likes history and viewers-peak history. The constructor
 * reads colors, fill drawables, labels and text colors from XML attributes once, then styles the
 * chart and legend through ChartHelper. setChartData later turns the broadcast's two histories
 * into series using the stored colors, fills and labels. Each call to setChartData replaces the
 * whole chart data.
 */
package ru.ok.streamer.ui.statistics.widgets.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import ru.ok.live.R;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.broadcast.ScoredItem;

/**
 * Chart for statistics from ScoredItems.
 */
public class StatisticsLineChart extends LineChart {

    /**
     * Line color of each series, defaulting to R.color.color_text when the attribute is absent.
     */
    int firstColor;
    int secondColor;
    /**
     * Fill drawn under each curve; null when the attribute is not set.
     */
    Drawable firstFillDrawable;
    Drawable secondFillDrawable;

    /**
     * Legend labels of the two series; null when the attribute is not set.
     */
    String firstLabel;
    String secondLabel;

    public StatisticsLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ru.ok.streamer.R.styleable.StatisticsLineChart, 0, 0);
        // The try/finally recycles the TypedArray even if reading an attribute or styling the
        // chart throws.
        try {
            secondColor = typedArray.getColor(R.styleable.StatisticsLineChart_statsChartH_secondColor,
                    getResources().getColor(R.color.color_text));
            firstColor = typedArray.getColor(R.styleable.StatisticsLineChart_statsChartF_firstColor,
                    getResources().getColor(R.color.color_text));
            firstFillDrawable = typedArray.getDrawable(R.styleable.StatisticsLineChart_statsChartE_firstFill);
            secondFillDrawable = typedArray.getDrawable(R.styleable.StatisticsLineChart_statsChartG_secondFill);

            int legendTextColor = typedArray.getColor(R.styleable.StatisticsLineChart_statsChartC_legendTextColor,
                    getResources().getColor(R.color.color_text));
            int axisTextColor = typedArray.getColor(R.styleable.StatisticsLineChart_statsChartA_axisTextColor,
                    getResources().getColor(R.color.color_text));

            firstLabel = typedArray.getString(R.styleable.StatisticsLineChart_statsChartB_firstLabel);
            secondLabel = typedArray.getString(R.styleable.StatisticsLineChart_statsChartD_secondLabel);

            // The axis and legend text colors are only handed to ChartHelper here and are not
            // stored in fields.
            ChartHelper.styleChart(this, axisTextColor, getContext().getResources()
                    .getString(R.string.no_chart_data_available));
            ChartHelper.styleLegend(this, legendTextColor);
        } finally {
            typedArray.recycle();
        }

    }


    /**
     * Builds one series per group of the broadcast. A group whose last score is above zero gets an
     * extra closing entry, data.historyStep further on, at -0.1, as in LikesLineChart.
     */
    public void setChartData(final Broadcast data) {
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        // entries1 becomes the first series (likesHistory) and entries2 the second
        // (viewersPeakHistory). Each list keeps its source's iteration order.
        ArrayList<Entry> entries1 = new ArrayList<>();
        ArrayList<Entry> entries2 = new ArrayList<>();

        for (ScoredItem item: data.likesHistory) {
            entries1.add(new Entry(item.time, item.score));
        }
        // drop the line back to the baseline after the last non-zero value
        if (entries1.size() > 0 && entries1.get(entries1.size() - 1).getY() > 0) {
            entries1.add(new Entry(
                    entries1.get(entries1.size() - 1).getX() + data.historyStep, -0.1f)
            );
        }
        // Same closing rule as for the likes series, with the same data.historyStep. Example: a
        // last viewers entry at x=300, y=12 with historyStep 10 gets a closing entry at (310,
        // -0.1).
        for (ScoredItem item: data.viewersPeakHistory) {
            entries2.add(new Entry(item.time, item.score));
        }
        if (entries2.size() > 0 && entries2.get(entries2.size() - 1).getY() > 0) {
            entries2.add(new Entry(
                    entries2.get(entries2.size() - 1).getX() + data.historyStep, -0.1f)
            );
        }
        LineDataSet firstDataSet = ChartHelper.createDataSet(entries1, firstLabel, firstColor,
                firstFillDrawable);

        // The second group's series goes into the list before the first. Keep this order when
        // adding series, because it is the order handed to LineData.
        sets.add(ChartHelper.createDataSet(entries2, secondLabel, secondColor,
                secondFillDrawable));
        sets.add(firstDataSet);

        LineData lineData = new LineData(sets);
        // getData().notifyDataChanged() recomputes the data bounds from the new entries.
        // notifyDataSetChanged() then makes the chart recompute its axes and legend before the
        // next draw.
        setData(lineData);
        getData().notifyDataChanged();
        notifyDataSetChanged();
    }
}
