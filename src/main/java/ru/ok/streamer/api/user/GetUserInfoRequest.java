/*
 * Builds a User from a combined JSON response that holds a users_getInfo_response array and a
 * group_getUserGroupsInfo_response object. The first user entry is parsed. When the userGroups
 * array is non-empty, the user is rebuilt with that array's length as its group count. Failures
 * are logged and surface as ApiCauseException.
 */
package ru.ok.streamer.api.user;

import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.response.ResponseHolder;

public class GetUserInfoRequest extends ResponseHolder<User> {
    private final LogSink errorLogger;

    public GetUserInfoRequest(JsonBody response) {
        super(response);
        errorLogger = new CrashlyticsLogSink();
    }

    public User getUserInfo() throws ApiCauseException {
        try {
            JSONObject object = response.getJsonObject();
            JSONArray userJsonArray = object.optJSONArray("users_getInfo_response");
            if (userJsonArray == null) {
                // Logged together with the whole response object; the catch below handles only
                // JSONException, so this exception passes through unchanged.
                ApiCauseException e = new ApiCauseException("users_getInfo_response == null " + object);
                errorLogger.logException(e);
                throw e;
            }
            JSONObject userJsonObject = userJsonArray.getJSONObject(0);
            User user = new UserParser(userJsonObject).parse();
            // A missing groups object makes getJSONObject throw, which fails the whole call, while
            // a missing userGroups array only leaves the parsed user as it is.
            JSONArray groupsJsonArray = object.getJSONObject("group_getUserGroupsInfo_response").optJSONArray("userGroups");

            if (groupsJsonArray != null && groupsJsonArray.length() > 0) {
                int groupsCount = groupsJsonArray.length();
                // Every other field is copied from the parsed user; only the group count changes.
                user = new User(user.uid, user.name, user.firstName, user.lastName, user.age, user.photos, groupsCount, user.location, user.profileUrl, user.gender);
            }
            return user;
        } catch (JSONException e) {
            errorLogger.logException(e);
            throw new ApiCauseException(e.getMessage());
        }
    }
}
