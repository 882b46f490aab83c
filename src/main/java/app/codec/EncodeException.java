package app.codec;

/**
 * Exception thrown if an encoder finds something it can't deal with.
 */
public class EncodeException extends IllegalStateException {
    /**
     * Kept here and returned by getCause, because it is not passed to the superclass.
     */
    private Throwable cause;

    EncodeException(String message, Throwable cause) {
        super(message);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
