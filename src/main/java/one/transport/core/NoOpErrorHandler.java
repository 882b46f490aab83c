/*
 * Error handler that ignores every error, offered as one shared instance.
 */
package one.transport.core;

public class NoOpErrorHandler implements ErrorHandler {

    public static final ErrorHandler instance = new NoOpErrorHandler();

    @Override
    public void onError(Throwable error) {
    }
}
