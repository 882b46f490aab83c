/*
 * Counts down in 60 ms steps and passes progress to a listener held through a weak reference, so
 * the timer does not keep the listener reachable. While the remaining time is at or above the
 * threshold, nothing is reported. The first tick below the threshold sends onStart and later ticks
 * send onTick. onFinish is sent to the listener whenever it is still reachable.
 */
package ru.ok.video.annotations.ux.widgets;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

class TickCountDownTimer extends CountDownTimer {

    public interface TickListener {

        void onTick(long millisUntilFinished, TickCountDownTimer timer);

        void onStart(TickCountDownTimer timer);

        void onFinish(TickCountDownTimer timer);
    }

    private final long thresholdMillis;
    private final WeakReference<TickListener> listenerRef;
    /**
     * Set on the first tick below the threshold and never reset, so running this instance again
     * with start() will not send onStart a second time.
     */
    private boolean started = false;

    public TickCountDownTimer(long millisInFuture, long thresholdMillis, TickListener listener) {
        // 60 is the tick interval in milliseconds passed to CountDownTimer.
        super(millisInFuture, 60);
        this.thresholdMillis = thresholdMillis;
        listenerRef = new WeakReference<>(listener);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks are reported only once the remaining time drops below the threshold.
        if (millisUntilFinished >= thresholdMillis) {
        } else if (!started) {
            // The first tick below the threshold only sends onStart; its remaining time is not
            // reported. Later ticks send onTick.
            started = true;
            TickListener listener = listenerRef.get();
            if (listener != null) {
                listener.onStart(this);
            }
        } else {
            TickListener listener = listenerRef.get();
            if (listener != null) {
                listener.onTick(millisUntilFinished, this);
            }
        }
    }

    @Override
    public void onFinish() {
        // Sent even if no tick fell below the threshold, so a listener can get onFinish without
        // ever getting onStart.
        TickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFinish(this);
        }
    }
}
