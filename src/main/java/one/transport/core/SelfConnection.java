/*
 * Connection handler that ignores every event and returns itself as its own node.
 */
package one.transport.core;

public class SelfConnection extends NoOpConnection implements NodeProvider {
    @Override
    public ConnectionHandler getNode() {
        return this;
    }
}
