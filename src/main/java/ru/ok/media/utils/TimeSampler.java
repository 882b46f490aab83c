/*
 * Accumulates elapsed nanoseconds between start and stop, keeping count, total and maximum, and
 * logs a summary every sampleInterval recordings.
 */
package ru.ok.media.utils;

public class TimeSampler implements Startable {
    private final long sampleInterval;
    private final String label;
    private final static String TAG = "ru.ok.media.utils.z";
    private long callCount;
    private long totalTime;
    private long startTime;
    private long maxTime;

    public TimeSampler() {
        // A non-positive interval such as -1 turns off the periodic log.
        this(-1, null);
    }

    private void record(long intervalNs) {
        if (intervalNs > maxTime) {
            maxTime = intervalNs;
        }
        totalTime += intervalNs;
        callCount++;
        if (sampleInterval > 0 && callCount % sampleInterval == 0) {
            // Values are divided by 1000 to print microseconds, e.g. 1,500,000 ns over 3 calls
            // prints avgMcs=500.
            android.util.Log.i(TAG, "Time sampled: " + label + " calls=" + callCount + " totalTimeMcs=" + (totalTime / 1000) + " avgMcs=" + (totalTime / callCount / 1000) + " max=" + (maxTime / 1000));
        }
    }

    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public void start() {
        startTime = System.nanoTime();
    }

    @Override
    public void stop() {
        // Stop before any start records nothing; startTime is not cleared, so a second stop
        // measures again from the same start.
        if (startTime > 0) {
            record(System.nanoTime() - startTime);
        }
    }

    public TimeSampler(long sampleInterval, String label) {
        this.sampleInterval = sampleInterval;
        this.label = label;
    }

    public long getCallCount() {
        return callCount;
    }
}
