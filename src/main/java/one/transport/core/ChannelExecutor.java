package one.transport.core;

import java.util.concurrent.Executor;

/**
 * Responsible for writing data to a single channel.
 */
public interface ChannelExecutor extends Executor {

	/**
	 * Sends data to the channel.
	 *
	 * @param data the data to be sent
	 */
    void send(byte[] data);
}
