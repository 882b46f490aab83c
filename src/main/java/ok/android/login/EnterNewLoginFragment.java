/*
 * Collects a new password for a restore flow whose login is fixed, sends it to ApiService as an
 * update-password command, and on success sends a second finish-restore command that completes the
 * session. Both commands report back through one AppResultReceiver that this fragment listens to
 * from onCreate until onDestroy, and onReceiveResult dispatches on the COMMAND_NAME in each result
 * bundle. Results that arrive while the fragment is stopped are parked and replayed in onStart.
 * Progress is shown on the hosting SessionCreateActivity and stays up across the chain of two
 * requests. Neither request is sent unless the host is a SessionCreateActivity.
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

import ok.android.api.auth.FinishRestoreOperation;
import ok.android.api.auth.UpdatePasswordCommand;
import ok.android.api.service.ApiService;
import ok.android.utils.SimpleTextWatcher;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.Session;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.messaging.RegisterPushTokenService;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.LoginValidator;
import ru.ok.streamer.ui.login.SessionCreateActivity;

/**
 * Acts as its own ResultListener, so replies from both commands land in onReceiveResult.
 */
public class EnterNewLoginFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {

    private EditText loginEdit;
    private EditText passwordEdit;
    private Button nextButton;
    private AppResultReceiver resultReceiver;
    // A result that arrives while the screen is stopped waits here until onStart.
    private boolean started;
    /**
     * Only the latest result is kept: a second result arriving while stopped replaces the first,
     * and a null pendingResult means nothing is waiting.
     */
    private int pendingResultCode;
    private Bundle pendingResult;

    /**
     * The token is sent with both commands, the login is shown read-only, and the Session goes
     * with each request; a null or empty token or a null session ends the flow after the password
     * update.
     */
    public static Fragment newInstance(String tokenInput, String extraLogin, Session extraSession) {
        Fragment fragment = new EnterNewLoginFragment();
        Bundle args = new Bundle();
        args.putString("token_input", tokenInput);
        args.putString("extra_login", extraLogin);
        args.putParcelable("extra_session", extraSession);
        fragment.setArguments(args);
        return fragment;
    }

    private String getToken() {
        return getArguments().getString("token_input");
    }

    private String getLogin() {
        return getArguments().getString("extra_login");
    }

