/*
 * A CountDownTimer ticking every 60 ms that reports to its listener through a weak reference, so
 * the timer does not keep the listener reachable. Ticks with thresholdMs or more remaining are
 * ignored. The first tick below the threshold fires onStart and sets started, each later one fires
 * onTick, and the end fires onFinish. A callback is skipped once the listener has been collected.
 */
package ru.ok.video.annotations.ux.widgets;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

class WeakCountDownTimer extends CountDownTimer {
    public interface CountDownListener {
        void onTick(long millisUntilFinished, WeakCountDownTimer timer);

        void onStart(WeakCountDownTimer timer);

        void onFinish(WeakCountDownTimer timer);
    }

    private final WeakReference<CountDownListener> listenerRef;
    /**
     * Remaining milliseconds below which ticks are passed on.
     */
    private final long thresholdMs;
    private boolean started = false;

    public WeakCountDownTimer(long millisInFuture, long thresholdMs, CountDownListener countDownListener) {
        // The tick interval is fixed at 60 ms.
        super(millisInFuture, 60);
        this.thresholdMs = thresholdMs;
        this.listenerRef = new WeakReference<>(countDownListener);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Nothing is reported until the remaining time drops below the threshold
        if (millisUntilFinished < thresholdMs) {
            // The first tick under the threshold only fires onStart. Later ticks go to onTick.
            if (!started) {
                started = true;
                // get() returns null once the listener has been garbage collected, and in that
                // case the call is skipped.
                CountDownListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onStart(this);
                }
            } else {
                CountDownListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onTick(millisUntilFinished, this);
                }
            }
        }
    }

    @Override
    public void onFinish() {
        CountDownListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFinish(this);
        }
    }

    /**
     * Turns true on the first tick below the threshold and is never reset.
     */
    public boolean isStarted() {
        return started;
    }
}
