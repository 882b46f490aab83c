/*
 * Gathers client settings through chained setters that change this builder in place and return it,
 * so calls such as setSecure(true).setVerbose(true) act on one object. Fields not set keep the
 * defaults below.
 */
package one.transport.core;

import java.net.InetAddress;

public class ClientConfigBuilder {

    /**
     * The proxy and its port are only set together, through setProxy.
     */
    ResultFactory proxy = null;
    int proxyPort = 0;

    boolean secure = false;
    boolean verbose = false;

    /**
     * Defaults are one thread, no retries, a port of -1 and a single connection.
     */
    int threads = 1;
    int retries = 0;

    int port = -1;
    InetAddress localAddress = null;

    /**
     * Starts as the shared no-op listener, so a strategy is always present even if setStrategy is
     * never called.
     */
    TransportListener strategy = NoOpListener.instance;
    ConnectOptions options = new ConnectOptions();

    Span bufferPool = new Span();
    NodeProvider pipeline = new SelfConnection();

    boolean debug = false;
    int maxConnections = 1;

    // ------------------------------
    // Setters
    // ------------------------------

    public ClientConfigBuilder setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    public ClientConfigBuilder setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public ClientConfigBuilder setStrategy(TransportListener strategy) {
        this.strategy = strategy;
        return this;
    }

    public ClientConfigBuilder setOptions(ConnectOptions options) {
        this.options = options;
        return this;
    }

    public ClientConfigBuilder setProxy(ResultFactory proxy, int port) {
        this.proxy = proxy;
        this.proxyPort = port;
        return this;
    }

}
