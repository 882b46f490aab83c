/*
 * Destination for log messages and throwables; CrashlyticsLogSink is one implementation.
 */
package ok.android.utils;

public interface LogSink {
    void log(String message);

    void logException(Throwable ex);
}
