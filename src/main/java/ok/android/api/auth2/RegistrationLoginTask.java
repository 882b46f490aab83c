/*
 * Selects the session section of a registration-based login response for AuthLoginTask.fetch.
 */
package ok.android.api.auth2;

import ru.ok.json.JsonBody;

public class RegistrationLoginTask extends AuthLoginTask {
	public RegistrationLoginTask(JsonBody response) {
		super(response);
	}

	@Override
	protected String getResponseKey() {
		return "auth_loginByRegistration_response";
	}
}
