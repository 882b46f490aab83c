/*
 * Owns one Startable at a time: replace stops the previous one before starting the new one; clear
 * stops and drops it.
 */
package ru.ok.media.utils;

public class StartableHolder {
    private Startable current;

    public void replace(Startable startable) {
        clear();
        this.current = startable;
        startable.start();
    }

    public void clear() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }
}
