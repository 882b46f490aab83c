/*
 * Routes error reports from native code to a replaceable listener, or to the Android log when no
 * listener is set.
 */
package ru.ok.nativenet;

import android.util.Log;

public class NativeErrorHandler {

    public interface ErrorListener {
        void onError(String message, Throwable error);
    }

    public static volatile ErrorListener errorListener;

    public static void report(Throwable throwable, String message) {
        // The volatile field is read once, so the null check and the call use the same listener
        // even if another thread replaces it.
        ErrorListener listener = errorListener;
        if (listener != null) listener.onError(message, throwable);
        else Log.e("NativeAesEngine", message, throwable);
    }
}
