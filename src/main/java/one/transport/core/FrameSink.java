/*
 * Declares send, which takes a stream id and an inbound frame source.
 */
package one.transport.core;

import one.transport.c.chain.Subscribable;

public interface FrameSink {

    void send(short stream, Subscribable<InboundFrame> frameSource);

}
