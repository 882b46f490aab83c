package one.transport.core;

import one.transport.c.chain.Subscribable;

public class NoOpConnection implements ConnectionHandler {
    public static final NoOpConnection instance = new NoOpConnection();

    @Override
    public void onOpen() {
    } //end of onOpen

    @Override
    public void onSession(TimedTransport transport) {
    } //end of onSession

    @Override
    public void onFrame(short signature, Subscribable<InboundFrame> frames) {
    } //end of onFrame
}
