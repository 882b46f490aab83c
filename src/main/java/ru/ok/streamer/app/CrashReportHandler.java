/*
 * Records uncaught exceptions so they can be reported on the next launch. install wraps the
 * existing default handler. uncaughtException saves the exception's simple class name and printed
 * stack trace to private preferences, then passes the crash to the wrapped handler. The
 * constructor reads any record left by the previous run, clears it, logs an "uncaught." event
 * unless PMS turns that off, and logs a "ut2.crash." event when the stored trace contains a
 * configured keyword.
 */
package ru.ok.streamer.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.OneLog;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final static String KEY_ERR = "key_err";
    private final static String KEY_STACK_TRACE = "key_stacktrace";

    private final SharedPreferences prefs;

    public static void install(Context c) {
        // The current handler is captured before it is replaced, so crashes still reach it
        // afterward.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(c, defaultHandler));
    }


    public CrashReportHandler(Context ctx, Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
        prefs = ctx.getSharedPreferences("OnelogExceptionHandler", Context.MODE_PRIVATE);

        // Crash saved by the previous run, if any
        String stackTrace = prefs.getString(KEY_STACK_TRACE, null);

        String exceptionName = prefs.getString(KEY_ERR, null);
        if (exceptionName != null) {
            // Clearing before logging means each saved crash is reported once. The trace was
            // already read into a local above, so the keyword check still sees it.
            prefs.edit().clear().apply();
            if (PMS.getBoolean("onelog.unhandled.exception", true)) {
                ru.ok.android.onelog.OneLog.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "error").put("param", "uncaught." + exceptionName).build());
            }
        }

        if (stackTrace != null) {
            // The keyword list comes from PMS as a comma-separated setting, falling back to the
            // two transport package names. Any single substring match is enough.
            List<String> suspicious = PMS.getComaSeparatedList("udp.crash.keywords", Arrays.asList("one.transport.ut", "ok.android.transport.ut2"));
            boolean isUt2 = false;
            for (String word : suspicious) {
                if (stackTrace.contains(word)) {
                    isUt2 = true;
                    break;
                }
            }
            if (isUt2) {
                ru.ok.android.onelog.OneLog.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "error").put("param", "ut2.crash." + exceptionName).build());
            }
        }
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            final StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String exceptionName = e.getClass().getSimpleName();
            // commit() so the data is written before the process dies
            prefs.edit().putString(KEY_ERR, exceptionName).putString(KEY_STACK_TRACE, result.toString()).commit();
        } catch (Exception ignored) {
        } finally {
            // This is in finally so the wrapped handler gets the crash even when saving throws.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
