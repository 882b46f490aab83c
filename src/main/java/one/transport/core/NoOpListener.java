/*
 * Transport listener whose five callbacks all return without acting; it keeps no state, so a
 * single shared instance serves every use.
 */
package one.transport.core;

import one.transport.core.util.SendWindow;

public class NoOpListener implements TransportListener {
    public static final NoOpListener instance = new NoOpListener();

    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void onStats(TransferStats stats) {
    }

    @Override
    public void onPacket(Signal signal) {
    }

    @Override
    public void onResponse(Reset reset) {
    }

    @Override
    public void onRead(SendWindow window) {
    }
}