    private Session getSession() {
        return getArguments().getParcelable("extra_session");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_enter_new_login, container, false);
        loginEdit = (EditText) content.findViewById(R.id.login);
        // The login comes only from the arguments and can't be edited here; the password is the
        // only input.
        loginEdit.setEnabled(false);
        String login = getLogin();
        if (!TextUtils.isEmpty(login)) {
            loginEdit.setText(login);
        }
        passwordEdit = (EditText) content.findViewById(R.id.password);
        PasswordTextWatcher watcher = new PasswordTextWatcher();
        passwordEdit.addTextChangedListener(watcher);
        nextButton = (Button) content.findViewById(R.id.button_next);
        nextButton.setOnClickListener(this::onNextClick);
        // Runs once before any typing so the button state already matches the initial empty
        // password field.
        updateNextButton();
        return content;
    }

    private void onNextClick(View view) {
        submitPassword();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // results are posted there.
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // The field is cleared before the replay so that a later onStart can't deliver the same
        // result twice.
        if (pendingResult != null) {
            Bundle resultData = pendingResult;
            pendingResult = null;
            onReceiveResult(pendingResultCode, resultData);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the setListener from onCreate so the receiver no longer refers to this fragment
        // once it is destroyed.
        resultReceiver.clearListener();
    }

    private void submitPassword() {
        CharSequence password = passwordEdit.getText();
        updatePassword(password, getSession());
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (!started) {
            // The screen can't change while stopped, so the result is handled in onStart.
            pendingResultCode = resultCode;
            pendingResult = resultData;
            return;
        }
        // Names other than the two cases below do nothing in the switch and only lead to the
        // progress being hidden.
        String command = resultData.getString("COMMAND_NAME");
        // True only when a successful password update has just started the finish-restore request.
        boolean restoreSent = false;
        switch (command) {
            case "UPDATE_PASSWORD":
                restoreSent = handleUpdatePasswordResult(resultCode, resultData);
                break;
            case "FINISH_RESTORE":
                handleRestoreResult(resultCode, resultData);
                break;
        }
        // The progress stays shown while the finish-restore request started above runs.
        if (getActivity() != null && !restoreSent) {
            hideProgress();
        }
    }

    // result code 0 means success, 2 means failure
    private boolean handleUpdatePasswordResult(int resultCode, Bundle resultData) {
        // Any other code returns false with no message, and onReceiveResult then hides the
        // progress.
        switch (resultCode) {
            case 0:
                // Code 0 means the request completed; RESULT_SUCCESS tells whether the server
                // accepted the new password.
                boolean isPasswordOk = resultData.getBoolean("RESULT_SUCCESS");
                if (isPasswordOk) {
                    // The returned value reports whether the finish-restore request was actually
                    // sent.
                    return proceedWithLogin();
                } else {
                    showPasswordError(resultData);
                }
                break;
            case 2:
                showError(resultData);
                break;
        }
        return false;
    }

    private void handleRestoreResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                // On success the host shows the new-user screen and finishes with success, then
                // push-token registration is queued for the new session.
                completeSession();
                RegisterPushTokenService.enqueueTokenRegistration(getContext());
                break;
            case 2:
                handleSetPasswordFail(resultData);
                break;
        }
    }

    private void showPasswordError(Bundle resultData) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // When RESULT_PASSWORD_OK is true the password passed validation but the update still
        // failed, so the generic error is shown; otherwise the error codes pick a message, with
        // the generic string passed as the default.
        boolean isPasswordOk = resultData.getBoolean("RESULT_PASSWORD_OK");
        if (isPasswordOk) {
            Toast.makeText(activity, R.string.reg_pwd_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, ErrorUtils.getFirstValidationMessageRes(
                    resultData.getStringArrayList("RESULT_PASSWORD_ERRORS_CODES"),
                    R.string.reg_pwd_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showError(Bundle resultData) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        ErrorUtils.showErrorToast(activity, resultData);
    }

    private boolean proceedWithLogin() {
        FragmentActivity activity = getActivity();
        String token = getToken();
        Session session = getSession();
        // If the activity, token or session is missing, the flow stops quietly after the first
        // step, and onReceiveResult hides the progress.
        if (activity instanceof SessionCreateActivity && !TextUtils.isEmpty(token) && session != null) {
            loginWithToken(token, session);
            return true;
        }
        return false;
    }

    private void completeSession() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sactivity = (SessionCreateActivity) activity;
            sactivity.showNewUserScreen();
            sactivity.finishWithSuccess();
        }
    }

    private void handleSetPasswordFail(Bundle resultData) {
        DebugLog.debug("set new password fail");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ErrorUtils.showErrorToast(activity, resultData);
        }
    }

    /**
     * The credential is the typed password; it goes out with the restore token and the session,
     * and the reply returns through resultReceiver.
     */
    private void updatePassword(CharSequence credential, Session session) {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            // Progress is shown before the service starts so it covers the whole request;
            // onReceiveResult hides it when the reply is handled.
            showProgress();
            Bundle args = UpdatePasswordCommand.createUpdatePasswordBundle(getToken(), credential.toString(), session, resultReceiver);
            Intent data = new Intent(activity, ApiService.class);
            data.putExtras(args);
            activity.startService(data);
        }
    }

    private void loginWithToken(String token, Session session) {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            showProgress();
            // The same resultReceiver is used, so this reply also reaches onReceiveResult and is
            // handled as FINISH_RESTORE.
            Bundle args = FinishRestoreOperation.buildArgs(token, session, resultReceiver);
            Intent data = new Intent(activity, ApiService.class);
            data.putExtras(args);
            activity.startService(data);
        }
    }

    private void showProgress() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sactivity = (SessionCreateActivity) activity;
            sactivity.showLoadingDialog();
        }
    }

    private void hideProgress() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sactivity = (SessionCreateActivity) activity;
            sactivity.hideLoadingDialog();
        }
    }

    private void updateNextButton() {
        Editable password = passwordEdit.getText();
        // Only a 0 from checkCredential enables the button; any other value keeps it disabled.
        boolean passwordOk = LoginValidator.checkCredential(password) == 0;
        nextButton.setEnabled(passwordOk);
    }

    /**
     * Re-checks the button on every edit so its state follows the validator as the user types.
     */
    private class PasswordTextWatcher extends SimpleTextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButton();
        }
    }
}
