/*
 * Base for chain handlers that process values on an executor: accept stores the link and schedules
 * run, which calls onValue and only then subscribes to the next link, so each value waits for the
 * one before it.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Subscribable;

public abstract class ExecutorHandler<T> implements Runnable, Handler2<T> {
    private Link<T> next;
    private final Executor executor;

    protected ExecutorHandler(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void accept(Subscribable<T> previous, Link<T> nextLink) {
        this.next = nextLink;
        executor.execute(this);
    }

    @Override
    public void run() {
        onValue(next.getValue());
        next.getNext().subscribe(this);
    }

    protected abstract void onValue(T value);
}
