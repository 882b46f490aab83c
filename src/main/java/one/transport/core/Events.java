/*
 * Defines the message classes that the event loop dispatches on by class, each carrying the
 * session or data its handler needs.
 */
package one.transport.core;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;

class Events {

    public static class SlotsUpdate {
        StreamArgs[] slots;
    }

    public static class SessionEvent {
        StreamChannel session;

        SessionEvent(StreamChannel session) {
            this.session = session;
        }
    }

    /**
     * resetInput clears the session's transportFlow and resetOutput clears its flowControl, and
     * the session is removed once both are clear.
     */
    public static class SessionFlags {
        public StreamChannel session;
        public boolean resetInput;
        public boolean resetOutput;
    }

    public static class SessionClose {
        public StreamChannel session;
    }

    public static class PacketBatch {
        public final RequestLine header;
        public final List<HostAddress> items;

        public PacketBatch(RequestLine header, List<HostAddress> items) {
            this.header = header;
            // This is an unmodifiable view, so later changes to the caller's list still show
            // through it.
            this.items = Collections.unmodifiableList(items);
        }

    }

    /**
     * Any address may be null; the loop falls back to localAddress for both the route and the
     * proxy.
     */
    public static class ConnectRequest {
        public long sessionId;
        public ConnectionHandler strategy;

        public SocketAddress localAddress;
        public SocketAddress remoteAddress;
        public SocketAddress proxyAddress;

        public ConnectRequest(long sessionId, ConnectionHandler strategy) {
            this.sessionId = sessionId;
            this.strategy = strategy;
        }

    }
}
