/*
 * Declares openStream, which takes an id and outbound frame source.
 */
package one.transport.core;

import one.transport.c.chain.Subscribable;

public interface StreamOpener {

    StreamHandle openStream(short id, Subscribable<OutboundFrame> frameSource);

}
