package ru.ok.streamer.stats;

import ru.ok.streamer.stats.OneLog.LogCategory;

public final class LoginStats {
    /**
     * Returns the built "app_login" event without passing it on here. The public methods differ
     * only in the param value.
     */
    private static ru.ok.android.onelog.h_2 logLogin(String param) {
        ru.ok.android.onelog.h_2.a_2 builder = OneLog.startEvent(LogCategory.COLLECTOR, "app_login");
        builder.a("param", param);
        return builder.b();
    }

    public static ru.ok.android.onelog.h_2 logPasswordLogin() {
        return logLogin("password");
    }

    public static ru.ok.android.onelog.h_2 logTokenLogin() {
        return logLogin("token");
    }

    public static ru.ok.android.onelog.h_2 logGoogleLogin() {
        return logLogin("google");
    }

    public static ru.ok.android.onelog.h_2 logFacebookLogin() {
        return logLogin("facebook");
    }

    public static ru.ok.android.onelog.h_2 logSmsLogin() {
        return logLogin("sms");
    }
}
