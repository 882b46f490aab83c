package one.transport.core;

/**
 * Counters of the send side for one reporting period: packets by kind and reset timings.
 */
public class Reset {
    public int dataCount;
    public int dropCount;
    public int syncCount;
    public int stateCount;
    public int resetDelay;
    public int resetRetryDelay;
    public int resetCount;
    public int xmitDelay;
    public int msDelay;
    public int rrDelay;
    public int channelCount;
    public int pendingCount;
}
