/*
 * Measures wall-clock milliseconds since a mark; -1 means unmarked, and then getElapsed returns
 * the given default, or 0. markIfUnset keeps the first mark.
 */
package ru.ok.media.utils;

public class ElapsedTimer {

    private volatile long markMillis = -1;

    public void mark() {
        markMillis = System.currentTimeMillis();
    }

    public void markIfUnset() {
        if (markMillis < 0) {
            mark();
        }
    }

    public long getElapsed() {
        return getElapsed(0);
    }

    public long getElapsed(int defaultMillis) {
        return markMillis < 0 ? defaultMillis : System.currentTimeMillis() - markMillis;
    }
}
