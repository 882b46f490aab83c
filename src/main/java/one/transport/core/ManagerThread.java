/*
 * Holds the event queue, running flag and executors shared with manager code; events enter through
 * eventQueue, the sink of a single-consumer queue.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import one.transport.concurrent.SingleConsumerQueue;
import one.transport.concurrent.Sink;
import one.transport.concurrent.TimedChannel;

public class ManagerThread extends Thread {

  protected final TimedChannel<Object> queue = SingleConsumerQueue.create();

  public final Sink<Object> eventQueue = queue.sink();

  public volatile boolean running = true;

  public final Executor executor;
  public final TaskExecutor taskRunner;

  public ManagerThread(Executor executor) {
    super("ut2-manager");
    // Non-daemon, so the JVM keeps running while this thread is alive.
    setDaemon(false);
    this.executor = executor;
    this.taskRunner = SerializingExecutors.create(executor);
  }

  public void onError(Throwable error) {
  }

}
