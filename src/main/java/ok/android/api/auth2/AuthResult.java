/*
 * Immutable value built by AuthLoginTask.fetch, bundling the parsed session, the profile and two
 * flags taken from optional response sections.
 */
package ok.android.api.auth2;

import ru.ok.model.User;
import ru.ok.sdk.auth.session.model.UserInfo;

public final class AuthResult {
	public final UserInfo account;
	public final User profile;
	/**
	 * False when the push section is absent, otherwise whatever SuccessUtils reports for it.
	 */
	public final boolean pushSubscribed;
	/**
	 * True when at least one languagesSpoken entry has spoken set to true.
	 */
	public final boolean languageSpoken;

	public AuthResult(UserInfo account, User profile, boolean pushSubscribed, boolean languageSpoken) {
		this.account = account;
		this.profile = profile;
		this.pushSubscribed = pushSubscribed;
		this.languageSpoken = languageSpoken;
	}
}
