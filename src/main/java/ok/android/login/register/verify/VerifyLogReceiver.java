/*
 * Adapts the verification library's LogReceiver calls to DebugLog at the matching level, joining
 * tag and message with one space.
 */
package ok.android.login.register.verify;

import android.util.Log;

import ru.pelraro.libverify.utils.LogReceiver;
import ru.ok.json2.DebugLog;

public class VerifyLogReceiver implements LogReceiver {
    @Override
    public void v(String tag, String message) {
        DebugLog.verbose(tag + " " + message);
    }

    @Override
    public void v(String tag, String message, Throwable error) {
        // For verbose and debug the stack trace is appended as text after a newline, while the
        // error level hands the Throwable to DebugLog itself.
        DebugLog.verbose(tag + " " + message + "\n" + Log.getStackTraceString(error));
    }

    @Override
    public void e(String tag, String message) {
        DebugLog.error(tag + " " + message);
    }

    @Override
    public void e(String tag, String message, Throwable error) {
        DebugLog.error(error, tag + " " + message);
    }

    @Override
    public void d(String tag, String message) {
        DebugLog.debug( tag + " " + message);
    }

    @Override
    public void d(String tag, String message, Throwable error) {
        DebugLog.debug( tag + " " + message + "\n" + Log.getStackTraceString(error));
    }
}
