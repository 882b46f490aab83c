package ru.ok.streamer.app.messaging;

import android.content.Context;

import app.core.util.data.PrefsUtils;

public final class PushTokenStore {

    public static void saveToken(final Context context, final String token) {
        PrefsUtils.getEditor(context)
                .putString("push-token", token)
                .putBoolean("push-registered", false)
                .apply();
    }

    public static boolean isRegistered(final Context context) {
        return PrefsUtils.getBoolean(context, "push-registered");
    }

    public static void clearRegistration(final Context context) {
        PrefsUtils.getEditor(context)
                .remove("push-registered")
                .apply();

        requestRegistration(context);
    }

    public static void requestRegistration(final Context context) {
        if (!isRegistered(context)) {
            RegisterPushTokenService.enqueue(context);
        }
    }

    public static void markRegistered(final Context context) {
        PrefsUtils.getEditor(context)
                .putBoolean("push-registered", true)
                .apply();
    }

    public static String getToken(final Context context) {
        return PrefsUtils.getString(context, "push-token");
    }
}
