/*
 * Accumulates the count, total and maximum of start/stop intervals measured with System.nanoTime,
 * and when logEvery is positive logs a summary in microseconds every logEvery-th stop; the default
 * constructor never logs.
 */
package ru.ok.media.utils;

import android.util.Log;

public class SamplingStopwatch implements Stopwatch {

    private static final String TAG = "ru.ok.media.utils.q";

    private final long logEvery;
    private final String label;

    private long startNanos;
    private long totalNanos;
    private long count;
    private long maxNanos;

    public SamplingStopwatch() {
        this(-1, null);
    }

    public SamplingStopwatch(long logEvery, String label) {
        this.logEvery = logEvery;
        this.label = label;
    }

    @Override
    public void start() {
        startNanos = System.nanoTime();
    }

    @Override
    public void stop() {
        // A stop before the first start records nothing, since startNanos is still 0; a second
        // stop without a new start measures from the same start again.
        if (startNanos > 0) {
            long elapsedNanos = System.nanoTime() - startNanos;
            recordElapsed(elapsedNanos);
        }
    }

    private void recordElapsed(long elapsedNanos) {
        if (elapsedNanos > maxNanos) {
            maxNanos = elapsedNanos;
        }
        totalNanos += elapsedNanos;
        count++;

        // With logEvery 100 this logs at calls 100, 200 and so on; the average is total/count in
        // integer nanoseconds, then divided by 1000.
        if (logEvery > 0 && count % logEvery == 0) {
            Log.i(TAG, "Time sampled: " + label +
                    " calls=" + count +
                    " totalTimeMcs=" + totalNanos / 1000 +
                    " avgMcs=" + (totalNanos / count) / 1000 +
                    " max=" + maxNanos / 1000);
        }
    }

    public long getTotalNanos() {
        return totalNanos;
    }

    public long getCount() {
        return count;
    }
}
