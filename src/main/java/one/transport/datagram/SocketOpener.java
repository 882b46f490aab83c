/*
 * Factory that binds a DatagramEndpoint to a local address and applies a SocketConfig to it.
 */
package one.transport.datagram;

import java.net.InetSocketAddress;
import java.net.SocketException;

public interface SocketOpener {

    DatagramEndpoint open(InetSocketAddress localAddress, SocketConfig config)
            throws SocketException;
}
