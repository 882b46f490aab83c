package one.transport.core;

import one.transport.c.cipher.CompressionMode;

/**
 * Options of one request stream. Each with-method returns a changed copy.
 */
public final class RequestOptions {
    /** Handler name the peer routes the request to. */
    String name;
    /** Key source; null sends the request unencrypted. */
    ConnectionSource keySource;
    /** Compression applied to the request body. */
    CompressionMode transform;
    /** Compression the response may use. */
    CompressionMode filter;
    /** 0..15, the high nibble of the stream id. */
    int priority;

    public RequestOptions() {
    }

    private RequestOptions(RequestOptions o) {
        this.name = o.name;
        this.keySource = o.keySource;
        this.transform = o.transform;
        this.filter = o.filter;
        this.priority = o.priority;
    }

    public RequestOptions withName(String name) {
        RequestOptions o = new RequestOptions(this);
        o.name = name;
        return o;
    }

    public RequestOptions withKeySource(ConnectionSource keySource) {
        RequestOptions o = new RequestOptions(this);
        o.keySource = keySource;
        return o;
    }

    public RequestOptions withTransform(CompressionMode transform) {
        RequestOptions o = new RequestOptions(this);
        o.transform = transform;
        return o;
    }

    public RequestOptions withFilter(CompressionMode filter) {
        RequestOptions o = new RequestOptions(this);
        o.filter = filter;
        return o;
    }

    public RequestOptions withPriority(int priority) {
        RequestOptions o = new RequestOptions(this);
        o.priority = priority;
        return o;
    }
}
