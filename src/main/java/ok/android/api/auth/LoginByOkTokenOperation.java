/*
 * Logs in with an access token, session key and application key. buildArgs stores the three
 * strings and the receiver. run passes them to AuthUtils.loginWithOkToken, which picks the
 * credential to send, then applies the result with a token-login analytics event.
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

public class LoginByOkTokenOperation extends Command
{
    public static Bundle buildArgs(String token, String sessionKey, String applicationKey, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("LOGIN_BY_OK_TOKEN");
        params.putString("token", token);
        params.putString("session_key", sessionKey);
        params.putString("application_key", applicationKey);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_OK_TOKEN"));

        // Any of the three strings may be null; loginWithOkToken replaces an empty application key
        // with its default and sends either the session key or the access token, never both.
        AuthResult res = AuthUtils.loginWithOkToken(context,
                args.getString("token"), args.getString("session_key"), args.getString("application_key"));
        AuthUtils.applyAuthResult(context, result, res, LoginStats.logTokenLogin());
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_OK_TOKEN "+e.getMessage(),"LOGIN_BY_OK_TOKEN"));
    }
}
