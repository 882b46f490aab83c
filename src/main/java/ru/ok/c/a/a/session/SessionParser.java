/*
 * Turns a login response JSON object into a UserInfo, accepting it only when both session keys are
 * present and non-empty.
 */
package ru.ok.c.a.a.session;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.sdk.auth.session.model.UserInfo;

public class SessionParser extends JsonHolder<UserInfo> {

    public SessionParser(JSONObject json) {
        super(json);
    }

    public UserInfo parse() throws ApiCauseException {
        // optString returns an empty string for a missing key, so absent fields fail the emptiness
        // check below rather than yielding null.
        String sessionKey = json.optString("session_key");
        String sessionSecretKey = json.optString("session_secret_key");

        if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(sessionSecretKey)) {
            String authHash = json.optString("auth_hash");
            String authToken = json.optString("auth_token");
            String uid = json.optString("uid");
            String apiServer = json.optString("api_server");

            // auth_hash, auth_token, uid and api_server are not validated and may be empty. The
            // sixth argument is always null.
            return new UserInfo(uid, sessionKey, sessionSecretKey, authToken, apiServer, null, authHash);
        } else {
            throw new ApiCauseException("No valid login information");
        }
    }
}
