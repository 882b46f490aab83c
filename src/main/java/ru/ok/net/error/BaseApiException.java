/*
 * Package-private base that passes a message or cause up to ApiException for the error types in
 * this package.
 */
package ru.ok.net.error;

abstract class BaseApiException extends ApiException {

    BaseApiException(String msg) {
        super(msg);
    }

    BaseApiException(Exception cause) {
        super(cause);
    }
}
