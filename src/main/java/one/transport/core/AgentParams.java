/*
 * Holds what a UdpAgent needs to start: its event loop, bind address, a Span whose start and end
 * become socket buffer sizes, and a new single-consumer inbox queue.
 */
package one.transport.core;

import java.net.InetSocketAddress;

import one.transport.concurrent.SingleConsumerQueue;
import one.transport.concurrent.TimedChannel;

final class AgentParams {

    public TimedChannel<Object[]> queue;
    public Span config;
    public final ChannelEventLoop engine;
    public InetSocketAddress address;

    public AgentParams(ChannelEventLoop engine, InetSocketAddress address, Span config) {
        this.queue = SingleConsumerQueue.create();
        this.config = new Span();
        this.engine = engine;
        this.address = address;
        this.config = config;
    }
}
