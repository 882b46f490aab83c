/*
 * A Startable whose constructor arguments are ignored and whose start and stop do nothing.
 */
package ru.ok.media.utils;

public class PlaceholderStartable implements Startable {
    public PlaceholderStartable(long delayMs, String placeholderUrl) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
