/*
 * Signs in with a Google id. createBundle packs the id and a ResultReceiver under the keys that
 * run reads back. run logs the start, opens an anonymous session and stores it in output, then
 * hands it with the id to AuthUtils, which applies the login result together with the Google login
 * stats.
 */
package ok.android.api.login.google;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.api.auth.AuthUtils;
import ok.android.client.ApiClient;

import ru.ok.android.onelog.OneLog;
import ru.ok.api.Session;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;

public class GoogleLogin extends Command {
    /**
     * The "id" key written here must match the key run reads; the receiver goes under
     * RESULT_RECEIVER.
     */
    static public Bundle createBundle(String id, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("LOGIN_BY_GOOGLE");
        bundle.putString("id", id);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);
        return bundle;
    }

    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_GOOGLE"));

        // An anonymous session is opened first because loginWithGoogle needs it to carry the
        // Google id.
        Session newSession = AccountUtils.createSessionApi(context, ApiClient.anonymousLogin(context));

        // Stored before the login call, so the anonymous session is already in output if that call
        // throws.
        output.putParcelable("RESULT_SESSION", newSession);

        // Unlike the Facebook command, this uses loginWithGoogle rather than loginWithFacebook.
        AuthUtils.applyAuthResult(context, output, AuthUtils.loginWithGoogle(context,input.getString("id"), newSession), LoginStats.logGoogleLogin());

        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);

        // The command name appears twice: once as a prefix of the exception message and once as
        // the separate second argument.
        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_GOOGLE " + e.getMessage(), "LOGIN_BY_GOOGLE"));
    }
}
