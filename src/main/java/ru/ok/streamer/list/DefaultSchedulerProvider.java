package ru.ok.streamer.list;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Returns fixed schedulers on every call: the main thread's (RxAndroid is not on the path, so
 * it posts to the main Looper itself) and Schedulers.io().
 */
public class DefaultSchedulerProvider implements SchedulerProvider {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Scheduler MAIN_SCHEDULER = Schedulers.from(MAIN_HANDLER::post);

    @Override
    public Scheduler mainScheduler() {
        return MAIN_SCHEDULER;
    }

    @Override
    public Scheduler ioScheduler() {
        return Schedulers.io();
    }
}
