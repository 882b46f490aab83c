/*
 * Sends error reports to the listener in the volatile static field, or logs them with Log.e under
 * the scope when none is set.
 */
package ru.ok.nativenet;

import android.util.Log;

public class ErrorReporter {
    public static volatile ErrorListener listener;

    public static void report(Throwable t, String scope) {
        ErrorListener listener = ErrorReporter.listener;
        if (listener != null) {
            listener.onError(scope, t);
        } else {
            Log.e("NativeAesEngine", scope, t);
        }
    }

    public interface ErrorListener {
        void onError(String scope, Throwable t);
    }
}
