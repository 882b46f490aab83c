/*
 * Two response variants: one carries a chat session, the other carries stream and IPv4 endpoints.
 */
package one.transport.core;

import one.transport.core.Ipv4Endpoint;

public abstract class Response extends RequestLine {

    static class PlainResponse extends Response {
        public ChatSession payload;
    }

    static class StreamResponse extends Response {
        public DatagramEndpoint stream;
        public Ipv4Endpoint payload;
    }

}
