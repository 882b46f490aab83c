/*
 * Collects a login and password, starts a password login through ApiService, and handles the
 * outcome delivered to its AppResultReceiver. Every request goes through submitLogin or
 * onLoginVerified. Both need non-empty fields and a SessionCreateActivity host, which shows a
 * loading dialog before the service starts and hides it when a result arrives. A failure can lead
 * to one of three verification screens, each started for a result. onActivityResult turns their
 * success into a new login attempt, passing along a verification sid where one is returned.
 */
package ok.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import ok.android.api.auth.LoginByPasswordOperation;
import ok.android.api.auth.LoginByTokenOperation;
import ok.android.api.service.ApiService;
import ok.android.utils.SimpleTextWatcher;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.net.error.details.ErrorInfo;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.help.HelpDialogFragment;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class PasswordLoginFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {

    private static final Map<String, Pair<String, String>> pendingLogins = null;
    private EditText loginField;
    private EditText passwordField;
    private Button loginButton;
    private AppResultReceiver resultReceiver;

    /**
     * Stores the login under login_input. onCreateView uses it only when there is no saved state.
     */
    public static Fragment newInstance(String login) {
        PasswordLoginFragment fragment = new PasswordLoginFragment();
        Bundle args = new Bundle();
        args.putString("login_input", login);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_password, container, false);

        View needHelpView = view.findViewById(R.id.need_help);
        needHelpView.setOnClickListener(this::onHelpClick);
        loginField = (EditText) view.findViewById(R.id.login);
        passwordField = (EditText) view.findViewById(R.id.password);
        PasswordWatcher watcher = new PasswordWatcher();
        loginField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        passwordField.setOnEditorActionListener(this::onEditorAction);
        loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this::onLoginButtonClick);
        UiUtils.showKeyboard(loginField);
        String loginStr = null;
        // After recreation, the text saved by onSaveInstanceState takes precedence over the
        // original argument, so edits survive a configuration change.
        if (savedInstanceState != null) {
            loginStr = savedInstanceState.getString("login");
        } else {
            Bundle args = getArguments();
            loginStr = args.getString("login_input");
        }
        if (!TextUtils.isEmpty(loginStr)) {
            loginField.setText(loginStr);
        }

        CheckBox showPassword = (CheckBox) view.findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(this::onPasswordVisibilityChanged);

        return view;
    }

    private void onHelpClick(View clickedView) {
        HelpDialogFragment.show(getFragmentManager());
    }

    /**
     * Only the keyboard's Done action submits. Returning false for any other action leaves it to
     * default handling.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitLogin(null);
            return true;
        }
        return false;
    }

    private void onLoginButtonClick(View clickedButton) {
        submitLogin(null);
    }

    private void onPasswordVisibilityChanged(CompoundButton compoundButton, boolean checked) {
        // The selection end is read before the transformation is swapped and set again afterwards
        // so the cursor stays where the user left it. A null transformation shows the password as
        // plain text.
        int position = passwordField.getSelectionEnd();
        passwordField.setTransformationMethod(checked ? null : new PasswordTransformationMethod());
        passwordField.setSelection(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created in onCreate, not onCreateView, so one instance lasts the
        // fragment's whole life and is the one passed to every service call.
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops late service results from reaching a destroyed fragment.
        resultReceiver.clearListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loginField != null) {
            outState.putString("login", loginField.getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.enter_by_password);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiUtils.hideKeyboard(loginField);
    }

    /**
     * sid is null for a plain attempt and carries the phone-verification token when the retry
     * comes from onActivityResult. If either field is empty, nothing is sent and no message is
     * shown.
     */
    public void submitLogin(String sid) {
        clearErrors();
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        if (bothFilled(login, password))
            startPasswordLogin(login, password, sid);
    }

    /**
     * The login from token verification is only checked for being non-empty. The request sends
     * just the sid, yet it still waits for a non-empty password field.
     */
    public void onLoginVerified(String sid, String login) {
        clearErrors();
        String password = passwordField.getText().toString();

        if (bothFilled(login, password))
            loginByToken(sid);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while detached are dropped. Code 0 means success, code 2 means
        // failure, and any other code is ignored.
        if (getActivity() == null) return;
        switch (resultCode) {
            case 0:
                onLoginSuccess();
                break;
            case 2:
                onLoginFailed(resultData);
                break;
        }
    }

    private void onLoginSuccess() {
        DebugLog.debug("");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.hideLoadingDialog();
            sessionActivity.finishWithSuccess();
            sessionActivity.trackLogin();
        }
    }

    /**
     * Only a server error can change the flow. USER_NO_VERIFICATION with a verify URL opens phone
     * verification and skips the toast; without the URL it falls through to the toast.
     * ACCOUNT_NOT_ACTIVATED opens photo verification and still shows the toast. Any other server
     * error with a custom error of known type opens token verification and returns without a
     * toast, even when its URL is empty and no screen opens.
     */
    private void onLoginFailed(Bundle resultData) {
        Log.d("login_password_fragment", "Login fail");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.hideLoadingDialog();
            ErrorType errorType = Command.getErrorType(resultData);
            ErrorInfo customError = Command.getCustomError(resultData);
            if (errorType == ErrorType.SERVER_RETURN_ERROR) {
                ServerErrorType serverErrorType = Command.getServerErrorType(resultData);
                if (serverErrorType == ServerErrorType.USER_NO_VERIFICATION) {
                    String verifyUrl = resultData.getString("EXTRA_VERIFY_URL");
                    if (verifyUrl != null) {
                        startPhoneVerification(verifyUrl);
                        return;
                    }
                } else if (serverErrorType == ServerErrorType.ACCOUNT_NOT_ACTIVATED) {
                    showInactiveUser();
                } else if (customError != null && customError.getType() != ru.ok.net.error.details.ErrorType.UNKNOWN) {
                    startTokenVerification(customError.getVerificationUrl());
                    return;
                }
            }
            ErrorUtils.showErrorToast(activity, resultData);
        }
    }

    private void showInactiveUser() {
        OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "error", "param", "login.user.inactive");
        // Request code 237 is matched in onActivityResult, where RESULT_OK repeats the password
        // login with the current field values.
        startActivityForResult(new Intent(getActivity(), OAuthPhotoVerificationActivity.class), 237);
    }

    private void startPhoneVerification(String verifyUrl) {
        VerificationActivity.start(this, verifyUrl, 1001);
    }

    private void startTokenVerification(String verifyUrl) {
        if (!TextUtils.isEmpty(verifyUrl))
            VerificationActivity5.start(this, verifyUrl, 1005);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Phone verification (1001) returns a token, which is sent as sid along with the same
        // login and password. A CANCEL or FAIL result type, or an empty token, ends the flow
        // without a message.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            VerificationActivity2.VerificationResult result =
                    (VerificationActivity2.VerificationResult) data.getSerializableExtra("result_type");
            if (result == VerificationActivity2.VerificationResult.OK) {
                String sid = data.getStringExtra("result_token");
                if (!TextUtils.isEmpty(sid)) {
                    submitLogin(sid);
                }
            }
        }
        // Token verification (1005) must return both a login and a sid. They lead to a token login
        // rather than a password login.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            VerificationActivity2.VerificationResult result =
                    (VerificationActivity2.VerificationResult) data.getSerializableExtra("result_type");
            if (result == VerificationActivity2.VerificationResult.OK) {
                String sid = data.getStringExtra("result_token");
                String login = data.getStringExtra("result_login");
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(sid)) {
                    onLoginVerified(sid, login);
                }
            }
        }
        if (requestCode == 237 && resultCode == Activity.RESULT_OK) {
            submitLogin(null);
        }
    }

    private void startPasswordLogin(String login, String password, String sid) {
        Log.d("login_password_fragment", "login by password");
        Activity activity = getActivity();
        // Without a SessionCreateActivity host there is no loading dialog to manage, so nothing is
        // sent.
        if (!(activity instanceof SessionCreateActivity)) return;
        ((SessionCreateActivity) activity).showLoadingDialog();
        // The receiver travels inside the service arguments, which is how onReceiveResult gets the
        // outcome.
        Bundle serviceBundle = LoginByPasswordOperation.buildArgs(login, password, sid, resultReceiver);
        Intent service = new Intent(activity, ApiService.class);
        service.putExtras(serviceBundle);
        activity.startService(service);
    }

    private void loginByToken(String sid) {
        Log.d("login_password_fragment", "login by token");
        Activity activity = getActivity();
        if (!(activity instanceof SessionCreateActivity)) return;
        ((SessionCreateActivity) activity).showLoadingDialog();
        Bundle serviceBundle = LoginByTokenOperation.buildArgs(sid, resultReceiver);
        Intent service = new Intent(activity, ApiService.class);
        service.putExtras(serviceBundle);
        activity.startService(service);
    }

    /**
     * Takes CharSequence so it works for the String values at submit time and for the live
     * Editable values in PasswordWatcher.
     */
    private boolean bothFilled(CharSequence login, CharSequence password) {
        return (login.length() > 0 && password.length() > 0);
    }

    private void clearErrors() {

    }

    /**
     * Attached to both fields, so the login button is re-evaluated on every change to either field
     * and is enabled only while neither field is empty.
     */
    private class PasswordWatcher extends SimpleTextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable login = loginField.getText();
            Editable password = passwordField.getText();
            loginButton.setEnabled(bothFilled(login, password));
        }
    }
}
