/*
 * Callback invoked when a timer's countdown reaches its end.
 */
package ru.ok.streamer.ui.widget.timer;

public interface TimerListener {

    void onTimerFinish();
}
