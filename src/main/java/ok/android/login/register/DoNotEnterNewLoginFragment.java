/*
 * Registration screen with a single login field, where the token from the arguments is sent in
 * place of a password. As soon as the fragment attaches with both a phone and a token, it submits
 * the phone as the login, and the Next button later resubmits with whatever the field holds. All
 * inputs live in the arguments bundle and are read through the getters, while the base class
 * handles the command results. Progress is shown after each command is started and hidden after
 * every result.
 */
package ok.android.login.register;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ru.ok.api.Session;
import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.LoginValidator;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class DoNotEnterNewLoginFragment extends BaseRegisterFragment implements AppResultReceiver.ResultListener {
    private Button nextButton;
    private EditText loginField;

    /**
     * Uses the same argument keys as EnterNewLoginFragment.newInstance, so either screen can be
     * built from the same values.
     */
    public static Fragment newInstance(String uid, String token, boolean isLoginTaken,
                                             String phone, String login, Session session) {
        Fragment fragment = new DoNotEnterNewLoginFragment();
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
        // These getters assume the fragment was built by newInstance, since getArguments() returns
        // null otherwise.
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
    public void onAttach(Context context) {
        super.onAttach(context);


        // Runs after super.onAttach(context), so commandReceiver already exists. When both values are
        // present, the credential update starts right away, with the phone as login and the token
        // as the second value.
        final String phone = getPhone();
        final String token = getToken();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(token)){
            startLoginRegistration(phone,token);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_do_not_enter_new_login, container, false);

        loginField = (EditText) rootView.findViewById(R.id.login);
        final String login = getLogin();
        final boolean isLoginTaken = isLoginTaken();
        final String phone = getPhone();

        // When the login is taken, the field is prefilled with the phone; otherwise it shows the
        // given login only if that login is non-empty.
        loginField.setEnabled(true);
        if (!isLoginTaken) {
            if (!TextUtils.isEmpty(login)) {
                loginField.setText(login);
            }
        }
        else {
            loginField.setText(phone);
        }

        nextButton = (Button) rootView.findViewById(R.id.button_next);
        // The button starts disabled and updateButtonState then sets its real state. The text
        // watcher is attached only after nextButton is assigned and the field is prefilled,
        // because the watcher calls updateButtonState, which reads nextButton.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(button -> onNextClick(button));
        updateButtonState();

        loginField.addTextChangedListener(new LoginTextWatcher());
        return rootView;
    }

    private void onNextClick(View view) {
        submitLogin();
    }



    private void submitLogin() {
        // The token is passed as the second credential, which the base class packs as the
        // password.
        startLoginRegistration(loginField.getText(),getToken());
    }



    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Progress is hidden after every result, whichever command it belongs to.
        super.onReceiveResult(resultCode,resultData);
        hideProgress();
    }

    @Override
    protected void startLoginRegistration(CharSequence login, CharSequence pass) {
        super.startLoginRegistration(login, pass);
        // Progress appears after the intent is sent, and only when the host is a
        // SessionCreateActivity.
        showProgress();
    }

    @Override
    protected void startFinishRegistration(String token) {
        super.startFinishRegistration(token);
        showProgress();
    }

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
        String token = getToken();
        // With a taken login, both the field text and the token go through checkCredentials;
        // otherwise only the token is checked and the field is ignored. A return of 0 enables
        // Next.
        if (isLoginTaken()) {
            Editable login = loginField.getText();
            nextButton.setEnabled(LoginValidator.checkCredentials(login,token) == 0);
        }
        else{
            nextButton.setEnabled(LoginValidator.checkCredential(token) == 0);
        }
    }

    @Override
    protected void showRegistrationErrors(Bundle resultData) {
        super.showRegistrationErrors(resultData);
        String phone = getPhone();
        String editLogin = loginField.getText().toString();
        // If the rejected login is still the prefilled phone, the field is emptied so a different
        // login must be typed before resubmitting; the button state is then recomputed.
        if (phone != null && phone.equals(editLogin)){
            loginField.setText("");
        }
        updateButtonState();
    }

    @Override
    protected void showNewLoginFailure(Bundle resultData) {
        // Recomputes the button state after the failure toast.
        super.showNewLoginFailure(resultData);
        updateButtonState();
    }
}
