package ru.pelraro.verify.core.utils.concurrency;

import dagger.Lazy;
import ru.pelraro.verify.core.di.MessageDispatcher;

/**
 * Runs tasks on the dispatcher's executor. The dispatcher is resolved on the first task, so the
 * two can be wired to each other.
 */
public class TaskRunnerImpl implements TaskRunner {

    private final Lazy<? extends MessageDispatcher> dispatcher;

    public TaskRunnerImpl(Lazy<? extends MessageDispatcher> dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run(Runnable task) {
        dispatcher.get().getExecutor().execute(task);
    }
}
