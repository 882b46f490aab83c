/*
 * Sets a first and last name on the current profile and caches the refreshed user. One batch sends
 * the profile update and the current-user request. The user parsed from the current-user response
 * is saved to ResourceCache.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.android.onelog.OneLog;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.a.n.request.SetProfileDataRequest;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.utils.ResourceCache;

public class LoginNewUserByOkTokenOperation extends Command
{
    public static Bundle buildArgs(String firstName, String lastName, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("LOGIN_NEW_USER_BY_OK_TOKEN");
        params.putString("first_name", firstName);
        // The last name is stored under "second_name", and run reads the same key.
        params.putString("second_name", lastName);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("LOGIN_NEW_USER_BY_OK_TOKEN"));

        String firstName = args.getString("first_name");
        String lastName = args.getString("second_name");
        final CurrentUserRequest userRequest = new CurrentUserRequest();
        // Only the two names come from the caller; the remaining arguments are passed as null,
        // null and 0.
        final SetProfileDataRequest profileRequest = new SetProfileDataRequest(firstName, lastName, null, null, 0);
        // The profile update is added to the batch before the current-user request.
        final ApiBatch batch = new ApiBatch(new BatchRequests().add(profileRequest).add(userRequest), "login_new_user_by_token");
        final JsonBody jsonBody = ApiClient.getInstance().execute(batch);
        final JSONObject json = jsonBody.getJsonObject();
        // getJSONObject throws JSONException if the current-user response is absent, so run ends
        // with an exception and nothing is cached.
        final User user = UserParser.parseUser(json.getJSONObject("users_getCurrentUser_response"));
        ResourceCache.save(context, user);
        return 0;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("LOGIN_NEW_USER_BY_OK_TOKEN "+e.getMessage(),"LOGIN_NEW_USER_BY_OK_TOKEN"));
    }
}
