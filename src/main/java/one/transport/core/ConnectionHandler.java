/*
 * Callbacks for a connection opening, gaining a timed session transport, and receiving frame
 * streams tagged with a signature.
 */
package one.transport.core;

import one.transport.c.chain.Subscribable;

public interface ConnectionHandler {
    void onOpen();

    void onSession(TimedTransport transport);

    void onFrame(short signature, Subscribable<InboundFrame> frames);
}
