/*
 * Start/stop timing contract implemented by SamplingStopwatch and NoOpStopwatch and driven by
 * StopwatchSwitcher.
 */
package ru.ok.media.utils;

public interface Stopwatch {

    void start();
    void stop();
}
