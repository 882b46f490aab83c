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
 * Single-series chart for the ScoredItems of Broadcast.likesHistory. Its axes and chart touch are
 * switched off in ChartHelper.styleLikesChart.
 */
public class LikesLineChart  extends LineChart {

    int lineColor;
    Drawable fillDrawable;

    public LikesLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if styling throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ru.ok.streamer.R.styleable.LikesLineChart, 0, 0);
        try {
            // Falls back to white when the attribute is unset; fillDrawable stays null in that
            // case.
            lineColor = typedArray.getColor(R.styleable.LikesLineChart_likesChartB_lineColor,
                    getResources().getColor(R.color.white));
            fillDrawable = typedArray.getDrawable(R.styleable.LikesLineChart_likesChartA_fill);
            ChartHelper.styleLikesChart(this);
            getLegend().setFormSize(0f);
        } finally {
            typedArray.recycle();
        }

    }

    /**
     * Replaces the chart data with one series built from data.likesHistory in iteration order. An
     * empty group gives an empty series with no closing entry.
     */
    public void setChartData(final Broadcast data) {
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();

        for (ScoredItem item: data.likesHistory) {
            entries.add(new Entry(item.time, item.score));
        }
        // drop the line back to the baseline after the last non-zero value
        if (entries.size() > 0 && entries.get(entries.size() - 1).getY() > 0) {
            // Example: if the last entry's x is 120 and historyStep is 5, the closing entry sits at
            // 125 with -0.1.
            entries.add(new Entry(
                    entries.get(entries.size() - 1).getX() + data.historyStep, -0.1f)
            );
        }
        LineDataSet dataSet = ChartHelper.createDataSet(entries, "", lineColor, fillDrawable);

        sets.add(dataSet);

        LineData lineData = new LineData(sets);
        setData(lineData);
        getData().notifyDataChanged();
        notifyDataSetChanged();
    }

}
