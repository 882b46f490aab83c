/*
 * Runs an anonymous login as a command. buildArgs packs the command name and a result receiver.
 * run logs a login-start event, fetches an anonymous session through ApiClient and stores it.
 * logFailure adds a login-error event after the base failure handling.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.client.ApiClient;
import ru.ok.android.onelog.OneLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.analytics.StreamAnalytics;

public class AnonymLoginOperation extends Command
{

    public static Bundle buildArgs(ResultReceiver resultReceiver)
    {
        Bundle bundle = commandBundle("ANONYM_LOGIN");
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);
        return bundle;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("ANONYM_LOGIN"));

        // The session from anonymousLogin is saved directly, with no profile caching or push
        // handling as in AuthUtils.applyAuthResult.
        AccountUtils.saveSession(context, ApiClient.anonymousLogin(context));
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("ANONYM_LOGIN "+e.getMessage(),"ANONYM_LOGIN"));
    }
}
