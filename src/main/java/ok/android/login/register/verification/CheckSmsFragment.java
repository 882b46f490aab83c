/*
 * Shows the SMS code step of phone registration. The user types the code, and the config's
 * isValidSmsCode decides whether the check button is enabled. A valid code goes to the parent
 * fragment through RegistrationListener. A two-minute timer starts when the view is created, and
 * its callback swaps the timer for a resend link. Pressing that link asks the config to resend and
 * restarts the countdown. The keyboard is shown on each resume and hidden on stop.
 */
package ok.android.login.register.verification;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ok.android.utils.SimpleTextWatcher;

import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.login.support.SupportActivity;
import ru.ok.streamer.ui.widget.timer.TimerView;

public final class CheckSmsFragment extends Fragment {

	private EditText pinInput;

	private Button checkButton;
	private TimerView timerView;
	private TextView resendView;
	private TextView waitPinText;

	/**
	 * Read once in onCreate, before any view exists. It only switches the input to number-class
	 * entry; whether a code is valid is still decided by isValidSmsCode.
	 */
	private boolean numericPin;

	public static CheckSmsFragment newInstance() {
		return new CheckSmsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numericPin = PMS.getBoolean("sms.ping.digit", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_registration_check_sms, container, false);
		SupportActivity.bind(view.findViewById(R.id.need_help));

		checkButton = (Button) view.findViewById(R.id.button_check);
		checkButton.setOnClickListener(this::onCheckClicked);
		view.findViewById(R.id.button_edit_phone).setOnClickListener(this::onEditPhoneClicked);
		pinInput = (EditText) view.findViewById(R.id.pin);
		// Each edit re-evaluates the button, so it turns on as soon as the text passes
		// isValidSmsCode and off again when it stops passing.
		pinInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCheckButton();
			}
		});
		if (numericPin) {
			pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		pinInput.requestFocus();
		pinInput.setOnEditorActionListener(this::onEditorAction);
		waitPinText = (TextView) view.findViewById(R.id.text_wait_pin);
		timerView = (TimerView) view.findViewById(R.id.timer);
		resendView = (TextView) view.findViewById(R.id.resend_sms);
		resendView.setOnClickListener(this::onResendClicked);
		final long delay = 2 * 60 * 1000; // 2 mins
		// showRetryError is the callback handed to the timer, and both calls use the same 120000
		// ms value.
		timerView.startTimer(delay, false, this::showRetryError);
		timerView.startCountdown(delay);
		// The watcher only fires on edits, so this call sets the button for the starting text.
		updateCheckButton();

		return view;
	}

	private void onCheckClicked(View view) {
		submitPin();
	}

	private void onEditPhoneClicked(View view) {
		changePhone();
	}

	/**
	 * Only the Done action with a valid pin submits and returns true to consume the event.
	 * Anything else returns false, so the editor keeps its default handling.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE && isPinValid()) {
			submitPin();
			return true;
		}
		return false;
	}

	private void onResendClicked(View view) {
		SmsRegistrationFragment.getController(getContext()).onResendSms();
		timerView.setVisibility(View.VISIBLE);
		resendView.setVisibility(View.GONE);
		waitPinText.setText(R.string.reg_retry_pin_send);
		final long delay = 2 * 60 * 1000; // 2 mins
		// Only the countdown restarts here; startTimer with showRetryError is called once, in
		// onCreateView.
		timerView.startCountdown(delay);
	}

	private void showRetryError() {
		timerView.setVisibility(View.GONE);
		resendView.setVisibility(View.VISIBLE);
		waitPinText.setText(R.string.reg_retry_pin_error);
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardUtils.showKeyboard(pinInput);
	}

	@Override
	public void onStop() {
		super.onStop();
		KeyboardUtils.hideKeyboardForToken(getContext(), pinInput.getWindowToken());
	}

	private void updateCheckButton() {
		checkButton.setEnabled(isPinValid());
	}

	/**
	 * The check goes through the shared config from SmsRegistrationFragment.getController, not
	 * through the parent fragment instance.
	 */
	private boolean isPinValid() {
		final Editable pin = pinInput.getText();
		return SmsRegistrationFragment.getController(getContext()).isValidSmsCode(pin);
	}

	private void submitPin() {
		Log.d("check_sms_fragment", "registration check pin");
		// Only a fragment from getParentFragment() that implements RegistrationListener receives the code;
		// otherwise nothing happens.
		final Fragment fragment = getParentFragment();
		if (fragment instanceof RegistrationListener) {
			final CharSequence pin = pinInput.getText();
			// An empty pin is never passed on, whichever path calls this.
			if (pin != null && pin.length() > 0) {
				((RegistrationListener) fragment).submitSmsCode(pin);
			}
		}
	}

	private void changePhone() {
		Log.d("check_sms_fragment", "registration change phone");
		final Fragment fragment = getParentFragment();
		if (fragment instanceof RegistrationListener) {
			((RegistrationListener) fragment).changePhone();
		}
	}

	/**
	 * pinInput is null until onCreateView runs, so a call made before then does nothing.
	 */
	public void clearPin() {
		if (pinInput != null) {
			pinInput.setText("");
		}
	}
}
