package ru.ok.streamer.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import ru.ok.android.util.function.Supplier;

/**
 * Delayed work keyed by a token: each owner takes a token once, posts runnables under it (on the
 * main thread, or on a background thread with runAsync) and cancels everything still pending under
 * it with {@link #cancel(int)}.
 */
public final class UiHelper {

    private static final AtomicInteger lastToken = new AtomicInteger();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler asyncHandler;

    private UiHelper() {
    }

    /** A token no other caller holds; never 0, the "what" of plain posts. */
    public static int newToken() {
        return lastToken.incrementAndGet();
    }

    public static int newHandlerToken() {
        return newToken();
    }

    public static int generateId() {
        return newToken();
    }

    /** Runs r on the main thread after delayMs. */
    public static void post(int token, Runnable r, long delayMs) {
        send(mainHandler, token, r, delayMs);
    }

    public static void postDelayed(int token, Runnable r, long delayMs) {
        send(mainHandler, token, r, delayMs);
    }

    /** Runs r on the background thread after delayMs. */
    public static void runAsync(int token, Runnable r, long delayMs) {
        send(asyncHandler(), token, r, delayMs);
    }

    /** Drops whatever is still pending under the token, on both threads. */
    public static void cancel(int token) {
        mainHandler.removeMessages(token);
        synchronized (UiHelper.class) {
            if (asyncHandler != null) {
                asyncHandler.removeMessages(token);
            }
        }
    }

    private static void send(Handler handler, int token, Runnable r, long delayMs) {
        Message message = Message.obtain(handler, r);
        message.what = token;
        handler.sendMessageDelayed(message, Math.max(0L, delayMs));
    }

    private static synchronized Handler asyncHandler() {
        if (asyncHandler == null) {
            asyncHandler = new Handler(new ExceptionReporter().get());
        }
        return asyncHandler;
    }

    /**
     * Supplies the looper of a new background thread whose uncaught exceptions are written to the
     * log before they reach the default handler.
     */
    public static final class ExceptionReporter implements Supplier<Looper> {
        private Looper looper;

        @Override
        public synchronized Looper get() {
            if (looper == null) {
                HandlerThread thread = new HandlerThread("UiHelper");
                final Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
                thread.setUncaughtExceptionHandler((t, e) -> {
                    Log.e("UiHelper", "uncaught on " + t.getName(), e);
                    if (fallback != null) {
                        fallback.uncaughtException(t, e);
                    }
                });
                thread.start();
                looper = thread.getLooper();
            }
            return looper;
        }
    }
}
