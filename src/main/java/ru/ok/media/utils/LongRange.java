/*
 * Closed range of longs: contains() includes both ends, so new LongRange(5, 10) contains 5 and 10,
 * and a range whose start exceeds its end contains nothing.
 */
package ru.ok.media.utils;

public class LongRange {

    private final long start;
    private final long end;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(long i) {
        return i >= start && i <= end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
