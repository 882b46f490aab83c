package one.transport.core;

/**
 * Counters of the receive side for one reporting period.
 */
public class Signal {
    public int lookups;
    public int hits;
    public int pings;
    public int dataFrames;
    public int acks;
    public int closes;
    public int readDelay;
    public int readCount;
    public int readPending;
    public int readHeaders;
}
