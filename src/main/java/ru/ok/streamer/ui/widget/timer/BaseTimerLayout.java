/*
 * Provides a LinearLayout base for countdown displays. startCountdown runs a CountDownTimer that
 * ticks once per second and passes the remaining milliseconds to the subclass's setTime, and
 * onFinish informs the TimerListener. At most one countdown is held at a time, and detaching from
 * the window cancels it and drops the listener.
 */
package ru.ok.streamer.ui.widget.timer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseTimerLayout extends LinearLayout {

    private TimerListener listener;
    private BaseTimerCountdown countdown;

    public BaseTimerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    private void clearListener() {
        this.listener = null;
    }

    /**
     * Called on each tick with the remaining milliseconds; it is package-private, so
     * implementations must live in this package.
     */
    abstract void setTime(long timeMillis);

    public void startCountdown(long millisInFuture) {
        // Cancelling first keeps a restarted countdown from leaving an older timer still ticking
        // into the same view.
        cancelCountdown();
        countdown = new BaseTimerCountdown(millisInFuture, 1000);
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
        clearListener();
        cancelCountdown();
    }

    private class BaseTimerCountdown extends CountDownTimer {

        public BaseTimerCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setTime(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // The display is not rewritten at the finish, so it keeps whatever the last tick
            // wrote.
            if (listener != null) {
                listener.onTimerFinish();
            }
        }
    }
}
