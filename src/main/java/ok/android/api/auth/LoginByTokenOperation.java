/*
 * Logs in with a single token through AuthUtils.loginWithToken and applies the result with a
 * token-login event. Errors are reported with the command name and exception message.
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

public class LoginByTokenOperation extends Command
{
    public static Bundle buildArgs(String token, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("LOGIN_BY_TOKEN");
        params.putString("token", token);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_TOKEN"));

        // The token batch requests neither spoken languages nor a push token, so the applied
        // language and push flags are whatever TokenLoginTask parses.
        AuthResult res = AuthUtils.loginWithToken(context, args.getString("token"));
        AuthUtils.applyAuthResult(context, result, res, LoginStats.logTokenLogin());
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_TOKEN "+e.getMessage(),"LOGIN_BY_TOKEN"));
    }
}
