/*
 * Opens a java.net.DatagramSocket bound to the given address, applies the positive SocketConfig
 * values and wraps it in a DatagramEndpoint. The wrapper's send fills a reused packet and drops
 * any IOException. Its receive blocks for one datagram, copies the sender's IPv4 address and port
 * into the first cache record, and sets that record's length to the byte count, or to 0 when the
 * sender is not IPv4.
 */
package one.transport.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import one.transport.core.CacheRecord;
import one.transport.core.Ipv4Endpoint;

public class UdpSocketOpener implements SocketOpener {

    public static final SocketOpener INSTANCE = new UdpSocketOpener();

    @Override
    public DatagramEndpoint open(InetSocketAddress localAddress, SocketConfig config)
            throws SocketException {
        DatagramSocket s = new DatagramSocket(localAddress);
        // Zero or negative settings are skipped, so the socket keeps its platform defaults for
        // them.
        if (config.timeout > 0)
            s.setSoTimeout(config.timeout);
        if (config.sendBufferSize > 0)
            s.setSendBufferSize(config.sendBufferSize);
        if (config.receiveBufferSize > 0)
            s.setReceiveBufferSize(config.receiveBufferSize);
        return new UdpEndpoint(s);
    }

    private static class UdpEndpoint implements DatagramEndpoint {

        private final DatagramSocket socket;
        /**
         * Both packets are created once with an empty array and reused on every call; each call
         * rebinds the data, length and address before use.
         */
        private final DatagramPacket receivePacket = new DatagramPacket(new byte[0], 0);
        private final DatagramPacket sendPacket = new DatagramPacket(new byte[0], 0);

        public UdpEndpoint(DatagramSocket socket) {
            this.socket = socket;
        }

        @Override
        public void close() {
            socket.close();
        }

        @Override
        public int port() {
            return socket.getLocalPort();
        }

        @Override
        public void send(Ipv4Endpoint receiver, byte[] data, int len) {
            sendPacket.setData(data, 0, len);
            sendPacket.setAddress(receiver.getAddress());
            // The port is stored as a signed short, so masking recovers 0..65535; for example a
            // stored -1 becomes port 65535.
            sendPacket.setPort(receiver.port & 0xFFFF);
            try {
                socket.send(sendPacket);
            } catch (IOException e) {
                // send failures are ignored
            }
        }

        public int receiveDatagram(Ipv4Endpoint sender, byte[] data)
                throws IOException {
            // DatagramPacket.receive shrinks the packet length to the datagram it got, so the
            // length is reset to the whole array before each receive.
            receivePacket.setData(data, 0, data.length);
            // Blocks until a datagram arrives; with a positive timeout it throws
            // SocketTimeoutException, an IOException, when none comes in time.
            socket.receive(receivePacket);
            final InetAddress inetAddress = receivePacket.getAddress();
            if (inetAddress instanceof Inet4Address) {
                final int port = receivePacket.getPort();
                sender.ipv4 = inetAddress.hashCode();
                // Narrowed to short, so ports above 32767 are stored negative, e.g. 65535 becomes
                // -1; send masks it back.
                sender.port = (short) port;
                sender.address = inetAddress;
                sender.socketAddress = null;
                return receivePacket.getLength();
            } else {
                return 0; // non-IPv4 senders are ignored
            }
        }

        @Override
        public int receive(CacheRecord[] cache) throws IOException {
            if (cache.length < 1)
                return 0;
            // Only the first record is filled per call, and 1 is reported even when
            // receiveDatagram returned 0 for a non-IPv4 sender.
            cache[0].length = receiveDatagram(cache[0].sender, cache[0].data);
            return 1;
        }
    }

}
