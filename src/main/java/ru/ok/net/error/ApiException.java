/*
 * Checked root of the API error types, offering message, cause, and combined constructors.
 */
package ru.ok.net.error;

public abstract class ApiException extends Exception {

    protected ApiException() {

    }

    /**
     * Package-private, so only classes in this package can create an exception carrying just a
     * message or just a cause.
     */
    ApiException(String msg) {
        super(msg);
    }

    ApiException(Exception cause) {
        super(cause);
    }

    protected ApiException(String msg, Exception cause) {
        super(msg, cause);
    }
}
