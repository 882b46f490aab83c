/*
 * Selects the session section of a social-connection login response for AuthLoginTask.fetch.
 */
package ok.android.api.auth2;

import ru.ok.json.JsonBody;

public class SocialLoginTask extends AuthLoginTask {
	public SocialLoginTask(JsonBody response) {
		super(response);
	}

	@Override
	protected String getResponseKey() {
		return "auth_loginBySocialConnection_response";
	}
}
