/*
 * Completes a registration from a registration token. run exchanges the token, under the passed
 * session, for new session credentials. It then logs in with the returned auth token to fetch the
 * profile and push flag, merges both into one AuthResult and applies it. The registration token
 * passed in is echoed back in the result bundle.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.json.JSONObject;

import ok.android.api.auth2.AuthResult;
import ok.android.client.ApiClient;
import ru.ok.android.onelog.OneLog;
import ru.ok.api.Session;
import ru.ok.json.JsonBody;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.api.registration.request.FinishRegistrationRequest;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.json2.DebugLog;
import ru.ok.json2.DeviceId;

public class FinishRegistrationOperation extends Command
{
    public static Bundle buildArgs(String registrationToken, Session session, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("FINISH_REGISTRATION");
        params.putString("token", registrationToken);
        params.putParcelable("session", session);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("FINISH_REGISTRATION"));

        String registrationToken = args.getString("token");
        Session session = args.getParcelable("session");
        FinishRegistrationRequest request = new FinishRegistrationRequest(registrationToken, DeviceId.getDeviceId(context));
        JsonBody jsonBody = ApiClient.getInstance().execute(request, session);
        final JSONObject json = jsonBody.getJsonObject();
        // optString returns an empty string for a missing field, so absent credentials do not
        // throw here but flow on into UserInfo and the token login.
        final String apiServer = json.optString("api_server");
        final String authHash = json.optString("auth_hash");
        final String authSig = json.optString("auth_sig");
        final String authToken = json.optString("auth_token");
        final String sessionKey = json.optString("session_key");
        final String sessionSecretKey = json.optString("session_secret_key");
        final String uid = json.optString("uid");
        // The token login supplies only profile and push state. Its account is replaced by one
        // built from the fields above, and languageSpoken is false, so the language prefs are not
        // marked shown.
        AuthResult tokenResult = AuthUtils.loginWithToken(context, authToken);
        final UserInfo account = new UserInfo(uid, sessionKey, sessionSecretKey, authToken, apiServer, authSig, authHash);
        AuthResult res = new AuthResult(account, tokenResult.profile, tokenResult.pushSubscribed, false);
        AuthUtils.applyAuthResult(context, result, res, LoginStats.logTokenLogin());
        // RESULT_TOKEN is written only after applyAuthResult, so an exception at any earlier step
        // leaves it unset.
        result.putString("RESULT_TOKEN", registrationToken);
        DebugLog.debug("FINISH_REGISTRATION completed for uid " + uid);
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("FINISH_REGISTRATION "+e.getMessage(),"FINISH_REGISTRATION"));
    }
}
