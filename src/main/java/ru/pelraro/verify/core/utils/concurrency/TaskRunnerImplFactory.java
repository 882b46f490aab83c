/*
 * Dagger factory that builds a new TaskRunnerImpl on every get(), wrapping the dispatcher provider
 * in a DoubleCheck lazy so the dispatcher is looked up only when that runner first runs a task.
 */
package ru.pelraro.verify.core.utils.concurrency;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import javax.inject.Provider;
import ru.pelraro.verify.core.di.MessageDispatcher;

/**
 * Dagger factory: each get() builds a TaskRunnerImpl over a lazy dispatcher.
 */
public final class TaskRunnerImplFactory implements Factory<TaskRunnerImpl> {

    private final Provider<? extends MessageDispatcher> dispatcherProvider;

    public TaskRunnerImplFactory(Provider<? extends MessageDispatcher> dispatcherProvider) {
        this.dispatcherProvider = dispatcherProvider;
    }

    public static TaskRunnerImplFactory create(Provider<? extends MessageDispatcher> dispatcherProvider) {
        return new TaskRunnerImplFactory(dispatcherProvider);
    }

    @Override
    public TaskRunnerImpl get() {
        // Each call makes its own DoubleCheck lazy, so each runner resolves and caches the
        // dispatcher once, independently of other runners.
        return new TaskRunnerImpl(DoubleCheck.lazy(dispatcherProvider));
    }
}
