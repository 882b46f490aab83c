/*
 * Selects the session section of an app-originated login response by overriding the key used by
 * AuthLoginTask.fetch.
 */
package ok.android.api.auth2;

import ru.ok.json.JsonBody;

public class AppLoginTask extends AuthLoginTask {
	public AppLoginTask(JsonBody response) {
		super(response);
	}

	@Override
	protected String getResponseKey() {
		return "auth_loginFromApp_response";
	}
}
