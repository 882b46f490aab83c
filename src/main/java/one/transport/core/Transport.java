/*
 * Base for transports. The package-private constructor means only classes in this package can
 * extend it. The default policy is Policy.DEFAULT, and onConnect and subscribe do nothing unless
 * overridden.
 */
package one.transport.core;

import java.io.Closeable;
import java.util.Collection;

import one.transport.balancer.ServerConfig;

public abstract class Transport implements Closeable {

    Transport() {
    }

    Policy defaultPolicy() {
        return Policy.DEFAULT;
    }

    abstract Collection<Endpoint> endpoints();

    abstract ScopedStorage.Scope2 stats();

    void onConnect(ServerConfig serverConfig) {
    }

    public abstract void close();

    public abstract TransportClient getClient();

    public void subscribe(String tag, Listener<String> listener) {
    }

}
