package media.player.util;

/**
 * The player's progress tick interval in milliseconds, shared by every player: 500 ms unless set
 * otherwise (e.g. shorter for smoother progress bars).
 */
public final class SchedulerProvider {
    public static final Companion Companion = new Companion();

    private SchedulerProvider() {
    }

    public static final class Companion {
        private volatile long intervalMs = 500L;

        private Companion() {
        }

        public long get() {
            return intervalMs;
        }

        public void set(long intervalMs) {
            this.intervalMs = intervalMs;
        }
    }
}
