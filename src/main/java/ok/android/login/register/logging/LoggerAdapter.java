package ok.android.login.register.logging;

import ru.pelraro.libverify.utils.LogReceiver;
import ru.ok.json2.DebugLog;

/**
 * Forwards log and uncaught-exception callbacks to DebugLog, joining tag and message with a single
 * space.
 */
public class LoggerAdapter implements Thread.UncaughtExceptionHandler, LogReceiver {
    @Override
    public void v(String tag, String message) {
        DebugLog.verbose(tag + " " + message);
    }

    /**
     * The throwable is dropped here; only the text reaches the verbose log.
     */
    @Override
    public void v(String tag, String message, Throwable throwable) {
        DebugLog.verbose(tag + " " + message);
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
        // The throwable is dropped here; only the text reaches the debug log.
        DebugLog.debug(tag + " " + message);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        DebugLog.error(e, "uncaughtException");
    }
}
