/*
 * Keeps the push token and a flag saying whether it has been registered in preferences through
 * PrefsHelper, and enqueues a registration job through RegisterPushTokenService while the flag
 * does not read as registered.
 */
package ru.ok.streamer.app.messaging;

import android.content.Context;

import ru.ok.streamer.utils.PrefsHelper;

public final class PushTokenStore {

    public static void saveToken(final Context context, final String token) {
        // Storing a new token resets the flag to false, so the new token has to be registered
        // again.
        PrefsHelper.getEditor(context)
                .putString("push-token", token)
                .putBoolean("push-registered", false)
                .apply();
    }

    public static boolean isRegistered(final Context context) {
        return PrefsHelper.getBooleanPref(context, "push-registered");
    }

    public static void clearRegistration(final Context context) {
        PrefsHelper.getEditor(context)
                .remove("push-registered")
                .apply();

        // Checks the flag that was just removed and enqueues registration when it no longer reads
        // as registered.
        requestRegistration(context);
    }

    public static void requestRegistration(final Context context) {
        if (!isRegistered(context)) {
            RegisterPushTokenService.enqueueTokenRegistration(context);
        }
    }

    public static void markRegistered(final Context context) {
        PrefsHelper.getEditor(context)
                .putBoolean("push-registered", true)
                .apply();
    }

    public static String getToken(final Context context) {
        return PrefsHelper.getStringPref(context, "push-token");
    }
}
