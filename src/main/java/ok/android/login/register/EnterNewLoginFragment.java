/*
 * Registration screen that collects a password, plus a new login when the proposed login is taken.
 * If the login is not taken, the login field is hidden, a hint built from the phone is shown, and
 * the phone is submitted as the login. One text watcher keeps the Next button in step with
 * LoginValidator, and the login text is carried across recreation through the saved state.
 * Submission and result handling go through the base class, with progress shown after each command
 * starts and hidden when a result arrives.
 */
package ok.android.login.register;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ok.android.login.password.ChangePasswordFragment;

import ru.ok.api.Session;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.LoginValidator;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class EnterNewLoginFragment extends BaseRegisterFragment implements AppResultReceiver.ResultListener {
    private Button nextButton;
    private EditText loginField;
    private EditText passwordField;

    /**
     * Argument keys match DoNotEnterNewLoginFragment.newInstance.
     */
    public static Fragment newInstance(String uid, String token, boolean isLoginTaken,
                                             String phone, String login, Session session) {
        Fragment fragment = new EnterNewLoginFragment();
        final Bundle args = new Bundle();
        args.putString("uid_input", uid);
        args.putString("token_input", token);
        args.putString("extra_phone", phone);
        args.putBoolean("login_taken", isLoginTaken);
        args.putString("extra_login", login);
        args.putParcelable("extra_reg_session", session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getPhone() {
        return getArguments().getString("extra_phone");
    }

    @Override
    protected String getToken() {
        return getArguments().getString("token_input");
    }

    @Override
    protected String getLogin() {
        return getArguments().getString("extra_login");
    }

    @Override
    protected boolean isLoginTaken() {
        return getArguments().getBoolean("login_taken");
    }

    @Override
    protected Session getRegSession() {
        return getArguments().getParcelable("extra_reg_session");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_new_login, container, false);

        TextView phoneHint = (TextView) rootView.findViewById(R.id.login_hint_phone);

        loginField = (EditText) rootView.findViewById(R.id.login);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        final String login = getLogin();

        final boolean isLoginTaken = isLoginTaken();
        // Even when the given login is filled in and locked, the field is hidden in this branch,
        // so only the phone hint is visible.
        if (!isLoginTaken) {
            if (!TextUtils.isEmpty(login)) {
                loginField.setEnabled(false);
                loginField.setText(login);
            }
            android.util.Log.d("SmsRegistration", "OnFindReg enter login "+ isLoginTaken());
            phoneHint.setText(ChangePasswordFragment.buildHintText(getContext(), getPhone()));
            phoneHint.setVisibility(View.VISIBLE);
            loginField.setVisibility(View.GONE);
        }

        // One watcher serves both fields, so an edit in either one re-evaluates the button.
        LoginTextWatcher textWatcher = new LoginTextWatcher();
        loginField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(view -> onNextClick(view));
        // The restore below comes after this call; its setText fires the watcher, which evaluates
        // the button again with the restored login.
        updateButtonState();
        if (savedInstanceState != null) {
            String savedLogin = savedInstanceState.getString("login");
            if (!TextUtils.isEmpty(savedLogin)) {
                loginField.setText(savedLogin);
            }
        }

        return rootView;
    }

    private void onNextClick(View view) {
        submitLoginPassword();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // loginField is null until onCreateView has run.
        if (null != loginField) {
            outState.putCharSequence("login", loginField.getText());
        }
    }

    private void submitLoginPassword() {
        // When the login is not taken, the phone is sent as the login and the hidden field is
        // ignored; otherwise the typed login is used. The password field supplies the second value
        // either way.
        final CharSequence login = !isLoginTaken() ? getPhone(): loginField.getText();
        startLoginRegistration(login,passwordField.getText());
    }



    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode,resultData);
        Activity activity = getActivity();
        // hideProgress itself checks the host type, so nothing happens for hosts other than
        // SessionCreateActivity.
        if (activity != null) {
            hideProgress();
        }
    }

    @Override
    protected void startLoginRegistration(CharSequence login, CharSequence pass) {
        super.startLoginRegistration(login, pass);
        showProgress();
    }

    @Override
    protected void startFinishRegistration(String token) {
        super.startFinishRegistration(token);
        showProgress();
    }

    /**
     * Both progress helpers act only when the host is a SessionCreateActivity.
     */
    private void showProgress() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).showProgress();
        }
    }

    private void hideProgress() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).hideProgress();
        }
    }

    @Override
    protected void updateButtonState() {
        Editable password = passwordField.getText();
        // The password is always checked. With a taken login it goes through checkCredentials
        // together with the login text, otherwise it goes alone through checkCredential. A return
        // of 0 enables Next.
        if (isLoginTaken()) {
            Editable login = loginField.getText();
            nextButton.setEnabled(LoginValidator.checkCredentials(login,password) == 0);
        }
        else{
            nextButton.setEnabled(LoginValidator.checkCredential(password) == 0);
        }
    }

}
