/*
 * Maps a nanosecond count to one of 128 buckets, each 2^35 ns (about 34.4 s) wide.
 */
package one.transport.core;

final class NanoBits {
    public static int bucketIndex(long nanos) {
        return (int) (nanos >>> 35) & 127;
    }
}
