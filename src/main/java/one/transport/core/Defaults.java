/*
 * Holds shared constants for the transport: two deprecated charsets, times and intervals stored as
 * nanoseconds via TimeUnit, a buffer size and integer tags built from ASCII strings by
 * BigEndianCodec, and shared empty arrays. All are static finals, set once during class
 * initialization.
 */
package one.transport.core;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import one.transport.util.BigEndianCodec;

public class Defaults {
//Encoding

    @Deprecated
    public static final Charset legacyCharset = Charset.forName("");

    @Deprecated
    public static final Charset fallbackCharset = Charset.forName("");

//Times

    /**
     * 5 minutes in nanos
     */
    public static final long idleTimeoutNanos = TimeUnit.MINUTES.toNanos(5L);

    /**
     * 10 ms in nanos
     */
    public static final long tickNanos = TimeUnit.MILLISECONDS.toNanos(10L);

    /**
     * 50 ms in nanos
     */
    public static final long shortTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(50L);

    /**
     * 3 sec in nanos
     */
    public static final long requestTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(3000L);

    public static final int defaultBufferSize = BigEndianCodec.unsignedShortFromAscii("");
    public static final int streamTag = BigEndianCodec.intFromAscii("");
    public static final int extendedTag = BigEndianCodec.intFromAscii("");
    public static final int byteTag = BigEndianCodec.intFromAscii("");
    public static final int trailerTag = BigEndianCodec.intFromAscii("");
    public static final int listTag = BigEndianCodec.intFromAscii("");
    public static final int requestTag = BigEndianCodec.intFromAscii("");
    public static final int beaconTag = BigEndianCodec.intFromAscii("");
    public static final int resumeTag = BigEndianCodec.intFromAscii("");
    public static final int ackTag = BigEndianCodec.intFromAscii("");

    /**
     * 10 sec in nanos
     */
    public static final long handshakeTimeoutNanos = TimeUnit.SECONDS.toNanos(10);
    /**
     * 30 sec in nanos
     */
    public static final long readTimeoutNanos = TimeUnit.SECONDS.toNanos(30);
    /**
     * 5 sec in nanos
     */
    public static final long pingIntervalNanos = TimeUnit.SECONDS.toNanos(5);
    /**
     * 10 sec in nanos
     */
    public static final long writeTimeoutNanos = TimeUnit.SECONDS.toNanos(10);
    /**
     * 20 sec in nanos
     */
    public static final long closeTimeoutNanos = TimeUnit.SECONDS.toNanos(20);
    /**
     * 20 sec in nanos
     */
    public static final long keepAliveNanos = TimeUnit.SECONDS.toNanos(20);
    /**
     * 500 ms in nanos
     */
    public static final long reconnectDelayNanos = TimeUnit.MILLISECONDS.toNanos(500L);
    /**
     * Multiplying before dividing keeps precision: 2 * 20 s is 40_000_000_000 ns, and dividing by
     * 3 gives 13_333_333_333 ns, about 13.3 s, whereas dividing first would give 13_333_333_332.
     * keepAliveNanos is declared above, so it is already set when this line runs.
     */
    public static final long refreshIntervalNanos = 2 * keepAliveNanos / 3;
    /**
     * Zero-length arrays have no elements to change, so these single instances can be shared
     * wherever an empty array is needed.
     */
    public static final byte[] emptyBytes = new byte[0];
    public static final Object[] emptyObjects = new Object[0];
    public static final String[] emptyStrings = new String[0];
}
