/*
 * Collects a phone number for registration as a country chosen in the picker plus a typed national
 * part. The register button is enabled only when the typed text is 10 or 11 characters long and
 * PhoneNumberUtils accepts it as a global number. On submit, the country code and the text are
 * joined and handed to the parent fragment through RegistrationListener. If FindUserFragment
 * reports that number as a pending login, an error is set on the input instead.
 */
package ok.android.login.register.verification;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hbb20.CountryCodePicker;

import ok.android.login.register.FindUserFragment;
import ok.android.utils.SimpleTextWatcher;

import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.login.support.SupportActivity;

public class PhoneRegistrationFragment extends Fragment {

    private CountryCodePicker countryPicker;
    private EditText phoneInput;
    private Button registerButton;

    public static PhoneRegistrationFragment newInstance() {
        return new PhoneRegistrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_by_phone, container, false);
        SupportActivity.bind(view.findViewById(R.id.need_help));
        view.findViewById(R.id.privacy_policy).setOnClickListener(this::onPrivacyPolicyClicked);
        registerButton = (Button) view.findViewById(R.id.button_regisration);
        registerButton.setOnClickListener(this::onRegisterClicked);

        countryPicker = (CountryCodePicker) view.findViewById(R.id.ccp);

        phoneInput = (EditText) view.findViewById(R.id.phone);
        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isGlobalPhoneNumber = false;
                // Length is checked first on the raw text, separators included, so
                // PhoneNumberUtils is only called for 10 or 11 characters. A 9-character entry
                // leaves the button disabled.
                if (s != null && (s.length() == 10 || s.length() == 11)) {
                    String number = s.toString();
                    isGlobalPhoneNumber = PhoneNumberUtils.isGlobalPhoneNumber(number);
                }
                registerButton.setEnabled(isGlobalPhoneNumber);
            }
        });
        // The keyboard is requested through runWhenReady on the input rather than directly in this
        // method.
        UiUtils.runWhenReady(phoneInput, this::showKeyboard);

        return view;
    }

    private void onPrivacyPolicyClicked(View view) {
        openPrivacyPolicy();
    }

    private void onRegisterClicked(View view) {
        submitPhone();
    }

    private void showKeyboard() {
        KeyboardUtils.showKeyboard(phoneInput);
    }

    private void submitPhone() {
        DebugLog.debug("registration");
        Activity activity = getActivity();
        Fragment fragment = getParentFragment();
        // Nothing happens unless there is an attached activity, which supplies the error string,
        // and a parent that implements RegistrationListener.
        if (activity != null && fragment instanceof RegistrationListener) {
            // The picker's code comes first with no separator; for example "7" and "1234567890"
            // give "71234567890".
            String number = countryPicker.getSelectedCountryCode() + phoneInput.getText().toString();
            if (!TextUtils.isEmpty(number)) {
                if (FindUserFragment.isPendingLogin(number)) {
                    phoneInput.setError(activity.getString(R.string.enter_another_phone_tv_error));
                } else {
                    // The keyboard is hidden only on the path that submits; after a pending-login
                    // error it is left as it is.
                    KeyboardUtils.hideKeyboard(getActivity());
                    ((RegistrationListener) fragment).submitPhone(number);
                }
            }
        }
    }

    private void openPrivacyPolicy() {
        DebugLog.debug("privacy policy");
        FragmentActivity activity = getActivity();
        Fragment fragment = getParentFragment();
        if (activity != null && fragment instanceof RegistrationListener) {
            ((RegistrationListener) fragment).openPrivacyPolicy();
        }
    }
}
