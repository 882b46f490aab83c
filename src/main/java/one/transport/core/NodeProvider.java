package one.transport.core;

/**
 * Provides a connection for nodes to use.
 * 
 */
public interface NodeProvider {
    
    /**
     * Gets the next connection.
     * 
     * @return a connection for use
     */
    public ConnectionHandler getNode();
}
