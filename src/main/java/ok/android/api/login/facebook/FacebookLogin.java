/*
 * Signs in with a Facebook id. It logs the start, opens an anonymous API session and stores it as
 * RESULT_SESSION, then hands that session and the input "id" to AuthUtils, which applies the login
 * result together with the Facebook login stats.
 */
package ok.android.api.login.facebook;

import android.content.Context;
import android.os.Bundle;

import ok.android.api.auth.AuthUtils;
import ok.android.client.ApiClient;

import ru.ok.android.onelog.OneLog;
import ru.ok.api.Session;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;

public class FacebookLogin extends Command {
    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_FACEBOOK"));

        Session newSession = AccountUtils.createSessionApi(context, ApiClient.anonymousLogin(context));

        // The session is stored before the login call, so output already holds it if that call
        // throws.
        output.putParcelable("RESULT_SESSION", newSession);

        AuthUtils.applyAuthResult(context, output, AuthUtils.loginWithFacebook(context,input.getString("id"), newSession), LoginStats.logFacebookLogin());

        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);

        // A null exception message still builds a string, for example "LOGIN_BY_FACEBOOK null".
        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_FACEBOOK " + e.getMessage(), "LOGIN_BY_FACEBOOK"));
    }
}
