/*
 * Destination for one message with an android.util.Log priority and tag.
 */
package app.log;

public interface LogSink {
  void write(int priority, String tag, String message);
}
