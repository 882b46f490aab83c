/*
 * Stores push registration state in app preferences as a "push-registered" flag and a cached
 * "push-token". register starts RegisterGcmTokenService only when the flag is unset. reset removes
 * both keys before calling register, so a fresh token is fetched and sent.
 */
package ru.ok.streamer.app.gcm;

import android.content.Context;

import ru.ok.log.Logger;
import ru.ok.streamer.utils.PrefsHelper;

public final class GcmRegistrar {

    public static void register(Context context) {
        if (isRegistered(context)) {
            Logger.info("Already registered");
            return;
        }
        Logger.info("Start service");
        RegisterGcmTokenService.start(context);
    }

    public static void reset(Context context) {
        Logger.info("");
        // The token is removed as well, so resolveToken must request a new one from InstanceID.
        PrefsHelper.getEditor(context).remove("push-registered").remove("push-token").apply();
        register(context);
    }

    public static boolean isRegistered(Context context) {
        return PrefsHelper.getBooleanPref(context, "push-registered");
    }

    public static void saveToken(Context context, String token) {
        Logger.info("Token saved");
        PrefsHelper.getEditor(context).putString("push-token", token).apply();
    }

    public static void setRegistered(Context context) {
        Logger.info("");
        PrefsHelper.getEditor(context).putBoolean("push-registered", true).apply();
    }

    public static String getToken(Context context) {
        return PrefsHelper.getStringPref(context, "push-token");
    }
}
