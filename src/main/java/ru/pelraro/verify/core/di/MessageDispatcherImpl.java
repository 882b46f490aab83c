/*
 * Owns the library's dispatcher thread and its worker pool. start creates a HandlerThread and a
 * TaskScheduler on its looper, and every message of that scheduler goes to handleMessage.
 * getTaskScheduler and postMessage start the dispatcher on demand, so posting before start works.
 * handleMessage passes a message's callback to the task runner and only logs other messages. stop
 * clears pending work, quits the thread, shuts the pool down and unregisters all network
 * receivers, after which start can build everything again.
 */
package ru.pelraro.verify.core.di;

import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import dagger.Lazy;
import ru.pelraro.verify.core.device.NetworkRegistry;
import ru.pelraro.verify.core.utils.Logger;
import ru.pelraro.verify.core.utils.concurrency.TaskRunner;
import ru.pelraro.verify.core.utils.concurrency.TaskScheduler;

/**
 * Runs the library on one thread of its own: messages and delayed tasks go to the scheduler on
 * that thread, blocking work goes to the worker pool. Message callbacks run on the pool through the
 * task runner; plain messages are logged.
 */
public class MessageDispatcherImpl implements MessageDispatcher {

    private final TaskRunner taskRunner;
    private final Thread.UncaughtExceptionHandler uncaughtHandler;
    private final AppModule.ExecutorConfig config;
    private final AppModule.Settings settings;
    private final RejectedExecutionHandler rejectedHandler;
    private final Lazy<NetworkRegistry> networkRegistry;
    /**
     * Guarded by its own lock rather than the dispatcher's, so registering hosts never waits on
     * start, stop or getExecutor.
     */
    private final List<PluginHost> hosts = new ArrayList<>();

    private HandlerThread thread;
    private TaskScheduler scheduler;
    private ExecutorService executor;

    MessageDispatcherImpl(TaskRunner taskRunner, Thread.UncaughtExceptionHandler uncaughtHandler,
                          AppModule.ExecutorConfig config, AppModule.Settings settings,
                          RejectedExecutionHandler rejectedHandler, Lazy<NetworkRegistry> networkRegistry) {
        this.taskRunner = taskRunner;
        this.uncaughtHandler = uncaughtHandler;
        this.config = config;
        this.settings = settings;
        this.rejectedHandler = rejectedHandler;
        this.networkRegistry = networkRegistry;
    }

    @Override
    public synchronized void start() {
        // Because a second start keeps the running thread, getTaskScheduler can call start on
        // every use.
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("verify_dispatcher");
        thread.setUncaughtExceptionHandler(uncaughtHandler);
        thread.start();
        // The callback returns true to mark each message as handled by handleMessage.
        scheduler = new TaskScheduler(thread.getLooper(), message -> {
            handleMessage(message);
            return true;
        });
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        // A null token removes every pending message and callback of this scheduler before its
        // thread quits.
        scheduler.removeCallbacksAndMessages(null);
        thread.quit();
        thread = null;
        scheduler = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // networkRegistry is Lazy, so the registry is created here at the latest, even if nothing
        // used it before.
        networkRegistry.get().unregisterAll();
    }

    @Override
    public void registerHost(PluginHost host) {
        synchronized (hosts) {
            // A host that is already registered is skipped, so its initialize and its plugins'
            // initialize run once per host.
            if (hosts.contains(host)) {
                return;
            }
            hosts.add(host);
        }
        // Initialization runs outside the lock, so a slow plugin does not hold up other
        // registrations.
        host.initialize();
        for (Lazy<Plugin> plugin : host.getPlugins()) {
            plugin.get().initialize();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.getCallback() != null) {
            // A message that carries a Runnable goes to the task runner; a message with only a
            // what code is logged with the current power mode and nothing else happens.
            taskRunner.run(message.getCallback());
        } else {
            Logger.debug("MessageDispatcher", "message " + message.what + " in power mode " + settings.getPowerMode());
        }
    }

    @Override
    public void postMessage(Message message) {
        // getTaskScheduler starts the dispatcher first if it is not running.
        getTaskScheduler().sendMessage(message);
    }

    @Override
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            final AtomicInteger count = new AtomicInteger();
            // Core and maximum sizes both take maxPoolSize, because with an unbounded
            // LinkedBlockingQueue the pool never grows past its core size; with the config of 1, 4
            // and 30000 this gives up to four workers. Extra tasks wait in the queue, so
            // rejectedHandler is reached only once the pool has been shut down.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(config.maxPoolSize, config.maxPoolSize, config.keepAliveMillis,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
                        // Workers are numbered in order of creation, for example verify_worker_1
                        // to verify_worker_4, and report uncaught errors to the same handler as
                        // the dispatcher thread.
                        Thread worker = new Thread(runnable, "verify_worker_" + count.incrementAndGet());
                        worker.setUncaughtExceptionHandler(uncaughtHandler);
                        return worker;
                    }, rejectedHandler);
            if (config.keepAliveMillis > 0) {
                // Even core threads end after keepAliveMillis of idleness, for example 30000 ms,
                // so an idle pool holds no threads; allowCoreThreadTimeOut throws on a keep-alive
                // of zero, which is why the check is here.
                pool.allowCoreThreadTimeOut(true);
            }
            executor = pool;
        }
        return executor;
    }

    @Override
    public synchronized TaskScheduler getTaskScheduler() {
        start();
        return scheduler;
    }
}
