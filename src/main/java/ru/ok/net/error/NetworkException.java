/*
 * API error for network failures, keeping both a message and the exception that caused it.
 */
package ru.ok.net.error;

public class NetworkException extends ApiException {

    public NetworkException(String message, Exception e) {
        super(message, e);
    }
}
