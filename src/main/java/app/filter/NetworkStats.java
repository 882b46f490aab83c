package app.filter;

/**
 * Network figures of a publishing connection: path MTU in bytes, packet loss and overhead as
 * fractions (0.0157 = 1.57 %), round trip time in seconds.
 */
public final class NetworkStats {
    public final int mtu;
    public final double loss;
    public final double rtt;
    public final double overhead;

    public NetworkStats(int mtu, double loss, double rtt, double overhead) {
        this.mtu = mtu;
        this.loss = loss;
        this.rtt = rtt;
        this.overhead = overhead;
    }
}
