/*
 * Keeps at most one stopwatch running: switchTo stops the current one before starting the next,
 * and stop() clears it so repeated calls do nothing.
 */
package ru.ok.media.utils;

public class StopwatchSwitcher {

    private Stopwatch current;

    public void switchTo(Stopwatch stopwatch) {
        stop();
        current = stopwatch;
        stopwatch.start();
    }

    public void stop() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }
}
