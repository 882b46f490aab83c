/*
 * Keeps at most one Startable running at a time. setStartable always stops and drops the previous
 * one before starting the new one.
 */
package ru.ok.media.utils;

public class StartableRunner {
    private Startable current;

    public void stopCurrent() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    public void setStartable(Startable startable) {
        stopCurrent();
        current = startable;
        current.start();
    }
}
