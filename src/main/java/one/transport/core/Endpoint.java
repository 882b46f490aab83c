/*
 * Holds a host with a TCP and a UDP port, created only through the Builder from of(host). A port
 * of -1 means not set. build refuses an endpoint with neither port set. equals and hashCode
 * compare the host and both ports.
 */
package one.transport.core;

public final class Endpoint {

    private final String host;
    private final int tcpPort;
    private final int udpPort;

    private Endpoint(Builder builder) {
        this.host = builder.host;
        this.tcpPort = builder.tcpPort;
        this.udpPort = builder.udpPort;
    }

    public String getHost() {
        return host;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Endpoint that = (Endpoint) o;

        if (tcpPort != that.tcpPort) {
            return false;
        }
        if (udpPort != that.udpPort) {
            return false;
        }
        return host.equals(that.host);
    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        result = 31 * result + tcpPort;
        result = 31 * result + udpPort;
        return result;
    }

    public static Builder of(String host) {
        return new Builder(host);
    }

    public static class Builder {

        private String host;
        /**
         * Both ports start unset at -1, and build checks for exactly that value.
         */
        private int tcpPort = -1;
        private int udpPort = -1;

        private Builder(String host) {
            this.host = host;
        }

        /**
         * Sets both ports to one value, e.g. withPort(16218) gives TCP 16218 and UDP 16218.
         */
        public Builder withPort(int port) {
            withTcpPort(port);
            withUdpPort(port);
            return this;
        }

        public Builder withTcpPort(int port) {
            tcpPort = port;
            return this;
        }

        public Builder withUdpPort(int port) {
            udpPort = port;
            return this;
        }

        public Endpoint build() {
            // Only the case where both ports are unset is rejected, so an endpoint may carry one
            // real port and -1 for the other.
            if (udpPort == -1 && tcpPort == -1) {
                throw new IllegalStateException("tcpPort == -1 && udpPort == -1");
            }
            return new Endpoint(this);
        }
    }
}
