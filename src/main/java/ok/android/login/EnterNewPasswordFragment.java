/*
 * Lets the user set a new password during account restore by running two background requests
 * through ApiService. Pressing next sends an UPDATE_PASSWORD command with the token, the typed
 * password and the session from the arguments. If that result reports success, a FINISH_RESTORE
 * command follows with the same token and session. Both results return to onResult through the
 * shared resultReceiver. The host's loading dialog stays up across both requests, and success ends
 * on the new-user screen.
 */
package ok.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.auth.login.FinishRestoreOperation;
import app.auth.login.UpdatePasswordTask;
import app.net.request.ApiClient;

import ok.android.api.service.ApiService;

import ru.ok.live.R;
import ru.ok.streamer.app.ResultCallbackReceiver;
import ru.ok.streamer.app.messaging.RegisterPushTokenService;
import ru.ok.streamer.ui.login.FieldValidator;
import ru.ok.streamer.ui.login.SessionAwareFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ui.common.error.ErrorMessages;

/**
 * Arguments arrive only through newInstance and are read back by the same keys, so renaming a key
 * in one place means renaming it in both.
 */
public class EnterNewPasswordFragment extends SessionAwareFragment implements ResultCallbackReceiver.ResultListener {
    private EditText loginView;
    private EditText passwordView;
    private Button nextButton;

    /**
     * Built in d() on a Handler for the calling thread, and its listener is detached in b0().
     */
    private ResultCallbackReceiver resultReceiver;

    private ApiClient getSession() {
        return r().getParcelable("extra_session");
    }

    private String getToken() {
        return r().getString("token_input");
    }

    private void finishSessionCreate() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).dismissLoadingDialog();
        }
    }

    private void onNextClick() {
        restoreWithPassword(passwordView.getText(), getSession());
    }

    private void onPasswordUpdateSuccess() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sca = (SessionCreateActivity) activity;
            sca.showNewUserScreen();
            sca.onLoginSucceeded();
        }
    }

    private boolean onRestoreSuccess() {
        FragmentActivity activity = m();
        String token = getToken();
        ApiClient session = getSession();
        // Returning false here lets onResult dismiss the loading dialog instead of waiting for a
        // second request that was never sent.
        if (activity == null || TextUtils.isEmpty(token) || session == null) {
            return false;
        }
        updatePassword(token, session);
        return true;
    }

    private void showProgress() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).showLoadingDialog();
        }
    }

    private void updateNextButton() {
        Editable password = passwordView.getText();
        // This runs on every text change and once from onCreateView, so the button state always
        // matches the current text.
        nextButton.setEnabled(FieldValidator.validateInput(password) == 0);
    }

    private void handleActivityError(Bundle data) {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ErrorMessages.showToast(activity, data);
        }
    }

    private void handleError(Bundle data) {
        FragmentActivity activity = m();
        if (activity == null) return;
        ErrorMessages.showToast(activity, data);
    }

    private void showPasswordErrors(Bundle data) {
        FragmentActivity activity = m();
        if (activity == null) {
            return;
        }
        // A missing RESULT_PASSWORD_OK reads as false, so the server's error codes are consulted,
        // with reg_pwd_error as the fallback message.
        if (!data.getBoolean("RESULT_PASSWORD_OK")) {
            ArrayList<String> errorCodes = data.getStringArrayList("RESULT_PASSWORD_ERRORS_CODES");
            int messageRes = ErrorMessages.findValidationMessage(errorCodes, R.string.reg_pwd_error);
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.reg_pwd_error, Toast.LENGTH_SHORT).show();
        }
    }

    private String getLogin() {
        return r().getString("extra_login");
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // This is true only when a password result started the FINISH_RESTORE request, and the
        // dialog must then stay up for that second result.
        boolean restoreSent = false;
        // The UPDATE_PASSWORD result goes to handleFinishRestore and the FINISH_RESTORE result to
        // handleUpdatePassword. Any other name skips straight to dismissing the dialog.
        switch (resultData.getString("COMMAND_NAME")) {
            case "UPDATE_PASSWORD":
                restoreSent = handleFinishRestore(resultCode, resultData);
                break;
            case "FINISH_RESTORE":
                handleUpdatePassword(resultCode, resultData);
                break;
        }
        // Runs after the handlers for every result, so the dialog is dismissed whatever the
        // outcome, except while the second request started above runs.
        if (m() == null || restoreSent) return;
        finishSessionCreate();
    }

    @Override
    public void b0() {
        super.b0();
        resultReceiver.clearListener();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The receiver must exist before restoreWithPassword puts it into the request arguments.
        this.resultReceiver = new ResultCallbackReceiver(new Handler());
        this.resultReceiver.setListener(this);
    }

    /**
     * If the session is null, onRestoreSuccess later stops after the first request.
     */
    public static Fragment newInstance(String token, String login, ApiClient session) {
        Fragment f = new EnterNewPasswordFragment();
        Bundle b = new Bundle();
        b.putString("token_input", token);
        b.putString("extra_login", login);
        b.putParcelable("extra_session", session);
        f.n(b);
        return f;
    }

    private void handleUpdatePassword(int resultCode, Bundle resultData) {
        // Code 0 finishes the flow and queues push-token registration. Code 2 shows a toast only
        // under SessionCreateActivity, and other codes do nothing.
        switch (resultCode) {
            case 0:
                onPasswordUpdateSuccess();
                RegisterPushTokenService.enqueue(u());
                break;
            case 2:
                handleActivityError(resultData);
                break;
        }
    }

    /**
     * For example, code 0 with RESULT_SUCCESS and a non-empty token gives true. Code 0 without
     * RESULT_SUCCESS shows password errors and gives false, and so does code 2, which shows a
     * toast.
     */
    private boolean handleFinishRestore(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                if (resultData.getBoolean("RESULT_SUCCESS")) {
                    return onRestoreSuccess();
                } else {
                    showPasswordErrors(resultData);
                }
                break;
            case 2:
                handleError(resultData);
                break;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_new_login, container, false);
        loginView = (EditText) rootView.findViewById(R.id.login);
        // The login is read-only, and a missing or empty login leaves the field as inflated.
        loginView.setEnabled(false);
        String login = getLogin();
        if (!TextUtils.isEmpty(login)) {
            loginView.setText(login);
        }
        passwordView = (EditText) rootView.findViewById(R.id.password);
        PasswordTextWatcher passwordWatcher = new PasswordTextWatcher();
        passwordView.addTextChangedListener(passwordWatcher);
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(v -> onNextClick());
        updateNextButton();
        return rootView;
    }

    private class PasswordTextWatcher extends ui.common.SimpleTextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButton();
        }
    }

    private void restoreWithPassword(CharSequence password, ApiClient session) {
        Activity activity = m();

        if (!(activity instanceof SessionCreateActivity)) {
            return;
        }

        showProgress();
        // The password is read at click time, and the resultReceiver in the args carries the
        // outcome back to onResult.
        Bundle args = UpdatePasswordTask.createArgs(getToken(), password.toString(), session, resultReceiver);
        Intent intent = new Intent(activity, ApiService.class);
        intent.putExtras(args);
        activity.startService(intent);
    }

    private void updatePassword(String token, ApiClient session) {
        Activity activity = m();

        if (!(activity instanceof SessionCreateActivity)) {
            return;
        }

        showProgress();
        // Only the token and session are sent, not the password.
        Bundle args = FinishRestoreOperation.buildArgs(token, session, resultReceiver);
        Intent intent = new Intent(activity, ApiService.class);
        intent.putExtras(args);
        activity.startService(intent);
    }
}
