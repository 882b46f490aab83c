/*
 * Turns a fixed deadline into a remaining delay that a later tick can push forward. Each Deadline
 * is set at creation to now plus delay. If tick has since recorded a time whose value plus the
 * offset is later than that deadline, that later moment counts as the deadline.
 */
package one.transport.core;

import java.util.concurrent.TimeUnit;

final class Clock {

    private static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Starts one hour in the past, so before the first tick the floor lastTick plus offset lies an
     * hour behind creation time.
     */
    private volatile long lastTick = System.currentTimeMillis() - MAX_AGE_MILLIS;

    void tick() {
        lastTick = System.currentTimeMillis();
    }

    class Deadline implements Expirable {
        private final long deadline;
        private final long offset;

        Deadline(long delay, long offset) {
            this.offset = offset;
            this.deadline = System.currentTimeMillis() + delay;
        }

        @Override
        public long remainingDelay() {
            long deadline = this.deadline;
            long lastTick = Clock.this.lastTick + this.offset;
            // Not earlier than the last tick plus the offset
            if (deadline - lastTick < 0) {
                deadline = lastTick;
            }

            // Negative once the deadline has passed and never above one hour. For example, a floor
            // two hours ahead still yields 3600000.
            return Math.min(deadline - System.currentTimeMillis(), MAX_AGE_MILLIS);
        }

    }


}
