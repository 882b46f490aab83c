/*
 * Shows a loading dialog while a Google sign-in account is sent to ApiService as a
 * GoogleLoginCommand, then routes the reply. The account travels in the argument bundle under
 * "account". b(Bundle) creates the result receiver with this dialog as its listener and then tries
 * to start the service, so the request goes out as soon as that hook runs. onReceiveResult hands
 * success data or errors to SessionCreateActivity and then calls b().
 */
package ru.ok.streamer.ui.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import ok.android.BaseLoadingFragment;
import ok.android.api.login.GoogleLoginCommand;
import ok.android.api.service.ApiService;
import ok.android.utils.errors.ErrorHandler;

import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class GoogleLoadingDialog extends BaseLoadingFragment
        implements AppResultReceiver.ResultListener {

    private AppResultReceiver resultReceiver;

    /**
     * Stores the account under the "account" key, which getAccount reads back, so both places must
     * use the same key.
     */
    static GoogleLoadingDialog newInstance(GoogleSignInAccount account) {
        GoogleLoadingDialog dialog = new GoogleLoadingDialog();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        dialog.g(args);
        return dialog;
    }

    @Override
    protected String getLoadingText() {
        return a(R.string.loading_login_text);
    }

    private GoogleSignInAccount getAccount() {
        return j().getParcelable("account");
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // Handler() binds to the looper of the thread running this hook, so results are delivered
        // on that thread.
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
        startLoginService();
    }

    @Override
    public void D() {
        super.D();
        // Detaching the listener keeps service replies that arrive after D() runs from reaching
        // this dialog.
        resultReceiver.clearListener();
    }

    private void startLoginService() {
        Activity activity = o();
        // No request is sent when o() yields null or a finishing activity, and then no result ever
        // arrives.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The command arguments carry the receiver whose listener is this dialog, which is how the
        // reply reaches onReceiveResult.
        Bundle args = GoogleLoginCommand.buildArgs(getAccount().i(), resultReceiver);
        Intent intent = new Intent(activity, ApiService.class);
        intent.putExtras(args);
        activity.startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (o() == null) {
            return;
        }

        // Code 2 is handled as failure and 0 as success; any other code, or a success for another
        // command name, only reaches b() below.
        switch (resultCode) {
            case 2:
                onLoginFailure(resultData);
                break;

            case 0:
                switch (resultData.getString("COMMAND_NAME")) {
                    case "LOGIN_BY_GOOGLE":
                        onLoginSuccess(resultData.getBundle("result"));
                        break;
                }
                break;
        }
        b();
    }

    private void onLoginSuccess(Bundle resultData) {
        FragmentActivity activity = o();
        // The result bundle is passed on only when the host is a SessionCreateActivity; otherwise
        // it is dropped.
        if (activity == null || !(activity instanceof SessionCreateActivity)) {
            return;
        }

        ((SessionCreateActivity) activity).onLoginResult(resultData);
    }

    private void onLoginFailure(Bundle resultData) {
        // The failure is logged even when no SessionCreateActivity is there to show the error.
        Logger.log("Login fail");

        FragmentActivity activity = o();
        if (activity == null || !(activity instanceof SessionCreateActivity)) {
            return;
        }

        ErrorHandler.showError(activity, resultData);
    }

}
