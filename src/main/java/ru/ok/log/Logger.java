/*
 * Sends log text to logcat at a chosen priority through one private writer that every public
 * method calls. Several methods are aliases for the same priority. The Throwable variants append
 * the stack trace to the message. The tag comes from the stack at call time, so callers pass none.
 */
package ru.ok.log;

import android.util.Log;

/**
 * The app's debug log: messages go to logcat under the calling class's simple name. Messages with
 * arguments are String.format patterns; a pattern that does not match its arguments is logged as is.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String message, Object... args) {
        write(Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        write(Log.DEBUG, null, message, args);
    }

    public static void debug(String message, Object... args) {
        write(Log.DEBUG, null, message, args);
    }

    public static void log(String message, Object... args) {
        write(Log.DEBUG, null, message, args);
    }

    public static void log(Throwable e) {
        write(Log.ERROR, e, "error", null);
    }

    public static void info(String message, Object... args) {
        write(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        write(Log.WARN, null, message, args);
    }

    public static void warn(String message, Object... args) {
        write(Log.WARN, null, message, args);
    }

    public static void e(Throwable e) {
        write(Log.ERROR, e, "error", null);
    }

    public static void error(Throwable e) {
        write(Log.ERROR, e, "error", null);
    }

    public static void logException(Throwable e) {
        write(Log.ERROR, e, "error", null);
    }

    public static void error(String message, Object... args) {
        write(Log.ERROR, null, message, args);
    }

    public static void error(Throwable e, String message, Object... args) {
        write(Log.ERROR, e, message, args);
    }

    private static void write(int priority, Throwable e, String message, Object[] args) {
        String text = message;
        // Formatting runs only when arguments are given, so "100% done" logged without arguments
        // stays as is. With arguments, a mismatch such as d("%d users", "x") throws inside format,
        // and the raw pattern is logged instead.
        if (args != null && args.length > 0) {
            try {
                text = String.format(message, args);
            } catch (RuntimeException formatError) {
                text = message;
            }
        }
        if (e != null) {
            text = text + '\n' + Log.getStackTraceString(e);
        }
        // String.valueOf turns a null message into the text null, since println does not take a
        // null message.
        Log.println(priority, callerTag(), String.valueOf(text));
    }

    /** The simple name of the first class on the stack outside this one. */
    private static String callerTag() {
        // The first frames belong to this class (callerTag, write and the public method), so the
        // first other class is the caller. A nested class keeps its suffix, as in Outer$Inner.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (!name.equals(Logger.class.getName())) {
                int dot = name.lastIndexOf('.');
                return name.substring(dot + 1);
            }
        }
        return "Logger";
    }
}
