package one.transport.core;

import one.transport.c.chain.Subscribable;

/**
 * A session as its streams see it (StreamChannel implements it); not the Transport class.
 */
public interface TimedTransport {

    /**
     * RequestManager sends this value as the con.ref header and as the trace offset.
     */
    long getDeadline();

    StreamHandle open(short streamId, Subscribable<OutboundFrame> outputStream);
}
