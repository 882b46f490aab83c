/*
 * API error that can be made with nothing or around another exception.
 */
package ru.ok.net.error;

public class GenericApiException extends ApiException {
    public GenericApiException() {
    }

    public GenericApiException(Exception e) {
        super(e);
    }
}
