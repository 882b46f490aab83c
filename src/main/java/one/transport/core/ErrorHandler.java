/*
 * Callback that receives a Throwable reported by other parts of the transport.
 */
package one.transport.core;

public interface ErrorHandler {
    void onError(Throwable cause);
}
