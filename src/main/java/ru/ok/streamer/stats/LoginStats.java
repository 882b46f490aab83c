/*
 * Builds app_login events whose param names the sign-in method. Each method returns the built item
 * without sending it, so the caller decides when to pass it to OneLog.log.
 */
package ru.ok.streamer.stats;

import ru.ok.streamer.stats.OneLog.LogCategory;

public final class LoginStats {
    /**
     * Shared builder for all six entry points: COLLECTOR category, with param set to the given
     * method.
     */
    private static ru.ok.android.onelog.OneLogItem logLogin(String param) {
        ru.ok.android.onelog.OneLogItem.Builder builder = OneLog.startEvent(LogCategory.COLLECTOR, "app_login");
        builder.setCustom("param", param);
        return builder.build();
    }

    public static ru.ok.android.onelog.OneLogItem logPasswordLogin() {
        return logLogin("password");
    }

    public static ru.ok.android.onelog.OneLogItem logTokenLogin() {
        return logLogin("token");
    }

    public static ru.ok.android.onelog.OneLogItem logGoogleLogin() {
        return logLogin("google");
    }

    public static ru.ok.android.onelog.OneLogItem logFacebookLogin() {
        return logLogin("facebook");
    }

    public static ru.ok.android.onelog.OneLogItem logSmsLogin() {
        return logLogin("sms");
    }

    public static ru.ok.android.onelog.OneLogItem byRegistration() {
        return logLogin("registration");
    }
}
