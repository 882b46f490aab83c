/*
 * Callbacks the step fragments send to their parent registration fragment.
 */
package ok.android.login.register.verification;

interface RegistrationListener {

	void submitSmsCode(CharSequence code);

	void submitPhone(String number);

	void changePhone();

	void openPrivacyPolicy();
}
