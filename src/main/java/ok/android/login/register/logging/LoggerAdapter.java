/*
 * Adapts the verification library's LogReceiver and the thread uncaught-exception hook onto
 * DebugLog, prefixing each message with its tag and one space. The verbose and debug variants
 * append the throwable's stack text to the message, while the error variants pass the throwable to
 * DebugLog directly.
 */
package ok.android.login.register.logging;

import android.util.Log;

import ru.pelraro.libverify.utils.LogReceiver;
import ru.ok.json2.DebugLog;

public class LoggerAdapter implements Thread.UncaughtExceptionHandler, LogReceiver {
    @Override
    public void v(String tag, String message) {
        DebugLog.verbose(tag + " " + message);
    }

    /**
     * The throwable's stack trace follows the text in the verbose log.
     */
    @Override
    public void v(String tag, String message, Throwable throwable) {
        DebugLog.verbose(tag + " " + message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void e(String tag, String message) {
        DebugLog.error(tag + " " + message);
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        DebugLog.error(throwable, tag + " " + message);
    }

    @Override
    public void d(String tag, String message) {
        DebugLog.debug(tag + " " + message);
    }

    @Override
    public void d(String tag, String message, Throwable throwable) {
        // The throwable's stack trace follows the text in the debug log.
        DebugLog.debug(tag + " " + message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only logs, under a fixed message and without the thread. Nothing here rethrows the
        // exception or passes it on to another handler.
        DebugLog.error(e, "uncaughtException");
    }
}
