package app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GlobalLog {

  /**
   * Volatile so a sink set on one thread is seen by loggers on others; while null, every message
   * is dropped.
   */
  private static volatile LogSink sink = null;

  public static void setSink(LogSink s) {
    sink = s;
  }

  /**
   * Writes messages under a fixed tag to {@link GlobalLog#sink}, if one is set.
   */
  public static class TaggedLogger {

    @SuppressWarnings("WeakerAccess")
    public final String tag;

    public TaggedLogger(String t) {
      tag = t;
    }

    public final void debug(String message) {
      if (sink != null) {
        sink.write(Log.DEBUG, tag, message);
      }
    }

    public final void info(String message) {
      if (sink != null) {
        sink.write(Log.INFO, tag, message);
      }
    }

   public final void error(String message) {
      if (sink != null) {
        sink.write(Log.ERROR, tag, message);
      }
    }

    /**
     * Logs the message as an error, followed by the stack trace of the exception if one is given.
     */
    public final void logException(String message,
        Throwable e) {
      // error() reads the sink again, so a sink cleared midway only drops the remaining lines.
      if (sink != null) {
        error(message);
        if (e != null) {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          error(sw.toString());
        }
      }
    }
  }
}
