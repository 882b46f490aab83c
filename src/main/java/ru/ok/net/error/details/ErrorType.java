/*
 * Kinds of error detail that ErrorInfo carries; ErrorInfo parcels them by ordinal, so constant
 * order matters.
 */
package ru.ok.net.error.details;

public enum ErrorType {
    AUTH_TWO_FA,
    UNBLOCK_REQUIRED,
    VERIFY_REQUIRED,
    UNKNOWN;
}
