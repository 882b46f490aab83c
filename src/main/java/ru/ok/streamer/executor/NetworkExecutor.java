/*
 * One process-wide pool of four background-priority worker threads, named through
 * NamedThreadFactory. A fixed pool queues extra tasks without limit, so a fifth task waits until
 * one of the four threads is free.
 */
package ru.ok.streamer.executor;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ok.android.util2.NamedThreadFactory;

public final class NetworkExecutor {
    public final static ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("NetworkExecutor", Process.THREAD_PRIORITY_BACKGROUND));

    public static void execute(Runnable runnable){
        executor.execute(runnable);
    }
}
