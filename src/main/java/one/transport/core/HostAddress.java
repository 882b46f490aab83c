/*
 * Stores a host name with optional UDP and TCP ports and converts it to and from a space-separated
 * text form. parse reads the host, then scans the options, keeping only udp: and tcp: values.
 * format writes only positive ports. withUdpPort and withTcpPort copy the address through a
 * Builder with one port changed, and -1 marks a port that is not set.
 */
package one.transport.core;

import java.net.InetSocketAddress;

import one.transport.c.m.e.Strings;

/**
 * Encapsulates a remote host address consisting of a hostname and UDP/TCP ports.
 * Options other than the ports are ignored when parsing.
 * <p>
 * An address can be saved and loaded from a string in the additive format separated
 * by spaces:
 * <p>
 * <tt>
 * hostname [key:value]...
 * </tt>
 * <p>
 * For example:
 * <p>
 * <tt>
 * host.example udp:16219 tcp:16218 foo:bar
 * </tt>
 */
class HostAddress {

    public final String host;
    public final int    udpPort;
    public final int    tcpPort;

    /**
     * Takes fields straight from the builder, so an unparsed address holds whatever the builder
     * held, including a null host.
     */
    public HostAddress(Builder builder) {
        this.host = builder.host;
        this.udpPort = builder.udpPort;
        this.tcpPort = builder.tcpPort;
    }

    /**
     * Leaves this instance unchanged and returns a copy with the new port.
     */
    public HostAddress withUdpPort(int port) {
        Builder builder = new Builder(this);
        builder.udpPort = port;
        return new HostAddress(builder);
    }

    public HostAddress withTcpPort(int port) {
        Builder builder = new Builder(this);
        builder.tcpPort = port;
        return new HostAddress(builder);
    }

    public InetSocketAddress getUdpSocketAddress() {
        // Returns null unless the port is positive, so unset (-1) and zero ports give no socket
        // address.
        return this.udpPort > 0 ? new InetSocketAddress(this.host, this.udpPort) : null;
    }

    public InetSocketAddress getTcpSocketAddress() {
        return this.tcpPort > 0 ? new InetSocketAddress(this.host, this.tcpPort) : null;
    }

    @Override
    public String toString() {
        return format(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HostAddress that = (HostAddress) o;

        if (udpPort != that.udpPort) {
            return false;
        }
        if (tcpPort != that.tcpPort) {
            return false;
        }
        return host.equals(that.host);
    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        result = 31 * result + udpPort;
        result = 31 * result + tcpPort;
        return result;
    }

    public static HostAddress parse(String value) {
        Builder builder = new Builder();

        int offset = value.indexOf(' ');
        // A host must be non-empty and followed by a space. Both "h" and " udp:1" return null, but
        // "h " parses to host h with no ports.
        if (offset <= 0) {
            return null;
        }

        // Parse the hostname
        builder.host = value.substring(0, offset);
        offset++;

        while (offset < value.length()) {
            // The last option runs to the end of the string. For example, "h udp:1 tcp:2" yields
            // the options "udp:1" and "tcp:2".
            int next = value.indexOf(' ', offset);
            if (next < 0) {
                next = value.length();
            }

            String option = value.substring(offset, next);

            // Options other than udp: and tcp: are skipped. A repeated option overwrites the
            // earlier one, so "h udp:1 udp:2" gives UDP 2.
            String portValue = Strings.stripPrefix("udp:", option);
            if (portValue != null) {
                // A non-numeric port such as "udp:x" becomes -1 through parsePort, the same as an
                // unset port.
                builder.udpPort = parsePort(portValue);
            } else {
                portValue = Strings.stripPrefix("tcp:", option);
                if (portValue != null) {
                    builder.tcpPort = parsePort(portValue);
                }
            }

            // Two spaces in a row produce an empty option, which matches neither prefix and is
            // skipped.
            offset = next + 1;
        }

        return new HostAddress(builder);
    }

    public static String format(HostAddress address) {
        StringBuilder builder = new StringBuilder();
        builder.append(address.host);
        // Zero and negative ports are left out. So "h udp:0" parses to UDP 0 but formats as "h ",
        // which parses back to UDP -1.
        if (address.udpPort > 0) {
            builder.append(" udp:").append(address.udpPort);
        }
        if (address.tcpPort > 0) {
            builder.append(" tcp:").append(address.tcpPort);
        }
        if (address.udpPort <= 0 && address.tcpPort <= 0) {
            // parse needs a space after the host
            builder.append(' ');
        }
        return builder.toString();
    }

    protected static int parsePort(String portValue) {
        try {
            return Integer.parseInt(portValue);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public static class Builder {
        int udpPort = -1;
        int tcpPort = -1;

        String host;

        public Builder() {
        }

        public Builder(HostAddress address) {
            this.host = address.host;
            this.udpPort = address.udpPort;
            this.tcpPort = address.tcpPort;
        }
    }

}
