package ru.ok.sdk.time;

/**
 * Told the server's current time (in ms) whenever a response carries it.
 */
public interface ServerTimeCallback {
    void saveServerTime(long timestamp);
}
