/*
 * LogSink that sends messages to Firebase Crashlytics as log lines and records throwables there as
 * non-fatal exceptions.
 */
package ok.android.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogSink implements LogSink {

    @Override
    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void logException(Throwable ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}
