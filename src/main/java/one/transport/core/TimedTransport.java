package one.transport.core;

public interface TimedTransport extends Transport {

    /**
     * RequestManager sends this value as the con.ref header and as the trace offset.
     */
    long getDeadline();
}
