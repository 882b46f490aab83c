package com.android.grafika;

/**
 * Source of time for frame renderer.
 */
public interface TimeSource {
    /**
     * Get frame timestamp in milliseconds referring to some time reference.
     *
     * @return timestamp
     */
    long getTimestampMS();
}
