package one.transport.core;

/**
 * Responsible for receiving events for a single channel.
 */
public interface ChannelHandler {

    /**
     * Invoked when new data is received.
     *
     * @param data the acquired data
     */
    void onData(byte[] data);

    /**
     * Invoked when the channel is closed.
     */
    void onClose();
}
