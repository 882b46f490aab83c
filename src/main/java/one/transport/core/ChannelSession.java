package one.transport.core;

/**
 * Channel that was created by channel factory.
 */
public interface ChannelSession extends ChannelHandler {

	/**
	 * Invoked after the channel is open.
	 */
    void open();
}
