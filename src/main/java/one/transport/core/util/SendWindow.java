package one.transport.core.util;

/**
 * Retransmission counters of the send windows for one reporting period.
 */
public class SendWindow {
    public int retransmits;
    public int retransDelay;
    public int retransDelayZero;
    public int retransExpired;
    public int retransCount;
    public int retransRecovered;
    public int retransHoles;
    public int retransOverflow;
    public int retransPending;
    public int retransBroken;
    public int retransUnknown;
}
