/*
 * Contract for a datagram socket: its bound local port, filling cache records with received
 * datagrams, sending byte ranges to IPv4 endpoints, and closing without a checked exception.
 */
package one.transport.datagram;

import java.io.Closeable;
import java.io.IOException;

import one.transport.core.CacheRecord;
import one.transport.core.Ipv4Endpoint;

public interface DatagramEndpoint extends Closeable {

    int port();

    int receive(CacheRecord[] cache) throws IOException;

    void send(Ipv4Endpoint receiver, byte[] data, int len);

    @Override
    void close();

}
