/*
 * Renders a duration as six digit cells (tens and ones for hours, minutes and seconds), each a
 * CustomTimerElemView. It uses the countdown from BaseTimerLayout to refresh them every second.
 * startTimer paints the starting value, registers the listener and optionally starts counting
 * down.
 */
package ru.ok.streamer.ui.widget.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.ok.live.R;

public class CustomTimerView extends BaseTimerLayout {

    private CustomTimerElemView hoursTens;
    private CustomTimerElemView hoursOnes;
    private CustomTimerElemView minutesTens;
    private CustomTimerElemView minutesOnes;
    private CustomTimerElemView secondsTens;
    private CustomTimerElemView secondsOnes;

    public CustomTimerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(@NonNull Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_timer_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cells are looked up once the layout is inflated; setTime assumes all six were found.
        hoursTens = findViewById(R.id.hor);
        minutesTens = findViewById(R.id.min);
        secondsTens = findViewById(R.id.sec);
        hoursOnes = findViewById(R.id.hor1);
        minutesOnes = findViewById(R.id.min1);
        secondsOnes = findViewById(R.id.sec1);
    }

    public void startTimer(long millisTotal, boolean countdown, TimerListener listener) {
        // The display is set before any countdown starts, so a timer that is not running still
        // shows millisTotal.
        setTime(millisTotal);
        setListener(listener);
        if (countdown) {
            startCountdown(millisTotal);
        }
    }

    @Override
    void setTime(long timeMillis) {
        // Example: 3725000 ms is 3725 s, giving hours 1, minutes 2 and seconds 5, shown as the
        // digit pairs 0 1, 0 2, 0 5. At 100 hours or more the hours tens value exceeds 9, and that
        // cell shows a dash.
        long seconds = (timeMillis / 1000) % 60;
        long minutes = ((timeMillis / 1000) / 60) % 60;
        long hours = (timeMillis / 1000) / 3600;

        secondsTens.setValue(seconds / 10);
        secondsOnes.setValue(seconds % 10);
        minutesTens.setValue(minutes / 10);
        minutesOnes.setValue(minutes % 10);
        hoursTens.setValue(hours / 10);
        hoursOnes.setValue(hours % 10);
    }

}
