package ru.ok.android.onelog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The analytics log. Items are appended to one file per collector (files/onelog/&lt;collector&gt;) on a
 * single background thread, and each file is handed to {@link OneLogUploads} once it is big or old
 * enough. Items logged before {@link #init(Context)} are kept in memory and written at init.
 */
public final class OneLog {

    /** Verbose logcat output; set before {@link #init(Context)}. */
    public static volatile boolean debug;

    /** The logger handed to transports and the API config. */
    public static final OneLogger logger = OneLog::log;

    private static final Object lock = new Object();
    private static final List<OneLogItem> pending = new ArrayList<>();
    private static final Map<String, LogFile> files = new HashMap<>();
    private static final Map<String, Boolean> uploadScheduled = new HashMap<>();
    private static volatile File dir;
    private static volatile ScheduledExecutorService executor;

    private OneLog() {
    }

    public static void init(Context context) {
        OneLogConfig.DEBUG = debug;
        List<OneLogItem> early;
        synchronized (lock) {
            if (dir != null) {
                return;
            }
            dir = new File(context.getFilesDir(), "onelog");
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "onelog");
                t.setDaemon(true);
                return t;
            });
            early = new ArrayList<>(pending);
            pending.clear();
        }
        for (OneLogItem item : early) {
            log(item);
        }
    }

    /** Keeps the item; it is uploaded with the next batch of its collector. */
    public static void log(OneLogItem item) {
        enqueue(item, false);
    }

    /** Keeps the item and uploads its collector's file at once. */
    public static void logNow(OneLogItem item) {
        enqueue(item, true);
    }

    private static void enqueue(OneLogItem item, boolean now) {
        ScheduledExecutorService ex;
        synchronized (lock) {
            ex = executor;
            if (ex == null) {
                pending.add(item);
                return;
            }
        }
        ex.execute(() -> {
            LogFile file = fileOf(item.collector);
            file.append(item);
            if (now || file.getCachedLength() >= OneLogConfig.UPLOAD_SIZE) {
                upload(item.collector);
            } else {
                scheduleUpload(item.collector);
            }
        });
    }

    static LogFile fileOf(String collector) {
        synchronized (files) {
            LogFile file = files.get(collector);
            if (file == null) {
                file = new LogFile(new File(dir, collector), new ReentrantLock(), collector);
                files.put(collector, file);
            }
            return file;
        }
    }

    private static void scheduleUpload(String collector) {
        synchronized (uploadScheduled) {
            if (Boolean.TRUE.equals(uploadScheduled.get(collector))) {
                return;
            }
            uploadScheduled.put(collector, true);
        }
        executor.schedule(() -> upload(collector), OneLogConfig.UPLOAD_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Runs on the log thread: moves the collector's file aside and sends it. */
    private static void upload(String collector) {
        synchronized (uploadScheduled) {
            uploadScheduled.remove(collector);
        }
        File sending = new File(dir, collector + ".upload");
        try {
            fileOf(collector).grab(sending);
            if (sending.length() > 0) {
                OneLogUploads.upload(collector, sending);
            }
        } catch (Exception e) {
            Log.e("onelog", "upload " + collector + " failed", e);
        }
    }

    /** Sends what every collector has kept so far (on the log thread). */
    public static void flush() {
        ScheduledExecutorService ex = executor;
        if (ex == null) {
            return;
        }
        ex.execute(() -> {
            List<String> collectors;
            synchronized (files) {
                collectors = new ArrayList<>(files.keySet());
            }
            for (String collector : collectors) {
                upload(collector);
            }
        });
    }
}
