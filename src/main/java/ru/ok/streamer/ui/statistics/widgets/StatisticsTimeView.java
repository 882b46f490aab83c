/*
 * Statistics tile that shows a duration instead of a count: it reuses the base tile's layout and
 * attributes, and setTime fills the count text with the app's TimeFormatter output, passing the
 * view's own Context.
 */
package ru.ok.streamer.ui.statistics.widgets;

import android.content.Context;
import android.util.AttributeSet;

import ru.ok.streamer.utils.TimeFormatter;

public class StatisticsTimeView extends BaseStatisticsView {

    public StatisticsTimeView(Context context) {
        super(context);
    }

    public StatisticsTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The value goes to TimeFormatter.formatDuration unchanged, with its third argument always
     * false.
     */
    public void setTime(long time) {
        countView.setText(TimeFormatter.formatDuration(getContext(), time, false));
    }
}
