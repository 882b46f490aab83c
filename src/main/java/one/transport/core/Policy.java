/*
 * Each with-method returns a new Policy and leaves the original untouched, and equality compares
 * both bucket and flags.
 */
package one.transport.core;

/**
 * Immutable set of numbered feature flags (0..63) and the rollout bucket they were chosen for.
 */
public final class Policy {

    public static final Policy DEFAULT = new Policy(0, 0L);

    private final int bucket;
    private final long flags;

    private Policy(int bucket, long flags) {
        this.bucket = bucket;
        this.flags = flags;
    }

    public Policy forBucket(int bucket) {
        return new Policy(bucket, flags);
    }

    public Policy withFlag(int flag, boolean value) {
        if (flag < 0 || flag > 63) {
            return this;
        }
        // Out-of-range flags return this instance unchanged; flag 3, for example, gives bit 8, set
        // by OR or cleared by AND with its complement.
        long bit = 1L << flag;
        return new Policy(bucket, value ? flags | bit : flags & ~bit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Policy)) {
            return false;
        }
        Policy that = (Policy) o;
        return bucket == that.bucket && flags == that.flags;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit flags into an int the way Long.hashCode does, then mixes in the bucket.
        return 31 * bucket + (int) (flags ^ (flags >>> 32));
    }
}
