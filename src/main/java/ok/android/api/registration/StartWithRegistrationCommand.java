/*
 * Starts account restore from a registration token. createStartWithRegistrationBundle stores the
 * token with the result receiver, and run sends a StartRestoreRequest, then copies the login, the
 * restore token and two auto-recovery flags into resultData.
 */
package ok.android.api.registration;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.json.JSONObject;

import ok.android.client.ApiClient;

import ru.ok.android.onelog.OneLog;
import ru.ok.api.registration.request.StartRestoreRequest;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.api.command.Command;

public class StartWithRegistrationCommand extends Command {
    public static Bundle createStartWithRegistrationBundle(String token, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("START_WITH_REGISTRATION");
        bundle.putString("token", token);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("START_WITH_REGISTRATION"));

        String token = data.getString("token");

        StartRestoreRequest requestStart = new StartRestoreRequest(token);
        JSONObject json = ApiClient.getInstance().execute(requestStart).getJsonObject();
        // All four fields are optional: a missing string becomes empty and a missing flag becomes
        // false, so a bare response still returns 0.
        String login = json.optString("login");
        boolean user_blocked_autorecovery = json.optBoolean("user_blocked_autorecovery");
        boolean user_deleted_autorecovery = json.optBoolean("user_deleted_autorecovery");

        String restoreToken = json.optString("user_restore_token");
        resultData.putString("login", login);
        resultData.putString("restore_token", restoreToken);
        // Result keys differ from the response keys: user_blocked_autorecovery is read but stored
        // as user_blocked_auto_recovery, and the deleted flag likewise, so receivers must use the
        // result names.
        resultData.putBoolean("user_blocked_auto_recovery", user_blocked_autorecovery);
        resultData.putBoolean("user_deleted_auto_recovery", user_deleted_autorecovery);

        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);

        OneLog.log(StreamAnalytics.loginError("START_WITH_REGISTRATION " + e.getMessage(), "START_WITH_REGISTRATION"));
    }
}
