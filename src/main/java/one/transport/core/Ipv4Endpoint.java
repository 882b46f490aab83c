/*
 * Holds an IPv4 endpoint as an int address and a short port. The InetAddress is built from that
 * int on first use and cached. fromSocketAddress fills all four fields from a resolved IPv4 socket
 * address and rejects anything else with IllegalArgumentException. sameEndpoint and hashCode use
 * only the int and the port.
 */
package one.transport.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/*
 * IPv4 endpoint
 */
public class Ipv4Endpoint {
    public int     ipv4;
    public short   port;

    public InetAddress address;
    public InetSocketAddress socketAddress;

    public InetAddress getAddress() {
        InetAddress address = this.address;
        if (address == null) {
            byte[] addr = new byte[4];
            int ipv4 = this.ipv4;
            // Unpacks the int in big-endian order, so 0x0A000001 becomes 10.0.0.1.
            addr[0] = (byte) ((ipv4 >>> 24) & 0xFF);
            addr[1] = (byte) ((ipv4 >>> 16) & 0xFF);
            addr[2] = (byte) ((ipv4 >>> 8) & 0xFF);
            addr[3] = (byte) (ipv4 & 0xFF);
            try {
                address = Inet4Address.getByAddress(addr);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            // Cached, so later calls return the same object. An endpoint filled in by
            // fromSocketAddress starts with it already set.
            this.address = address;
        }
        return address;
    }

    @Override
    public int hashCode() {
        // The short port is sign-extended before the XOR, so ports above 32767 flip the high bits
        // of the address.
        return this.ipv4 ^ this.port;
    }

    public static boolean sameEndpoint(Ipv4Endpoint left, Ipv4Endpoint right) {
        if (left == null) {
            return right == null;
        }
        if (right == null) {
            return false;
        }
        // Compares only the numeric address and port, not the cached objects. Two nulls count as
        // the same endpoint.
        return left.ipv4 == right.ipv4 && left.port == right.port;
    }

    public static Ipv4Endpoint fromSocketAddress(SocketAddress socketAddress) {
        if (socketAddress == null) {
            throw new IllegalArgumentException("null");
        }
        if (!(socketAddress instanceof InetSocketAddress)) {
            throw new IllegalArgumentException(socketAddress.getClass().toString());
        }
        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        InetAddress address = inetSocketAddress.getAddress();
        if (!(address instanceof Inet4Address)) {
            throw new IllegalArgumentException(address == null ? "unresolved" : address.getClass().toString());
        }

        Ipv4Endpoint endpoint = new Ipv4Endpoint();
        // Takes the address int from Inet4Address.hashCode, which in the JDK packs the four
        // address bytes big-endian, the same layout getAddress unpacks.
        endpoint.ipv4 = address.hashCode();
        // Ports above 32767 are stored as negative shorts, e.g. 40000 becomes -25536. Both sides
        // of sameEndpoint use the same cast.
        endpoint.port = (short) inetSocketAddress.getPort();
        endpoint.address = address;
        endpoint.socketAddress = inetSocketAddress;

        return endpoint;
    }

}
