/*
 * Displays a duration as text and can count it down once per second with a CountDownTimer, in the
 * same way as BaseTimerLayout but on a text view. formatTime converts milliseconds to a clock
 * string, and each tick rewrites the text. The listener is told when the countdown ends; detaching
 * cancels the countdown and drops the listener.
 */
package ru.ok.streamer.ui.widget.timer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class TimerView extends AppCompatTextView {

    private TimerListener listener;
    private TimerViewCountdown countdown;

    public TimerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void startTimer(long millisTotal, boolean run, TimerListener listener) {
        setTime(millisTotal);
        this.listener = listener;
        if (run) {
            startCountdown(millisTotal);
        }
    }

    /**
     * Only whole seconds count, because leftover milliseconds are truncated. Example: 3725000 ms
     * gives 01:02:05, while 125000 ms has zero hours and gives 02:05. Hours above 99 print more
     * digits, and the default locale decides how the digits are written.
     */
    public static String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = ((millis / 1000) / 60) % 60;
        long hours = (millis / 1000) / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    private void setTime(long timeMillis) {
        setText(formatTime(timeMillis));
    }

    public void startCountdown(long millisInFuture) {
        // Replaces any running countdown, so only one timer updates this view.
        cancelCountdown();
        countdown = new TimerViewCountdown(millisInFuture, 1000);
        countdown.start();
    }

    public boolean cancelCountdown() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
        cancelCountdown();
    }

    private class TimerViewCountdown extends CountDownTimer {

        TimerViewCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setTime(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // The text is not rewritten at the finish, so it keeps the value of the last tick.
            if (listener != null) {
                listener.onTimerFinish();
            }
        }
    }
}
