/*
 * Turns one combined JSON login response into an AuthResult by reading several named sections in
 * turn. The session section is looked up under getResponseKey(), which subclasses override for
 * each login method. The current-user and user-groups sections are required: a missing one throws
 * JSONException, which is rethrown as ApiCauseException. The languages and push sections are
 * optional and only set flags that otherwise stay false.
 */
package ok.android.api.auth2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.response.ResponseHolder;
import ru.ok.response.SuccessUtils;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.c.a.a.session.SessionParser;

public class AuthLoginTask extends ResponseHolder<AuthResult> {

	public AuthLoginTask(JsonBody response) {
		super(response);
	}

	public AuthResult fetch() throws ApiCauseException {
		try {
			JSONObject result = response.getJsonObject();
			// The key comes from the overridable method, so a subclass instance parses its own
			// login section here while the rest of the parsing is shared.
			JSONObject session = result.getJSONObject(getResponseKey());
			UserInfo account = new SessionParser(session).parse();

			JSONObject current = result.getJSONObject("users_getCurrentUser_response");
			User profile = new UserParser(current).parse();

			// getJSONObject makes this section mandatory, but the userGroups array inside it may
			// be absent or empty.
			JSONObject groups = result.getJSONObject("group_getUserGroupsInfo_response");
			JSONArray json = groups.optJSONArray("userGroups");
			// The profile is rebuilt with the group count passed in the slot after photos and
			// every other field copied. For example, three entries give 3 in that slot. An absent
			// or empty array keeps the parsed profile as is.
			if (json != null && json.length() > 0) {
				profile = new User(profile.uid, profile.name, profile.firstName, profile.lastName,
						profile.age, profile.photos, json.length(), profile.location,
						profile.profileUrl, profile.gender);

			}

			boolean hasSpokenLanguages = false;

			// optJSONObject returns null when the section is missing, so a response without it
			// leaves hasSpokenLanguages false.
			JSONObject langsResp = result.optJSONObject("users_getLanguagesSpoken_response");
			JSONArray langsJson = null;
			if (langsResp != null &&
					(langsJson = langsResp.optJSONArray("languagesSpoken")) != null) {
				for (int i = 0; i < langsJson.length(); ++i) {
					JSONObject langsObj = langsJson.optJSONObject(i);
					// A single entry with spoken true is enough. Entries that are not objects are
					// skipped, and the loop scans the remaining entries without breaking.
					if (langsObj != null && langsObj.optBoolean("spoken")) {
						hasSpokenLanguages = true;
					}
				}
			}

			boolean pushSubscribed = false;

			JSONObject pushResp = result.optJSONObject("push_subscribe_response");
			if (pushResp != null) {
				pushSubscribed = SuccessUtils.isSuccess(pushResp);
			}

			return new AuthResult(account, profile, pushSubscribed, hasSpokenLanguages);
		} catch (JSONException ex) {
			// Only the message of the parse error is carried into the API exception.
			throw new ApiCauseException(ex.getMessage());
		}
	}

	protected String getResponseKey(){
		return "auth_login_response";
	}
}
