/*
 * Compact horizontal counter: the constructor inflates its layout into itself and keeps the count
 * text view, and setCount shows a number formatted by NumberFormatter.
 */
package ru.ok.streamer.ui.castom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ok.android.util2.NumberFormatter;
import ru.ok.live.R;

public final class UserCounterView extends LinearLayout {

    private final TextView countView;

    public UserCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot true makes the inflated children part of this view, so the findViewById
        // below finds them.
        LayoutInflater.from(context).inflate(R.layout.counters_view, this, true);
        countView = (TextView) findViewById(R.id.views_count);
    }

    public void setCount(int count) {
        countView.setText(new NumberFormatter().format(count));
    }
}
