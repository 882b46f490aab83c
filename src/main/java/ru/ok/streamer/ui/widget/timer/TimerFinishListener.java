/*
 * Single-method callback interface for being notified that a timer finished.
 */
package ru.ok.streamer.ui.widget.timer;

public interface TimerFinishListener {
    void onTimerFinish();
}
