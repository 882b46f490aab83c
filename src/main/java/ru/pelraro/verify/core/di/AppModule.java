package ru.pelraro.verify.core.di;

import android.content.Context;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import ru.pelraro.verify.core.clock.WallClock;
import ru.pelraro.verify.core.utils.Logger;
import ru.pelraro.verify.core.utils.TimeSource;

/**
 * What the object graph is built from: the application context, the worker pool's sizes, the
 * power settings and the handlers for failed and rejected tasks.
 */
public class AppModule {

    /** Sizes of the dispatcher's worker pool. */
    public static class ExecutorConfig {
        public final int corePoolSize;
        public final int maxPoolSize;
        public final long keepAliveMillis;

        public ExecutorConfig(int corePoolSize, int maxPoolSize, long keepAliveMillis) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveMillis = keepAliveMillis;
        }
    }

    /** Settings read while running. */
    public static class Settings {
        private volatile PowerMode powerMode = PowerMode.DEFAULT;

        public PowerMode getPowerMode() {
            return powerMode;
        }
    }

    private final Context context;
    private final ExecutorConfig executorConfig = new ExecutorConfig(1, 4, 30000L);
    private final Settings settings = new Settings();

    /** Without a context; the graph then fails on the first context it needs. */
    public AppModule() {
        this(null);
    }

    public AppModule(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public ExecutorConfig getExecutorConfig() {
        return executorConfig;
    }

    public Settings getSettings() {
        return settings;
    }

    public RejectedExecutionHandler getRejectedExecutionHandler() {
        return new ThreadPoolExecutor.DiscardOldestPolicy();
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return (thread, error) -> Logger.error("Verification", "uncaught exception in " + thread.getName(), error);
    }

    public TimeSource getTimeSource() {
        return WallClock.getInstance()::now;
    }
}
