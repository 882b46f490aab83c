/*
 * Dialog that offers the login choices and passes each one to the hosting SessionCreateActivity:
 * account login, Google sign-in, SMS registration, or cancel. onCreateDialog decides once whether
 * the Google button is shown, and that decision also picks which OK button is made visible. Using
 * the cancel button, or cancelling the dialog, finishes the host activity. Results posted to the
 * receiver created in onCreate reach onReceiveResult. On success it finishes the login, on a
 * registration-token error it continues registration, and on any other error it shows an error
 * toast.
 */
package ru.ok.streamer.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ok.android.api.auth.FinishRegistrationOperation;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.Session;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.pms.PMS;

public final class LoginPromptDialog extends DialogFragment implements AppResultReceiver.ResultListener {
    /**
     * Created in onCreate with a Handler on the creating thread's looper. It is passed to the
     * registration call, so that call's result comes back to this fragment.
     */
    private AppResultReceiver resultReceiver;

    private boolean googleButtonShown;

    public static LoginPromptDialog newInstance() {
        return new LoginPromptDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the result receiver
        Handler handler = new Handler();
        resultReceiver = new AppResultReceiver(handler);
        resultReceiver.setListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        int isGoogleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // True only when the remote flag, which defaults to true, is on and Play Services reports
        // SUCCESS. For example, a device without Play Services gets false even with the flag on.
        googleButtonShown = PMS.getInstance(context).getBooleanValue("authentication.social.google.button", true)
                && (isGoogleAvailable == ConnectionResult.SUCCESS);
        View view = View.inflate(getContext(), R.layout.dialog_login_prompt, null);
        View button;
        // Without the Google button the regular OK button is made visible, and with it the small
        // variant is used instead. The one not chosen keeps the visibility it has in the layout.
        if (!googleButtonShown) {
            button = view.findViewById(R.id.button_create_session_ok);
        } else {
            button = view.findViewById(R.id.button_create_session_ok_small);
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this::onOkClick);
        View google = view.findViewById(R.id.button_create_session_google);
        // The Google button gets a listener and is made visible only when googleButtonShown is
        // true; otherwise it keeps its layout visibility and has no listener.
        if (googleButtonShown) {
            google.setOnClickListener(this::onGoogleClick);
            google.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.button_create_session_phone).setOnClickListener(this::onPhoneClick);
        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        // This runs after the listeners above, so button_create_session_ok always ends up on
        // onLargeOkClick. Both handlers lead to startAccountLogin.
        view.findViewById(R.id.button_create_session_ok).setOnClickListener(this::onLargeOkClick);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom_NoBackground);
        builder.setView(view);
        return builder.create();
    }

    private void onOkClick(View view) {
        startAccountLogin();
    }

    private void onGoogleClick(View view) {
        startGoogleSignIn();
    }

    private void onPhoneClick(View view) {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity)act).openSmsRegistration();
        }
    }

    private void onCancelClick(View view) {
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    private void onLargeOkClick(View view) {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity)act).startAccountLogin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the receiver, which a started service may still hold.
        resultReceiver.clearListener();

    }

    /**
     * Cancelling the dialog finishes the whole host activity, just as the cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DebugLog.debug("");
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    private void startAccountLogin() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity)act).startAccountLogin();
        }
    }

    private void startGoogleSignIn() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity)act).signInWithGoogle();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        // 0: success, 2: error
        switch (resultCode) {
            case 0:
                String commandName = resultData.getString("COMMAND_NAME");
                // Only these two command names finish the login; any other successful result is
                // ignored.
                switch (commandName) {
                    case "LOGIN_BY_FACEBOOK":
                    case "FINISH_REGISTRATION":
                        finishLogin();
                        break;
                }
                break;
            case 2:
                String errCode = resultData.getString("EXTRA_ERROR_FIELD");
                String tokenRegistration = resultData.getString("EXTRA_ERROR_DATA");
                // A registration_token error that carries token data is not shown to the user.
                // Instead, FinishRegistrationOperation is started with the same receiver, so its
                // result returns to this method. Any other error, or missing token data, shows the
                // error toast.
                if ("registration_token".equals(errCode) && tokenRegistration != null) {
                    Session session = (Session) resultData.get("RESULT_SESSION");
                    Bundle bundle = FinishRegistrationOperation.buildArgs(tokenRegistration, session, resultReceiver);
                    Intent serviceIntent = new Intent(act, ApiService.class);
                    serviceIntent.putExtras(bundle);
                    act.startService(serviceIntent);
                } else {
                    onLoginFailed(resultData);
                }
                break;
        }
    }

    private void finishLogin() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity)act).finishWithSuccess();
        }
    }

    /**
     * The toast is shown only while the host is SessionCreateActivity.
     */
    private void onLoginFailed(Bundle resultData) {
        DebugLog.debug("Login fail");
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ErrorUtils.showErrorToast(act, resultData);
        }
    }

}
