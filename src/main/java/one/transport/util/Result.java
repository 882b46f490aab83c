/*
 * Holds either a computed value or the Throwable that stopped the computation. Callers test
 * isSuccess or isFailure, since the base class answers false to both and each subclass overrides
 * one. get on a Failure rethrows unchecked errors as they are and wraps checked ones in
 * NoSuchElementException; getError on a Success throws NoSuchElementException.
 */
package one.transport.util;

import java.util.NoSuchElementException;

/**
 * Computing result with meta-information whether the computation
 * has succeeded or not (and what went wrong).
 *
 * @param <T> value
 */
public abstract class Result<T> {

    public static <T> Success<T> success(T value) {
        return new Success<>(value);
    }

    public static <T> Failure<T> failure(Throwable error) {
        return new Failure<>(error);
    }

    public abstract T get();

    public abstract Throwable getError();

    public boolean isSuccess() {
        return false;
    }

    public boolean isFailure() {
        return false;
    }

    public static class Failure<T> extends Result<T> {

        private final Throwable error;

        public Failure(Throwable error) {
            this.error = error;
        }

        @Override
        public T get() {
            // Unchecked exceptions are rethrown directly so the caller sees the original type.
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else {
                // Checked errors cannot be thrown from get, so they travel as the cause of an
                // unchecked exception.
                final NoSuchElementException ex = new NoSuchElementException();
                ex.initCause(error);
                throw ex;
            }
        }

        @Override
        public Throwable getError() {
            return error;
        }

        @Override
        public boolean isFailure() {
            return true;
        }
    }

    public static class Success<T> extends Result<T> {

        private final T value;

        public Success(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public Throwable getError() {
            // A Success has no error to report, so asking for one is treated like reading a
            // missing element.
            throw new NoSuchElementException();
        }

        @Override
        public boolean isSuccess() {
            return true;
        }
    }
}
