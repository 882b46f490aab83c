/*
 * Routes log messages from GlobalLog to a file sink and, optionally, logcat. The constructor
 * points GlobalLog at an in-memory buffer, so anything logged before init is held there. init then
 * stores the log paths, switches GlobalLog to this logger and replays the buffered entries. The
 * file sink is created lazily, once, on the first isFileEnabled check with file logging on.
 * Creating it also chains a crash handler that logs uncaught exceptions. File setup reads the
 * paths that init stores, so init must come before the first direct write.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Abstracts the logging behaviour.
 *
 * <p> Until {@link AppLogger#init(File, ThreadFactory)} is called the logs are kept in memory;
 * after that, if file logging is enabled, they are written to the log file in the given
 * directory.
 */
public final class AppLogger implements LogSink {

  @SuppressWarnings("WeakerAccess")
  public static final GlobalLog.TaggedLogger log = new GlobalLog.TaggedLogger(
      AppLogger.class.getName());
  @SuppressWarnings("WeakerAccess")
  public static class MemoryBuffer implements LogSink {
    /**
     * Guarded by lock: write and clear both synchronize on it, and any reader iterating entries
     * must hold it too.
     */
    public final List<Entry> entries = new ArrayList<>();
    public final Object lock = new Object();

    public void clear() {
      synchronized (lock) {
        entries.clear();
      }
    }

    @Override
    public void write(int priority, String tag, String message) {
      synchronized (lock) {
        entries.add(new Entry(priority, tag, message));
      }
    }
  }
  @SuppressWarnings("WeakerAccess")
  public static class Entry {

    public final int priority;
    public final String tag;
    public final String message;

    Entry(int priority, String tag, String message) {
      this.priority = priority;
      this.tag = tag;
      this.message = message;
    }
  }
  private final boolean logToLogcat;
  private final boolean fileEnabled;
  private final int maxLogSize;
  /**
   * One-shot flag: its count drops to zero once the file sink has been attempted, and it never
   * resets.
   */
  private CountDownLatch initLatch = new CountDownLatch(1);
  private MemoryBuffer buffer;
  private FileSink fileSink;
  private ThreadFactory threadFactory;
  private String logPath;
  private String backupPath;

  public AppLogger(boolean logToLogcat, boolean fileEnabled, int maxLogSize) {
    this.logToLogcat = logToLogcat;
    this.fileEnabled = fileEnabled;
    this.maxLogSize = maxLogSize;

    buffer = new MemoryBuffer();
    // Until init replaces it, every TaggedLogger message lands in this buffer.
    GlobalLog.setSink(buffer);
  }

  public void init(File logDir, ThreadFactory threadFactory) {
    this.threadFactory = threadFactory != null ? threadFactory : Executors.defaultThreadFactory();
    // For a logDir of /data/x this gives /data/x/log.txt, and the backup /data/x/log.1.txt.
    logPath = logDir.getAbsolutePath() + "/log.txt";
    backupPath = logDir.getAbsolutePath() + "/log.1.txt";

    // Draining first keeps buffered messages ahead of the "init: finished" line.
    drainBuffer();

    write(Log.DEBUG, log.tag, "init: finished");
  }

  private synchronized void startFileLogging() {
    // Synchronized together with this check, so concurrent first writes create only one sink.
    if (initLatch.getCount() == 0) {
      return;
    }

    createFileSink(logPath, backupPath, threadFactory);
    initLatch.countDown();
  }

  private void createFileSink(String logPath, String backupPath, ThreadFactory threadFactory) {
    // On failure fileSink stays null and the latch still counts down, so there is no retry. Later
    // writes then skip the file but still reach logcat.
    try {
      this.fileSink = FileSink
          .create(logPath, backupPath, maxLogSize,
              50, threadFactory);
      installCrashHandler();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private void drainBuffer() {
    // The sink is switched before replay so that messages logged during replay come here.
    // Otherwise they would be added to the list being iterated.
    GlobalLog.setSink(this);

    // With file logging disabled, buffered entries are discarded, not replayed.
    if (isFileEnabled() && buffer != null) {
      synchronized (buffer.lock) {
        for (Entry entry : buffer.entries) {
          write(entry.priority, entry.tag, entry.message);
        }
      }
    }

    if (buffer != null) {
      buffer.clear();
      buffer = null;
    }
  }

  private void installCrashHandler() {
    // The previous handler is captured so crashes are forwarded to it after being logged.
    final UncaughtExceptionHandler prevUncaughtExceptionHandler =
        Thread.getDefaultUncaughtExceptionHandler();

    UncaughtExceptionHandler userUncaughtExceptionHandler =
        (t, e) -> logAndForwardCrash(prevUncaughtExceptionHandler, t, e);

    Thread.setDefaultUncaughtExceptionHandler(userUncaughtExceptionHandler);
  }

  private static void logAndForwardCrash(UncaughtExceptionHandler prevUncaughtExceptionHandler,
      Thread t, Throwable e) {
    log.error(Log.getStackTraceString(e));
    prevUncaughtExceptionHandler.uncaughtException(t, e);
  }


  public boolean isFileEnabled() {
    final boolean res = fileEnabled;

    if (res) {
      startFileLogging();
    }

    return res;
  }

  @Override
  public void write(int priority, String tag, String logMessage) {
    // Logcat output sits inside this branch too, so with file logging disabled nothing is emitted.
    if (isFileEnabled()) {
      if (fileSink != null) {
        fileSink.write(priority, tag, logMessage);
      }

      if (logToLogcat) {
        // Null tag or message becomes "" before reaching android.util.Log.
        if (tag == null) {
          tag = "";
        }
        if (logMessage == null) {
          logMessage = "";
        }

        // Priorities other than these six constants are written to the file only.
        switch (priority) {
          case Log.VERBOSE:
            Log.v(tag, logMessage);
            break;
          case Log.DEBUG:
            Log.d(tag, logMessage);
            break;
          case Log.INFO:
            Log.i(tag, logMessage);
            break;
          case Log.WARN:
            Log.w(tag, logMessage);
            break;
          case Log.ERROR:
            Log.e(tag, logMessage);
            break;
          case Log.ASSERT:
            Log.wtf(tag, logMessage);
            break;
        }
      }
    }
  }
}
