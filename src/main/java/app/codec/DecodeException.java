package app.codec;

/**
 * Exception thrown if a decoder finds something it can't deal with.
 */
public class DecodeException extends IllegalStateException {
    /**
     * Kept here and returned by getCause, because it is not passed to the superclass.
     */
    private Throwable cause;

    DecodeException(String message, Throwable cause) {
        super(message);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
