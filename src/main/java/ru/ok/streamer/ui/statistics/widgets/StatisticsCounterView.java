/*
 * Statistics tile that shows an integer count, reusing the base tile's layout and attributes.
 */
package ru.ok.streamer.ui.statistics.widgets;

import android.content.Context;
import android.util.AttributeSet;

import java.text.NumberFormat;
import java.util.Locale;

public class StatisticsCounterView extends BaseStatisticsView {

    public StatisticsCounterView(Context context) {
        super(context);
    }

    public StatisticsCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCount(int count) {
        // A NumberFormat is fetched on each call; French grouping puts a space-like separator
        // between thousands, so 12345 shows as "12 345".
        countView.setText(NumberFormat.getInstance(Locale.FRENCH).format(count));
    }
}
