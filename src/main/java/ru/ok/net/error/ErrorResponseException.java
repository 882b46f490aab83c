/*
 * Checked exception for an error reply, holding its code, reason, URL, field, data and optional
 * ErrorInfo; the reason is also the exception message. Equality and hashing use only the code and
 * reason.
 */
package ru.ok.net.error;

import android.text.TextUtils;

import ru.ok.net.error.details.ErrorInfo;

public final class ErrorResponseException extends BaseApiException {
    /**
     * Code and reason are the only fields that decide equals and hashCode.
     */
    private final int errorCode;
    private final String reason;
    /**
     * Stores the verifyUrl argument and is read back by getVerifyUrl.
     */
    private final String title;
    /**
     * Stores the errorField argument and is read back by getErrorField.
     */
    private final String description;
    private final String data;
    private final ErrorInfo errorInfo;

    public ErrorResponseException(int errorCode, String reason, String verifyUrl, String errorField, String errorData) {
        super(reason);
        this.errorCode = errorCode;
        this.reason = reason;
        this.title = verifyUrl;
        this.description = errorField;
        this.data = errorData;
        // This constructor leaves error details absent, so getErrorInfo returns null.
        this.errorInfo = null;
    }

    public ErrorResponseException(int errorCode, String reason, String verifyUrl, String errorField, String errorData, ErrorInfo errorInfo) {
        super(reason);
        this.errorCode = errorCode;
        this.reason = reason;
        this.title = verifyUrl;
        this.description = errorField;
        this.data = errorData;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }

    public String getVerifyUrl() {
        return title;
    }

    public String getErrorField() {
        return description;
    }

    public String getData() {
        return data;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorResponseException)) {
            return false;
        }
        ErrorResponseException other = (ErrorResponseException) o;
        // TextUtils.equals treats two null reasons as equal, so exceptions with the same code and
        // no reason match.
        return this.errorCode == other.errorCode && TextUtils.equals(reason, other.reason);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, keeping equal exceptions at equal
        // hashes; a null reason adds nothing.
        int hashCode = errorCode * 1243053373;
        if (reason != null) {
            hashCode += reason.hashCode() * -1200867377;
        }
        return hashCode;
    }

    /**
     * Returns false for null input, for any other exception type, and when the stored reason is
     * null, even if the reason asked for is null too.
     */
    public static boolean hasReason(Exception exception, String reason) {
        if (exception instanceof ErrorResponseException) {
            String eReason = ((ErrorResponseException) exception).getReason();
            return eReason != null && eReason.equals(reason);
        }
        return false;
    }
}
