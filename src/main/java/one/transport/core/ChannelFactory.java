package one.transport.core;

/**
 * Creates channel sessions.
 */
public interface ChannelFactory {

	/**
	 * Creates a new channel using the given writer.
	 *
	 * @return a new channel listener
	 */
    ChannelSession create(ChannelExecutor writer);
}
