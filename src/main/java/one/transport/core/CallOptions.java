package one.transport.core;

/**
 * Provides stream timeout options.
 * 
 */
public final class CallOptions {
    /**
     * -1 marks a value as unset.
     */
    long timeout = Integer.MAX_VALUE;
    long firstTimeout = -1;
    long idleTimeout = -1;
    
    /**
     * Creates a new CallOptions instance.
     */
    public CallOptions() { }
    
    private CallOptions(CallOptions parent) {
        this.timeout = parent.timeout;
        this.firstTimeout = parent.firstTimeout;
        this.idleTimeout = parent.idleTimeout;
    }
    
    /**
     * Each with-method returns a changed copy and leaves the receiver untouched, so instances can
     * be shared.
     */
    public CallOptions withTimeout(long value) {
        CallOptions options = new CallOptions(this);
        options.timeout = value;
        
        return options;
    }
    
    public CallOptions withFirstTimeout(long value) {
        CallOptions options = new CallOptions(this);
        options.firstTimeout = value;
        
        return options;
    }
    
    public CallOptions withIdleTimeout(long value) {
        CallOptions options = new CallOptions(this);
        options.idleTimeout = value;
        
        return options;
    }

    /**
     * Gets the stream timeout.
     * 
     * @return the timeout
     */
    long getTimeout() {
        return timeout;
    }

    /**
     * Gets the initial packet timeout, falling back to the stream timeout.
     * 
     * @return the initial packet timeout
     */
    long effectiveFirstTimeout() {
        // Zero or a negative value counts as unset: firstTimeout -1 with timeout 5000 yields 5000.
        return firstTimeout <= 0 ? timeout : firstTimeout;
    }
}
