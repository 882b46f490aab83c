/*
 * Holds timestamped media samples in arrival order, bounded by both time span and count, and keeps
 * the head on a key frame. add() appends a sample; when the span from first to last sample exceeds
 * maxDuration, or the count exceeds maxSize, it drops head samples down to trimPercent of that
 * limit and then discards non-key samples until a key frame leads. Until such a key frame arrives,
 * incoming non-key samples are rejected. pollUntil() hands out samples due by a playback time and
 * skips stale ones.
 */
package ru.ok.media.utils;

import java.util.ArrayDeque;
import java.util.Deque;

public class BoundedSampleQueue<Entry extends BoundedSampleQueue.Sample> {

    private final int maxSize;
    private final int maxDuration;
    private final int trimPercent;

    private Deque<Entry> queue = new ArrayDeque<Entry>();
    private boolean waitingForKeyFrame;

    public BoundedSampleQueue(int maxSize, int maxDuration, int trimPercent) {
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
        this.trimPercent = trimPercent;
    }

    public synchronized void add(Entry sample) {

        // After a trim left no leading key frame, only a key frame can restart the queue, and
        // accepting it clears the flag.
        if (waitingForKeyFrame && !sample.isKeyFrame()) {
            return;
        } else {
            waitingForKeyFrame = false;
        }

        queue.add(sample);

        boolean dropPrefix = false;

        if (getDuration() > maxDuration) {
            // Trims to trimPercent of the limit rather than just under it, so trimming does not
            // repeat on every add; e.g. maxDuration 5000 and trimPercent 80 drop head samples
            // until the span is at most 4000 ms, or the queue is empty.
            do {
                queue.poll();
            } while (getDuration() > (maxDuration * trimPercent) / 100);
            dropPrefix = true;
        }

        // Same scheme by count: maxSize 100 and trimPercent 50 drop head samples until 50 remain.
        if (queue.size() > maxSize) {
            do {
                queue.poll();
            } while (queue.size() > (maxSize * trimPercent) / 100);
            dropPrefix = true;
        }

        if (dropPrefix) {
            dropUntilKeyFrame();
        }
    }

    /**
     * The flag stays set when the queue empties without reaching a key frame, so add() then waits
     * for one.
     */
    private void dropUntilKeyFrame() {
        waitingForKeyFrame = true;
        for (Entry entry = queue.peek(); entry != null; entry = queue.peek()) {
            if (entry.isKeyFrame()) {
                waitingForKeyFrame = false;
                break;
            } else {
                queue.poll();
            }
        }
    }

    public synchronized Entry poll() {
        return queue.poll();
    }

    /**
     * Returns the head only if its time is at most timeMs, and null if the queue is empty or the
     * head is still ahead; with timeMs 5000 a head at 3900 is discarded, one at 4500 is returned.
     */
    public synchronized Entry pollUntil(int timeMs) {

        for (Entry entry = queue.peek(); entry != null; entry = queue.peek()) {

            if (entry.getTimeMs() < timeMs - 1000) {
                // Too late: drop it and skip ahead to the next key frame.
                queue.poll();
                dropUntilKeyFrame();
            } else if (entry.getTimeMs() <= timeMs) {
                return queue.poll();
            } else {
                break;
            }
        }

        return null;
    }

    /**
     * The span between the first and last sample times, not a sum of durations; 0 for an empty or
     * single-sample queue.
     */
    public synchronized int getDuration() {
        Entry last = queue.peekLast();
        Entry first = queue.peekFirst();
        return first != null && last != null ? last.getTimeMs() - first.getTimeMs() : 0;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    /**
     * Base type for queued items; the queue reads only the time and key-frame flag.
     */
    public static class Sample {

        private final int timeMs;
        private final boolean keyFrame;

        public Sample(int timeMs, boolean keyFrame) {
            this.timeMs = timeMs;
            this.keyFrame = keyFrame;
        }

        public int getTimeMs() {
            return timeMs;
        }

        public boolean isKeyFrame() {
            return keyFrame;
        }
    }
}
