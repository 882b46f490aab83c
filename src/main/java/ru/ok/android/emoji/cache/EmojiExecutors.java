package ru.ok.android.emoji.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread hand-off for emoji work: drawables are updated and views invalidated on the UI thread.
 */
public final class EmojiExecutors {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EmojiExecutors() {
    }

    /** Queues the task on the main thread, even when called from it. */
    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    /** Runs the task on the main thread: at once when already there, queued otherwise. */
    public static void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void runOnMainThread(Runnable task) {
        execute(task);
    }
}
