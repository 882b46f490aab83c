/*
 * Opens an anonymous API session for registration. run logs the start, logs in anonymously, wraps
 * the result with AccountUtils.createSessionApi and returns it in resultData under result_login.
 * logFailure reports failures to analytics with the command name.
 */
package ok.android.api.registration;

import android.content.Context;
import android.os.Bundle;

import ok.android.client.ApiClient;

import ru.ok.android.onelog.OneLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.api.command.Command;

public class CreateRegisterSessionCommand extends Command {
    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("CREATE_REGISTER_SESSION"));

        resultData.putParcelable("result_login", AccountUtils.createSessionApi(context, ApiClient.anonymousLogin(context)));

        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("CREATE_REGISTER_SESSION " + e.getMessage(), "CREATE_REGISTER_SESSION"));
    }
}
