/*
 * Thin static wrappers over android.util.Log, one for each level used here (debug, info, and error
 * with or without a throwable), with the caller passing the tag on every call.
 */
package ru.pelraro.verify.core.utils;

import android.util.Log;

/**
 * Log output of the verification library, tagged per caller.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
