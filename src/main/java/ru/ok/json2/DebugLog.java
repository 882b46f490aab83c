/*
 * Gates all logcat output on one global flag and tags each line with the calling class. It
 * prefixes the message with the caller's method name and line number, found by walking the current
 * stack. The *Format variants build the text with String.format only when logging is enabled. If
 * formatting throws, they log the raw pattern instead. The plain variants go straight to
 * android.util.Log at debug, error, warn or verbose level.
 */
package ru.ok.json2;

import android.util.Log;

/**
 * Provide additional logs besides of {@link android.util.Log} to make logs more useful
 * - show in logcat exact line of code from where it is called, not from framework's Log class
 * - check then formatting messages to avoid then slow-downs
 */
public class DebugLog {
    /**
     * Volatile so a setEnabled call on one thread is seen by loggers on others without locking.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean _enabled) {
        enabled = _enabled;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    public static void error(Throwable e) {
        if (isEnabled()) {
            // Logs the literal text "error" as the message, with the throwable's stack trace.
            error(e, "error");
        }
    }

    public static void error(String message) {
        if (isEnabled()) {
            error(null, message);
        }
    }

    public static void debug(String message) {
        if (isEnabled()) {
            Log.d(callerClassName("debug"), callerLocation("debug", message));
        }
    }

    public static void debugFormat(String message, Object... args) {
        if (isEnabled()) {
            try {
                // A bad pattern or mismatched argument makes String.format throw; the catch still
                // logs the unformatted message.
                debug(String.format(message, args));
            } catch (Exception e) {
                debug(message);
            }
        }
    }

    public static void error(Throwable e, String message) {
        if (isEnabled()) {
            // Called with a null throwable from error(String), so only the message is written.
            Log.e(callerClassName("error"), callerLocation("error", message), e);
        }
    }

    public static void errorFormat(String message, Object... args) {
        if (isEnabled()) {
            try {
                error(String.format(message, args));
            } catch (Exception e) {
                error(message);
            }
        }
    }

    public static void errorFormat(Throwable e, String message, Object... args) {
        if (isEnabled()) {
            try {
                error(e, String.format(message, args));
            } catch (Exception e1) {
                error(e, message);
            }
        }
    }

    public static void warn(String message) {
        if (isEnabled()) {
            Log.w(callerClassName("warn"), callerLocation("warn", message));
        }
    }

    public static void warn(Throwable e, String message) {
        if (isEnabled()) {
            Log.w(callerClassName("warn"), callerLocation("warn", message), e);
        }
    }

    public static void warn(String message, Object... args) {
        // A call with no varargs resolves to warn(String) instead, so this overload runs only when
        // arguments are given.
        warnFormat(message, args);
    }

    public static void debug(String message, Object... args) {
        debugFormat(message, args);
    }

    public static void warnFormat(String message, Object... args) {
        if (isEnabled()) {
            try {
                warn(String.format(message, args));
            } catch (Exception e) {
                warn(message);
            }
        }
    }

    public static void verbose(String message) {
        if (isEnabled()) {
            Log.v(callerClassName("verbose"), callerLocation("verbose", message));
        }
    }

    public static void verboseFormat(String message, Object... args) {
        if (isEnabled()) {
            try {
                verbose(String.format(message, args));
            } catch (Exception e) {
                verbose(message);
            }
        }
    }

    private static String callerClassName(String methodName) {
        // callerClassName and callerLocation each walk the stack separately, so one log line takes
        // two walks.
        return findCaller(methodName).getClassName();
    }

    private static String callerLocation(String methodName, String message) {
        StackTraceElement caller = findCaller(methodName);
        return caller.getMethodName() + " (" + caller.getLineNumber() + "): " + message;
    }

    /**
     * Returns the first frame after a run of frames whose method name equals methodName or whose
     * class is DebugLog itself.
     */
    private static StackTraceElement findCaller(String methodName) {
        // Skips leading frames that match neither rule, then the run that does, and stops at the
        // first frame after it. For example, with Thread.getStackTrace, findCaller,
        // callerClassName, debug and then MyActivity.onCreate on the stack, the first frames are
        // skipped, the DebugLog frames form the run, and MyActivity.onCreate is returned.
        int calledIndex = 0;
        boolean prevMethodError = false;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        while (calledIndex < elements.length) {
            boolean currentMethodError = elements[calledIndex].getMethodName().equals(methodName)
                    || elements[calledIndex].getClassName().equals(DebugLog.class.getName());
            if (prevMethodError && !currentMethodError) {
                break;
            }
            prevMethodError = currentMethodError;
            calledIndex++;
        }
        return elements[calledIndex];
    }
}
