package ru.ok.streamer.ui.statistics.widgets.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.b.a.a.c.e_2;
import com.b.a.a.e.i_2;
import com.b.a.a.e.j_2;
import com.b.a.a.e.k;

import java.util.ArrayList;

import ru.ok.live.R;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.broadcast.ScoredItem;

/**
 * Single-series chart for the ScoredItems of Broadcast.firstGroup. Its axes and chart touch are
 * switched off in ChartHelper.styleLikesChart.
 */
public class LikesLineChart  extends e_2 {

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
            lineColor = typedArray.getColor(1,
                    getResources().getColor(R.color.white));
            fillDrawable = typedArray.getDrawable(0);
            ChartHelper.styleLikesChart(this);
            getLegend().a(0f);
        } finally {
            typedArray.recycle();
        }

    }

    /**
     * Replaces the chart data with one series built from data.firstGroup in iteration order. An
     * empty group gives an empty series with no closing entry.
     */
    public void setChartData(final Broadcast data) {
        ArrayList<com.b.a.a.h.b.e_2> sets = new ArrayList<>();
        ArrayList<i_2> entries2 = new ArrayList<>();

        for (ScoredItem item: data.firstGroup) {
            entries2.add(new i_2(item.id, item.score));
        }
        // drop the line back to the baseline after the last non-zero value
        if (entries2.size() > 0 && entries2.get(entries2.size() - 1).b() > 0) {
            // Example: if the last entry's h() is 120 and priority is 5, the closing entry sits at
            // 125 with -0.1.
            entries2.add(new i_2(
                    entries2.get(entries2.size() - 1).h() + data.priority, -0.1f)
            );
        }
        k dataSet = ChartHelper.createDataSet(entries2, "", lineColor, fillDrawable);

        sets.add(dataSet);

        j_2 lineData = new j_2(sets);
        setData(lineData);
        getData().c();
        h();
    }

}
