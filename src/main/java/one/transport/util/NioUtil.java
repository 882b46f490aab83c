/*
 * Opens non-blocking TCP connections registered with a selector, and closes channels while
 * discarding the IOException.
 */
package one.transport.util;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Utility class to build TCP connections using NIO.
 */
public final class NioUtil {

    /**
     * The connect is only started; the caller waits for OP_CONNECT on the returned key and then
     * completes it with finishConnect. Returns null if the channel cannot be opened, configured,
     * connected or registered.
     */
    public static SelectionKey connectNonBlocking(final Selector selector, final SocketAddress to) {
        try {
            final SocketChannel channel = SocketChannel.open();
            try {
                final Socket socket = channel.socket();
                // Nagle's algorithm stays on, and a zero linger time makes close drop unsent data
                // and reset the connection.
                socket.setTcpNoDelay(false);
                socket.setSoLinger(true, 0);
                socket.setSendBufferSize(1 << 17); // 128 KB
                channel.configureBlocking(false);
                channel.connect(to);
                return channel.register(selector, SelectionKey.OP_CONNECT);
            } catch (IOException connectError) {
                // A channel that was opened but failed setup is closed so it does not leak.
                channel.close();
            }
        } catch (IOException selectorError) {
            // opening or closing the channel failed
        }
        return null;
    }

    public static void closeQuietly(Channel channel) {
        try {
            channel.close();
        } catch (IOException ignore) {
        }
    }

}
