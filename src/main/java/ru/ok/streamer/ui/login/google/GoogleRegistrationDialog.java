/*
 * Loading dialog that signs in with a Google account through a background service and finishes
 * registration when the server asks for it. onCreate sends the account's ID token with a result
 * receiver to ApiService, and replies come back to onReceiveResult. A success finishes the host
 * activity; a registration_token error sends a follow-up request; any other error shows a toast.
 * The receiver's listener is set in onCreate and onStart and cleared in onStop.
 */
package ru.ok.streamer.ui.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import ok.android.BaseLoginFragment;
import ok.android.api.auth.FinishRegistrationOperation;
import ok.android.api.login.google.GoogleLogin;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorUtils;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.api.Session;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class GoogleRegistrationDialog extends BaseLoginFragment implements AppResultReceiver.ResultListener {

    private AppResultReceiver resultReceiver;

    /**
     * Stores the account in the fragment arguments under "account" so getAccount can read it back,
     * including after the fragment is recreated.
     */
    static GoogleRegistrationDialog newInstance(GoogleSignInAccount account) {
        GoogleRegistrationDialog dialog = new GoogleRegistrationDialog();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getLoadingText() {
        return getString(R.string.loading_login_text);
    }

    private GoogleSignInAccount getAccount() {
        return getArguments().getParcelable("account");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread.
        this.resultReceiver = new AppResultReceiver(new Handler());
        this.resultReceiver.setListener(this);
        // Runs on every onCreate, including after recreation, so a recreated dialog sends the
        // request again.
        startAccountService();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.resultReceiver.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.resultReceiver.clearListener();
    }

    private void startAccountService() {
        Activity activity = getActivity();
        // No request is sent when the fragment has no activity or that activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            // The ID token and the receiver travel as intent extras to ApiService, which replies
            // through the receiver.
            Bundle extras = GoogleLogin.createBundle(getAccount().getIdToken(), this.resultReceiver);
            Intent i = new Intent(activity, ApiService.class);
            i.putExtras(extras);
            activity.startService(i);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Activity activity = getActivity();
        if (activity != null) {
            String command;
            // Only codes 0 and 2 are handled; any other result code is ignored.
            switch (resultCode) {
                // Success: both the Google login and the follow-up registration count as done;
                // other command names are ignored.
                case 0:
                {
                    command = resultData.getString("COMMAND_NAME");
                    switch (command) {
                        case "LOGIN_BY_GOOGLE":
                        case "FINISH_REGISTRATION":
                            finishRegistration();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Error: a registration_token field means the account must still register, so a
                // second request is built from that token and the session in the result.
                case 2:
                {
                    String field = resultData.getString("EXTRA_ERROR_FIELD");
                    String registrationToken = resultData.getString("EXTRA_ERROR_DATA");
                    if ("registration_token".equals(field) && registrationToken != null) {
                        Bundle extras = FinishRegistrationOperation.buildArgs(registrationToken, (Session) resultData.get("RESULT_SESSION"), this.resultReceiver);
                        Intent i = new Intent(activity, ApiService.class);
                        i.putExtras(extras);
                        activity.startService(i);
                    } else {
                        // Any other error field, or a missing token, shows an error and closes the
                        // dialog.
                        onLoginFailed(resultData);
                    }
                }
            }
        }
    }

    /**
     * Tells a SessionCreateActivity host that login succeeded and records the registration; the
     * dialog is dismissed whatever the host is.
     */
    private void finishRegistration() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionCreateActivity = (SessionCreateActivity) activity;
            sessionCreateActivity.finishWithSuccess();
            sessionCreateActivity.trackRegistration();
        }
        dismiss();
    }

    /**
     * The toast appears only when the host is a SessionCreateActivity, but the dialog is dismissed
     * regardless.
     */
    private void onLoginFailed(Bundle resultData) {
        DebugLog.debug("Login fail");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ErrorUtils.showErrorToast(activity, resultData);
        }
        dismiss();
    }
}
