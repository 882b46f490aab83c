/*
 * An API exception raised while building a request, carrying a message and its underlying cause.
 */
package ru.ok.api.request.builder;

import ru.ok.net.error.ApiException;

public final class RequestException extends ApiException {
    public RequestException(String message, Exception cause) {
        super(message, cause);
    }
}
