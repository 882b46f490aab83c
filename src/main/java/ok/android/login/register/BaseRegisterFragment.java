/*
 * Runs a two-step account registration through commands started on ApiService: first a credential
 * update, then a finish-registration call. Subclasses supply the token, session and other inputs
 * through the abstract getters, and call startLoginRegistration when the user submits. Each
 * command carries commandReceiver, whose listener is this fragment, so results come back to
 * onReceiveResult and are routed by their COMMAND_NAME. A successful credential update with a
 * non-empty token starts the finish step. A successful finish notifies SessionCreateActivity and
 * queues push token registration, while failures and rejections are shown as toasts.
 */
package ok.android.login.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ok.android.api.auth.FinishRegistrationOperation;
import ok.android.api.auth.UpdateCredentialsOperation;
import ok.android.api.service.ApiService;
import ok.android.utils.SimpleTextWatcher;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.Session;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.messaging.RegisterPushTokenService;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public abstract class BaseRegisterFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {
    /**
     * Created in onAttach and packed into every command bundle, so each command reports back to
     * this fragment.
     */
    private AppResultReceiver commandReceiver;

    abstract protected String getLogin();

    abstract protected String getToken();

    abstract protected String getPhone();

    abstract protected Session getRegSession();

    abstract protected boolean isLoginTaken();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The no-argument Handler binds to the looper of the calling thread, so results are
        // delivered on that thread. The listener set here is cleared again in onDetach().
        commandReceiver = new AppResultReceiver(new Handler());
        commandReceiver.setListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // commandReceiver must already exist here, which onAttach(Context) guarantees.
        commandReceiver.clearListener();
    }

    /**
     * Hook for subclasses to enable or disable their submit button; the base version only logs,
     * and LoginTextWatcher calls it on every text change.
     */
    protected void updateButtonState() {
        DebugLog.debug("updateButtonState");
    }

    /**
     * Does nothing while no activity is attached; login and pass are converted with toString(),
     * and the token and registration session come from the subclass getters.
     */
    protected void startLoginRegistration(CharSequence login, CharSequence pass) {
        Activity activity = getActivity();
        if (activity != null) {
            String token = getToken();
            Session regSession = getRegSession();
            // The result of this command is handled in the UPDATE_CREDENTIALS branch of
            // onReceiveResult.
            final Bundle commandData = UpdateCredentialsOperation.buildArgs(token, login.toString(), pass.toString(),regSession,commandReceiver);
            final Intent intent = new Intent(activity, ApiService.class);
            intent.putExtras(commandData);
            activity.startService(intent);
        }
    }

    /**
     * Second step, started from onUpdateCredentialsSuccess; like the first it is skipped when no
     * activity is attached, and its result is handled in the FINISH_REGISTRATION branch.
     */
    protected void startFinishRegistration(String token) {
        Activity activity = getActivity();
        if (activity != null) {
            final Bundle commandData = FinishRegistrationOperation.buildArgs(token,getRegSession(),commandReceiver);
            final Intent intent = new Intent(activity, ApiService.class);
            intent.putExtras(commandData);
            activity.startService(intent);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, final Bundle resultData) {
        // Command names other than these two fall through and are ignored.
        switch (resultData.getString("COMMAND_NAME")) {
            case "UPDATE_CREDENTIALS":
                handleUpdateCredentialsResult(resultCode, resultData);
                break;
            case "FINISH_REGISTRATION":
                handleFinishRegistrationResult(resultCode, resultData);
                break;
        }
    }

    // result code 0 means the command completed, 2 means it failed
    private void handleUpdateCredentialsResult(int resultCode, final Bundle resultData) {
        // Codes other than 0 and 2 are ignored. On 0, RESULT_SUCCESS chooses between chaining the
        // finish step and showing field errors; Bundle.getBoolean returns false when the key is
        // missing, so an absent flag counts as a rejection.
        switch (resultCode) {
            case 0:
                final boolean success = resultData.getBoolean("RESULT_SUCCESS");
                if (success) {
                    onUpdateCredentialsSuccess(resultData);
                } else {
                    showRegistrationErrors(resultData);
                }
                break;
            case 2:
                showUpdateCredentialsFailure(resultData);
                break;
        }
    }

    /**
     * On success the host is told registration finished before push token registration is queued
     * with the current context.
     */
    private void handleFinishRegistrationResult(int resultCode, final Bundle resultData) {
        switch (resultCode) {
            case 0:
                finishSessionCreate();
                RegisterPushTokenService.enqueueTokenRegistration(getContext());
                break;
            case 2:
                showNewLoginFailure(resultData);
                break;
        }
    }


    protected void finishSessionCreate(){
        Activity activity = getActivity();
        // Only a SessionCreateActivity host is notified; any other host gets no call.
        if (activity != null && activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).onRegistrationFinished();
        }
    }
    protected void showNewLoginFailure(final Bundle resultData){
        DebugLog.debug("set new login fail");
        FragmentActivity activity = getActivity();
        // Unlike showUpdateCredentialsFailure, the toast is only shown when the host is a
        // SessionCreateActivity.
        if (activity != null && activity instanceof SessionCreateActivity) {
            ErrorUtils.showErrorToast(activity, resultData);
        }
    }

    protected void showUpdateCredentialsFailure(final Bundle resultData){
        DebugLog.debug("update cr fail");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ErrorUtils.showErrorToast(activity, resultData);
        }
    }

    /**
     * The resultData is not read here. The finish step needs an attached activity and a non-empty
     * token; without them the flow stops here with no message.
     */
    protected void onUpdateCredentialsSuccess(final Bundle resultData){
        DebugLog.debug("update cr Successful");
        Activity activity = getActivity();
        String token = getToken();
        if (activity != null && !TextUtils.isEmpty(token)) {
            startFinishRegistration(getToken());
        }
    }

    protected void showRegistrationErrors(final Bundle resultData) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only one toast is shown, and a login problem takes precedence: with both flags false
        // only the login message appears. Missing flags read as false, so a bundle without either
        // key also shows the login message. When both are true the generic R.string.error text is
        // used.
        boolean loginOk = resultData.getBoolean("RESULT_LOGIN_OK");
        boolean passwordOk = resultData.getBoolean("RESULT_PASSWORD_OK");
        if (!loginOk) {
            ArrayList<String> loginErrors = resultData.getStringArrayList("RESULT_LOGIN_ERRORS");
            int id = ErrorUtils.getFirstUniqueNameMessageRes(loginErrors, R.string.reg_login_error);
            Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
        }
        else if (!passwordOk) {
            ArrayList<String> passwordErrors = resultData.getStringArrayList("RESULT_PASSWORD_ERRORS_CODES");
            int id = ErrorUtils.getFirstValidationMessageRes(passwordErrors, R.string.reg_pwd_error);
            Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Inner class so it can call updateButtonState on its enclosing fragment, which dispatches to
     * the subclass override.
     */
    class LoginTextWatcher extends SimpleTextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }
    }
}
