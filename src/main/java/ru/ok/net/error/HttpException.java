/*
 * API error whose message gives the HTTP status code and the reason text.
 */
package ru.ok.net.error;

import java.util.Locale;

public final class HttpException extends BaseApiException {

    public HttpException(int httpCode, String message) {
        // Example: code 404 with "Not Found" gives "HTTP RESULT: 404. Error reason: Not Found";
        // the default locale decides how the digits are written.
        super(String.format(Locale.getDefault(), "HTTP RESULT: %d." + " " + "Error reason: %s", httpCode, message));
    }
}
