/*
 * Wraps an Executor so that submitted commands run one after another in submission order. execute
 * appends each command to a chain of Settable links by atomically swapping the tail, as
 * AtomicChannel does. When a link is filled, accept submits run to the underlying executor. run
 * drains the commands that are ready and subscribes again only when it stops, so only one run is
 * active at a time.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;

public class SerializingExecutors {
    public static TaskExecutor create(Executor executor) {
        return new SerializingExecutor(executor);
    }

    private static class SerializingExecutor
            extends AtomicReference<Settable<Runnable>>
            implements Runnable, TaskExecutor, Handler2<Runnable> {
        private final Executor executor;

        private Link<Runnable> tail;

        private SerializingExecutor(Executor executor) {
            this(executor, ChainUtil.newSettable());
        }

        private SerializingExecutor(Executor executor, Settable<Runnable> initialTail) {
            super(initialTail);
            this.executor = executor;
            initialTail.subscribe(this);
        }

        @Override
        public void execute(Runnable nextCommand) {
            Settable<Runnable> nextHolder = ChainUtil.newSettable();
            this.getAndSet(nextHolder).set(nextCommand, nextHolder);
        }

        @Override
        public void accept(Subscribable<Runnable> previous,
                           Link<Runnable> nextTailLink) {
            this.tail = nextTailLink;
            executor.execute(this);
        }

        @Override
        public void run() {
            Link<Runnable> tail = this.tail;
            this.tail = null;
            int executeLimit = 16; // commands run per executor task before yielding
            try {
                for (; ; ) {
                    Runnable runnable = tail.getValue();
                    Subscribable<Runnable> nextLink = tail.getNext();
                    runnable.run();

                    // With 40 commands already queued, the work is split into executor tasks of
                    // 16, 16 and 8 commands.
                    if (--executeLimit <= 0) {
                        nextLink.subscribe(this); // resubscribe for further commands
                        return;
                    }

                    tail = nextLink.listen(this);
                    if (tail == null) {
                        // current tail is not completed
                        return;
                    }
                }
            } catch (RuntimeException e) {
                // tail is the link whose command threw, so subscribing past it keeps later
                // commands running while the exception still reaches the executor.
                tail.getNext().subscribe(this);
                throw e;
            }
        }
    }
}
