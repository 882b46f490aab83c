/*
 * Holds per-channel settings in copy-on-write style: each with method builds a shallow copy
 * through the private copy constructor, changes one field on the copy and returns it, so the
 * receiver and any earlier option objects are never modified.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import one.transport.c.cipher.CompressionMode;

public class ChannelOptions {
    String name;
    ChannelFactory factory;
    CompressionMode inbound;
    CompressionMode outbound;
    ConnectionSource keySource;
    Executor executor;

    /**
     * Creates options with every field null: no name, factory, compression modes, key source or
     * executor.
     */
    public ChannelOptions() {}

    /**
     * Shallow copy: the factory, key source and executor objects are shared with the source.
     */
    private ChannelOptions(ChannelOptions o) {
        this.name = o.name;
        this.factory = o.factory;
        this.inbound = o.inbound;
        this.outbound = o.outbound;
        this.keySource = o.keySource;
        this.executor = o.executor;
    }

    /**
     * Returns a new object, so the result must be kept; calling withName without using its return
     * value changes nothing on this instance.
     */
    public ChannelOptions withName(String name) {
        ChannelOptions o = new ChannelOptions(this);
        o.name = name;
        return o;
    }

    public ChannelOptions withExecutor(Executor executor) {
        ChannelOptions o = new ChannelOptions(this);
        o.executor = executor;
        return o;
    }

    public ChannelOptions withFactory(ChannelFactory factory) {
        ChannelOptions o = new ChannelOptions(this);
        o.factory = factory;
        return o;
    }
}
