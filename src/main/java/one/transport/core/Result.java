/*
 * Base result with retryable and cancelled flags, both false unless a subclass overrides them; the
 * package-private constructor keeps subclasses inside this package.
 */
package one.transport.core;

public abstract class Result extends RequestLine {

    Result() {

    }

    public boolean isRetryable() {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    static class FailureResult extends Result {
        public Response.StreamResponse streamResponse;

        @Override
        public boolean isRetryable() {
            return true;
        }
    }

    static class SuccessResult extends Result {
        public Response.PlainResponse plainResponse;

        @Override
        public boolean isCancelled() {
            return true;
        }
    }

}
