/*
 * Runs submitted tasks one at a time in submission order without a dedicated thread. The atomic
 * state is EMPTY when idle, null while a task runs with nothing queued, or a chain of queued tasks
 * newest first. A caller that finds it idle swaps in null, runs its task inline, then drains tasks
 * other callers queued meanwhile until it can swap null back to EMPTY. Other callers just push and
 * return. Exceptions from tasks go to the error handler, which does nothing.
 */
package one.transport.concurrent;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import one.transport.core.ErrorHandler;
import one.transport.core.NoOpErrorHandler;

public class SerialExecutor extends AtomicReference<LinkedNode<Runnable>> implements Executor {
    private final ErrorHandler failureHandler = NoOpErrorHandler.instance;

    @SuppressWarnings("unchecked")
    public SerialExecutor() {
        super(LinkedNode.EMPTY);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Runnable action) {
        LinkedNode<Runnable> commands;
        LinkedNode<Runnable> push;
        boolean execute;
        do {
            commands = get();
            execute = commands == LinkedNode.EMPTY;
            // Swapping in null marks the executor busy; otherwise the task is pushed onto the
            // current chain.
            push = execute ? null : new LinkedNode<>(action, commands);
        } while (!compareAndSet(commands, push));

        if (!execute)
            return;

        try {
            action.run();
        } catch (Exception e) {
            failureHandler.onError(e);
        }
        ArrayList<Runnable> transferStack = null;

        for (; ; ) {
            // Nothing was queued since the last drain, so the executor goes idle and the next
            // execute runs inline.
            if (compareAndSet(null, LinkedNode.EMPTY))
                break;

            if (transferStack == null)
                transferStack = new ArrayList<>();
            else
                transferStack.clear();

            // Taking the chain and leaving null keeps the executor busy, so tasks queued during
            // this batch wait for the next round.
            push = getAndSet(null);

            for (; push != null; push = push.getNext()) {
                transferStack.add(push.getValue());
            }

            // The chain is newest first, so walking the list backward restores submission order: A
            // then B arrive as B to A, the list is [B, A], and index 1 runs before 0.
            for (int i = transferStack.size() - 1; i >= 0; i--) {
                try {
                    transferStack.get(i).run();
                } catch (Exception e) {
                    failureHandler.onError(e);
                }
            }
        }
    }
}
