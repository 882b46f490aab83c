package app.transport.channel;

import app.util.ExponentialSmoother;
import app.util.Stopwatch;

/**
 * Estimates the ratio between remote and local timestamp progress
 */
public class BandwidthEstimator {
    private final ExponentialSmoother upFilter;
    private final ExponentialSmoother downFilter;

    private long lastRemoteTime;
    private long lastLocalTime;
    private final Stopwatch stopwatch = new Stopwatch();


    public BandwidthEstimator(float upFactor, float downFactor) {
        stopwatch.startIfNotStarted();
        upFilter = new ExponentialSmoother(upFactor);
        downFilter = new ExponentialSmoother(downFactor);
    }

    public BandwidthEstimator() {
        // The up filter is given a larger factor than the down filter.
        this(0.3f, 0.05f);
    }

    /**
     * Provide timestamp pairs to refine ratio estimate.
     *
     * @return -1 if not enough data to give ratio estimate, or the ratio estimate.
     *
     * If a filter would go negative with the sample, the sample is not added
     */
    public float estimateRatio(long remoteTime, long localTime) {
        // A step backwards returns -1 and keeps the old reference pair.
        if (remoteTime < lastRemoteTime || localTime < lastLocalTime) {
            return -1; // Not enough data or overflow
        }
        long remoteRange = remoteTime - lastRemoteTime;
        long localRange = localTime - lastLocalTime;
        long diffRange = remoteRange - localRange;
        // Steps outside these bounds restart the reference at this pair and restart the timer,
        // rather than producing a sample.
        if (remoteRange < -1000 || diffRange < -1000
                || remoteRange > 500000L || diffRange > 500000L
                || diffRange > remoteRange) {
            lastRemoteTime = remoteTime;
            lastLocalTime = localTime;
            stopwatch.start();
            return -1; // Out of range, restart from this pair
        }
        long millis = stopwatch.elapsed();
        // The reference is kept until more than 100 ms have passed, so each sample spans at least
        // that long.
        if (remoteRange <= 0 || localRange <= 0 || millis <= 100) {
            // If local or remote range is zero or negative, dont do any estimate updates
            return -1;
        }
        // Remote 1000 and local 900 give (1000 - 900) / 1000 = 0.1.
        float ratio = diffRange / (float) remoteRange;

        // A sample that would take a filter below zero is returned but not applied, and the
        // reference pair stays. For the up filter this holds only within 5000 ms of the reference.
        if (downFilter.smooth(ratio) < 0) {
            return ratio; // ignore
        }

        if (upFilter.smooth(ratio) < 0 && millis < 5000) {
            return ratio; // ignore for now, only after 5s it would be updated
        }

        upFilter.update(ratio);
        downFilter.update(ratio);

        lastRemoteTime = remoteTime;
        lastLocalTime = localTime;
        stopwatch.start();

        return ratio;
    }

    /**
     * Return upward estimate of ratio between local and remote time progress.
     */
    public float getUpEstimate() {
        return upFilter.getValue();
    }

    /**
     * Return downward estimate of ratio between local and remote time progress.
     */
    public float getDownEstimate() {
        return downFilter.getValue();
    }
}
