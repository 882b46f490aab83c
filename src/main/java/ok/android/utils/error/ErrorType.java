/*
 * Coarse error categories that choose the generic message shown for a failure.
 */
package ok.android.utils.error;

public enum ErrorType {
    GENERAL,
    TRANSPORT,
    NO_INTERNET,
    SERVER_NOT_FOUND,
    SERVER_RETURN_ERROR,
    SERVER_BAD_RESPONSE
}
