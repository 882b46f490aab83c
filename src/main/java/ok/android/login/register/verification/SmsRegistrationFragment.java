/*
 * Hosts the phone-registration steps as child fragments and drives them from verification
 * callbacks. The phone and SMS-code children call back through RegistrationListener, which
 * forwards to the config from getController. The config's state changes come back through
 * VerificationListener and choose the child that showStep displays. When verification completes,
 * the token, session and phone go to ApiService. Its result returns through AppResultReceiver and
 * is handed to SessionCreateActivity's showRecoveryUser or showNewUserLogin.
 */
package ok.android.login.register.verification;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ok.android.ProgressDialogFragment;
import ok.android.api.registration.LoginSession;
import ok.android.api.login.register.LibVerifyRegistration;
import ok.android.api.service.ApiService;
import ok.android.login.register.privacy.PrivacyPolicyActivity;
import ok.android.login.register.logging.MailVerifyConfig;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;

import ru.pelraro.libverify.api.VerificationApi;
import ru.pelraro.libverify.controls.VerificationController;
import ru.pelraro.libverify.controls.VerificationListener;
import ru.ok.android.onelog.OneLog;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.api.Session;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class SmsRegistrationFragment extends BaseSessionFragment implements
		RegistrationListener, VerificationListener,
		AppResultReceiver.ResultListener {

	/**
	 * The retry dialog for a wrong code. showRetryDialog dismisses any earlier one first so only
	 * one is shown at a time, and onStop dismisses it.
	 */
	private AlertDialog smsDialog;

	private AppResultReceiver resultReceiver;
	/**
	 * Non-null while a progress dialog is shown; showProgress and hideProgress use it so dialogs
	 * do not stack.
	 */
	private ProgressDialogFragment progressDialog;

	public static SmsRegistrationFragment newInstance() {
		return new SmsRegistrationFragment();
	}

	/**
	 * Returns MailVerifyConfig.getInstance for the context, and the child fragments use this same
	 * accessor.
	 */
	public static MailVerifyConfig getController(Context context) {
		return MailVerifyConfig.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A Handler created with no looper argument binds to the current thread's looper, here the
		// main thread in onCreate, so service results are delivered on that thread.
		resultReceiver = new AppResultReceiver(new Handler());
		resultReceiver.setListener(this);

		// A non-null state means the fragment is being recreated, and that is reported as a
		// collector error event.
		if (savedInstanceState != null) {
			ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "error",
					new String[]{"register.on.create.state.restore"});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_registration_sms, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The listener is attached in onResume() and detached here, so verification callbacks reach this
		// fragment only between the two.
		getController(getContext()).setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		getController(getContext()).setListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		dismissSmsDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroying the fragment cancels verification with CANCELLED_BY_USER, and the receiver's
		// listener is then cleared.
		getController(getContext()).onCancel(VerificationApi.CancelReason.CANCELLED_BY_USER);
		if (resultReceiver != null)
			resultReceiver.clearListener();
	}

	@Override
	public void onStart() {
		super.onStart();
		((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.enter_by_phone);
	}

	/**
	 * Reuses a step fragment found by its tag, or creates one. A CheckSmsFragment for which isAdded() is
	 * true is not replaced; only its pin is cleared.
	 */
	private void showStep(VerificationController.State state) {
		final String tag;
		Fragment fragment;

		final FragmentManager fragmentManager = getChildFragmentManager();
		switch (state) {
		case ENTER_PHONE:
			tag = "registration_phone_fragment";
			fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment == null) {
				fragment = PhoneRegistrationFragment.newInstance();
			}
			break;
		case ENTER_SMS_CODE:
			tag = "check_sms_fragment";
			fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment == null) {
				fragment = CheckSmsFragment.newInstance();
			}
			break;
		// Any other state leaves the current child unchanged.
		default:
			tag = null;
			fragment = null;
			return;
		}
		if (!fragment.isAdded()) {
			showFragment(fragment, tag);
		} else if (fragment instanceof CheckSmsFragment) {
			((CheckSmsFragment) fragment).clearPin();
		}
	}

	private void showFragment(Fragment fragment, String tag) {
		final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// replace removes whatever child is in container_base, so only one step is shown; the tag
		// lets showStep find it again.
		transaction.replace(R.id.container_base, fragment, tag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // fragment open transition
		transaction.commit();
	}

	private void showProgress(int stringRes) {
		FragmentManager fragmentManager = getChildFragmentManager();
		// A second call while a dialog is up keeps the first dialog and its text. For example,
		// submitSmsCode during a loading progress does not switch the message.
		if (progressDialog == null) {
			progressDialog = ProgressDialogFragment.newInstance(stringRes);
			progressDialog.show(fragmentManager, "progress_dialog");
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field lets the next showProgress create a new dialog.
			progressDialog = null;
		}
	}

	@Override
	public void onStateChanged(VerificationController.State state) {
		showStep(state);
	}

	@Override
	public void onProgress(boolean progress) {
		if (progress) {
			showProgress(R.string.loading_sms_text);
		} else {
			hideProgress();
		}
	}

	/**
	 * The call-UI and IVR callbacks are accepted and take no action.
	 */
	@Override
	public void OnCallUIDescriptorChanged(VerificationApi.CallUIDescriptor info) {
	}

	@Override
	public void onIvrTimeoutUpdated() {

	}

	@Override
	public void onIvrCallCompleted() {
	}

	@Override
	public void onIvrCallError(VerificationApi.FailReason error) {
	}

	@Override
	public void onError(VerificationApi.FailReason error) {
		// The state is read before the activity check and is used only for INCORRECT_SMS_CODE.
		VerificationController.State state = getController(getContext()).getState();

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		switch (error) {
		case OK:
			// do nothing
			break;
		case NO_NETWORK:
		case NETWORK_ERROR:
			Toast.makeText(activity, R.string.no_internet_error_summary,
					Toast.LENGTH_SHORT).show();
			break;
		case RATELIMIT:
			Toast.makeText(activity, R.string.rate_limit,
					Toast.LENGTH_SHORT).show();
			break;
		case INCORRECT_PHONE_NUMBER:
			Toast.makeText(activity, R.string.incorrect_phone_number,
					Toast.LENGTH_SHORT).show();
			break;
		case UNSUPPORTED_NUMBER:
		case GENERAL_ERROR:
			Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT)
					.show();
			break;
		case INCORRECT_SMS_CODE:
			// showStep clears the pin if the code fragment is already added. The retry dialog
			// follows only in ENTER_SMS_CODE, where edit calls onErrorDismissed and resend calls
			// onResendSms.
			showStep(state);
			if (state == VerificationController.State.ENTER_SMS_CODE) {
				showRetryDialog(activity, getString(R.string.no_valid_sms_pin),
						this::onPinEditClicked, this::onResendPinClicked);
			}
			break;
		default:
			// Any reason not listed above throws IllegalArgumentException, so the log and
			// hideProgress below are skipped.
			throw new IllegalArgumentException();
		}

		// Every listed reason, OK included, is logged, and then the progress dialog is hidden.
		logError(error.toString() + " (" + error.getDescription() + ")");
		hideProgress();
	}

	private void onPinEditClicked(DialogInterface dialog, int which) {
		getController(getContext()).onErrorDismissed();
	}

	private void onResendPinClicked(DialogInterface dialog, int which) {
		getController(getContext()).onResendSms();
	}

	private void logError(String error) {
		// For example, NETWORK_ERROR gives "PIN_VERIFICATION NETWORK_ERROR (" followed by its
		// description and ")".
		String prefixedError = "PIN_VERIFICATION " + error;
		OneLog.log(StreamAnalytics.loginError(prefixedError, "PIN_VERIFICATION"));
	}

	@Override
	public void onSmsCodeReceived(String code) {
		// The code is only logged; it is not put into the check fragment.
		DebugLog.debug("onSmsCodeReceived");
	}

	@Override
	public void onCompleted(String phone, String sessionId, String verifyToken) {
		DebugLog.debug("onCompleted");

		// The listener is detached and the config confirmed before the activity check. Both happen
		// even when no activity is attached and the service is never started.
		getController(getContext()).setListener(null);
		getController(getContext()).onConfirmed();

		Activity activity = getActivity();
		if(activity == null){
			return;
		}

		// Passing resultReceiver routes the service result back to onReceiveResult.
		Bundle bundle = LibVerifyRegistration.createBundle(verifyToken, sessionId, phone,
				resultReceiver);

		Intent intent = new Intent(activity, ApiService.class);
		intent.putExtras(bundle);
		activity.startService(intent);
	}

	@Override
	public void onCompletedWithUserId(String phone, String pinCode, String uid) {
	}

	@Override
	public void onPhoneNumberSearchResult(String number) {
		VerificationController.State state = getController(getContext()).getState();
		showStep(state);
	}

	@Override
	public void submitPhone(String phone) {
		// onCancel with reason OK is called before onStart, so the config is told to cancel before
		// the new number is started.
		getController(getContext()).onCancel(VerificationApi.CancelReason.OK);
		getController(getContext()).onStart(phone);
	}

	@Override
	public void submitSmsCode(CharSequence code) {
		// The check progress dialog appears only if no other progress dialog is up; onError or
		// onReceiveResult hides it.
		showProgress(R.string.loading_sms_check_text);
		getController(getContext()).onEnterSmsCode(code.toString());
	}

	@Override
	public void changePhone() {
		// No child is swapped here; the step changes only when a later callback reaches showStep.
		getController(getContext()).onCancel(VerificationApi.CancelReason.PHONE_EDIT_BY_USER);
	}

	@Override
	public void openPrivacyPolicy() {
		PrivacyPolicyActivity.start(this);
	}

	private void showRetryDialog(Context context, String message,
								 DialogInterface.OnClickListener pinEditListener,
								 DialogInterface.OnClickListener resendClickListener) {
		dismissSmsDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.edit_sms_pin, pinEditListener);
		builder.setNegativeButton(R.string.resend_pin, resendClickListener);
		// The dialog returned by builder.show() is kept so dismissSmsDialog can close it.
		this.smsDialog = builder.show();
	}

	private void dismissSmsDialog() {
		if (smsDialog != null) {
			smsDialog.dismiss();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Codes other than 0 and 2 do nothing except hide progress.
		switch (resultCode) {
		case 0:
			final boolean isLoginTaken;
			final boolean isRecovery;
			final String uid;
			final String code;
			final String token;
			final String login;
			final String phone;
			final LoginSession user;
			final Session session;
			final String mailJson;

			// Missing booleans read as false, so a bundle without these flags takes the
			// non-recovery paths.
			isLoginTaken = resultData.getBoolean("RESULT_LOGIN_TAKEN");
			isRecovery = resultData.getBoolean("RESULT_ACCOUNT_RECOVERY");
			uid = resultData.getString("RESULT_UID");
			code = resultData.getString("RESULT_PIN");
			token = resultData.getString("RESULT_TOKEN");
			login = resultData.getString("RESULT_LOGIN");
			phone = resultData.getString("phone");
			user = (LoginSession) resultData.getParcelable("RESULT_USER");
			mailJson = resultData.getString("RESULT_JSON");
			session = (Session) resultData.getParcelable("RESULT_SESSION");

			// Recovery requires a user and throws otherwise, and it passes the user's own uid. The
			// second branch, taken when a user is present without the recovery flag, passes
			// RESULT_UID with isRecovery false. With no user and no recovery flag, a new login
			// starts.
			if (isRecovery) {
				if (user == null) {
					throw new RuntimeException("user == null || users.isEmpty(). " + mailJson);
				}
				android.util.Log.d("SmsRegistration", "recovery = true");
				recoverAccount(user, token, code, user.user.uid, true, false, phone, session);
			} else if (user != null){
				android.util.Log.d("SmsRegistration", "has users to regain");
				recoverAccount(user, token, code, uid, false, isLoginTaken, phone, session);
			} else {
				startNewLogin(uid, token, isLoginTaken, phone, login, session);
			}
			break;
		case 2: // error result
			DebugLog.debug("fail");
			ErrorUtils.showErrorToast(activity, resultData);
			reportError(resultData);
			break;
		}
		hideProgress();
	}

	private void reportError(Bundle bundle) {
		ErrorType error = Command.getErrorType(bundle);
		String errorName;
		// A null type logs "null", SERVER_RETURN_ERROR logs the server error type's name, GENERAL
		// logs "general", and any other type logs nothing. For example, GENERAL produces
		// "register.libveriry.error.general".
		if (error != null) {
			switch (error) {
			case SERVER_RETURN_ERROR:
				errorName = Command.getServerErrorType(bundle).toString();
				break;
			case GENERAL:
				errorName = "general";
				break;
			default:
				errorName = null;
				break;
			}
		} else {
			errorName = "null";
		}
		if (errorName != null) {
			ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "error",
					new String[]{"register.libveriry.error." + errorName});
		}
	}

	private void recoverAccount(LoginSession user, String verifyToken, String pinCode, String uid, boolean isRecovery, boolean isLoginTaken, String phone, Session session) {
		DebugLog.debug("account recovery");
		Activity activity = getActivity();
		// Both screens open only when the host is a SessionCreateActivity; any other host ignores
		// the result.
		if (activity instanceof SessionCreateActivity) {
			((SessionCreateActivity) activity).showRecoveryUser(user.user, user.login, verifyToken, pinCode, uid, isRecovery, isLoginTaken, phone, session);
		}
	}

	private void startNewLogin(String uid, String verifyToken, boolean isLoginTaken, String phone, String login, Session session) {
		DebugLog.debug("new login");
		Activity activity = getActivity();
		if (activity instanceof SessionCreateActivity) {
			((SessionCreateActivity) activity).showNewUserLogin(uid, verifyToken, isLoginTaken, phone, login, session);
		}
	}
}
