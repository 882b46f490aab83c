package ru.pelraro.verify.core.utils.concurrency;

/**
 * Runs the library's background tasks.
 */
public interface TaskRunner {

    void run(Runnable task);
}
