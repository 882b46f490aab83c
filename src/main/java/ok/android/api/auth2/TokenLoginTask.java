/*
 * Selects the session section of a token-based login response for AuthLoginTask.fetch.
 */
package ok.android.api.auth2;

import ru.ok.json.JsonBody;

public class TokenLoginTask extends AuthLoginTask {
	public TokenLoginTask(JsonBody response) {
		super(response);
	}

	@Override
	protected String getResponseKey() {
		return "auth_loginByToken_response";
	}
}
