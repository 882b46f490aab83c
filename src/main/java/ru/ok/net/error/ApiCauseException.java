/*
 * Checked API error built either from a cause text, shown as "Cause: <text>", or by wrapping
 * another exception.
 */
package ru.ok.net.error;

public class ApiCauseException extends BaseApiException {
    public ApiCauseException(String cause) {
        // Example: "timeout" becomes the message "Cause: timeout".
        super(String.format("Cause: %s", cause));
    }

    public ApiCauseException(Exception cause) {
        super(cause);
    }
}
