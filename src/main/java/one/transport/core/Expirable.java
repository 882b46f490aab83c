package one.transport.core;

/**
 * Clock.Deadline never returns more than one hour, and returns zero or less once expired.
 */
public interface Expirable {

    // Returns remaining delay in milliseconds
    long remainingDelay();

}
