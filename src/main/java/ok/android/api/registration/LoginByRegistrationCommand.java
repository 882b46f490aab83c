/*
 * Signs in with a registration token and user id. createLoginBundle stores both with the result
 * receiver, and run passes them to AuthUtils.loginByRegistration. It then hands that result to
 * AuthUtils.applyAuthResult together with resultData and the registration login stats.
 */
package ok.android.api.registration;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ok.android.api.auth.AuthUtils;

import ru.ok.android.onelog.OneLog;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.api.command.Command;

public class LoginByRegistrationCommand extends Command {
    public static Bundle createLoginBundle(String token, String uid, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("LOGIN_BY_REGISTRATION");
        bundle.putString("token", token);
        bundle.putString("uid", uid);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_BY_REGISTRATION"));

        AuthUtils.applyAuthResult(context, resultData,
                AuthUtils.loginByRegistration(context, data.getString("token"), data.getString("uid")),
                LoginStats.byRegistration());

        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        // The analytics message puts the command name before the exception message, and the same
        // name is passed again as the second argument.
        super.logFailure(e);

        OneLog.log(StreamAnalytics.loginError("LOGIN_BY_REGISTRATION " + e.getMessage(), "LOGIN_BY_REGISTRATION"));
    }
}
