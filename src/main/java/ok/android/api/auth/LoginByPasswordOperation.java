/*
 * Logs in with a login, password and optional captcha token, then applies the result with a
 * password-login event. Failures add a login-error event after the base handling.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.api.auth2.AuthResult;
import ru.ok.android.onelog.OneLog;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;

public class LoginByPasswordOperation extends Command
{
    public static Bundle buildArgs(String login, String password, String captchaToken, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("LOGIN_BY_PASSWORD");
        params.putString("login", login);
        params.putString("password", password);
        // The captcha token is stored under the "token" key, which run reads back as the third
        // argument.
        params.putString("token", captchaToken);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_PASSWORD"));

        // This path sends login and password through loginWithPassword.
        AuthResult res = AuthUtils.loginWithPassword(context,
                args.getString("login"), args.getString("password"), args.getString("token"));
        // applyAuthResult saves the session before logging the event, so the password-login event
        // is recorded only when the session was stored.
        AuthUtils.applyAuthResult(context, result, res, LoginStats.logPasswordLogin());
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_PASSWORD "+e.getMessage(),"LOGIN_BY_PASSWORD"));
    }
}
