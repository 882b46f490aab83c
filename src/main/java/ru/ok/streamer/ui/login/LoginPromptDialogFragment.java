/*
 * Shows the login-choice dialog for SessionCreateActivity, offering password, phone, Google and
 * Facebook sign-in, with the Google and Facebook buttons switched by PMS flags. Password, phone
 * and Google choices are passed to the host activity. Facebook login runs through LoginManager,
 * and its callback starts ApiService with a Facebook login command that carries eventHelper.
 * Command results come back through ResultCallbackReceiver to onResult, which either reports
 * success to the activity or starts a finish-registration command through the same service.
 * onCreate must run before the dialog is built, because the Facebook callback and onResult both
 * use eventHelper.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.net.request.ApiClient;
import app.auth.login.FinishRegistrationOperation;
import app.login.facebook.FacebookLoginCommand;
import ui.common.error.ErrorMessages;

import java.util.Arrays;

import ok.android.api.service.ApiService;

import ru.ok.live.R;
import ru.ok.streamer.app.ResultCallbackReceiver;
import ru.ok.streamer.app.pms.PMS;

public final class LoginPromptDialogFragment extends DialogFragment implements ResultCallbackReceiver.ResultListener {

    /**
     * Created in onCreate and put into each ApiService command's arguments so results can reach
     * onResult; this fragment detaches itself as listener in onDestroy.
     */
    private ResultCallbackReceiver eventHelper;
    /**
     * Set in onCreateDialog; onActivityResult hands activity results to it so the Facebook SDK can
     * call the callback registered there.
     */
    private CallbackManager callbackManager;
    /**
     * Both flags are computed in onCreateDialog and decide which buttons are shown and which OK
     * button variant is used.
     */
    private boolean googleEnabled;
    private boolean facebookEnabled;

    /**
     * Opens password login, but only when hosted by SessionCreateActivity; any other host makes
     * the click do nothing.
     */
    private void onOkClicked() {
        final Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).showPasswordLogin();
        }
    }

    public static LoginPromptDialogFragment newInstance() {
        return new LoginPromptDialogFragment();
    }

    private void onLoginSucceeded() {
        final Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).onLoginSucceeded();
        }
    }

    private void loginWithFacebook() {
        // Starting login from the fragment makes the SDK's result arrive at this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void loginWithGoogle() {
        final Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).signInWithGoogle();
        }
    }

    private void forwardResult(Bundle data) {
        final Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            // Errors other than a pending registration are shown as a toast built from the whole
            // result bundle.
            ErrorMessages.showToast(activity, data);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        final Activity activity = getActivity();
        // Results that arrive while the fragment is detached are dropped, because starting a
        // follow-up service needs an activity.
        if (activity == null) return;
        switch (resultCode) {
            // Success: only the Facebook login and finish-registration commands complete the
            // login, and other command names are ignored.
            case 0:
                final String commandName = resultData.getString("COMMAND_NAME");
                switch (commandName) {
                    case "LOGIN_BY_FACEBOOK":
                        onLoginSucceeded();
                        break;
                    case "FINISH_REGISTRATION":
                        onLoginSucceeded();
                        break;
                }
                break;
            // Error: a "registration_token" field with data means registration must be finished.
            // That data and the result's session are sent as a new ApiService command, with
            // eventHelper passed along for its result.
            case 2:
                final String field = resultData.getString("EXTRA_ERROR_FIELD");
                final String data = resultData.getString("EXTRA_ERROR_DATA");
                if ("registration_token".equals(field) && data != null) {
                    final ApiClient session = (ApiClient) resultData.get("RESULT_SESSION");
                    final Bundle commandArgs = FinishRegistrationOperation.buildArgs(data, session, eventHelper);
                    final Intent intent = new Intent(activity, ApiService.class);
                    intent.putExtras(commandArgs);
                    activity.startService(intent);
                } else {
                    forwardResult(resultData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // eventHelper is non-null here because onCreate always runs before onDestroy.
        eventHelper.clearListener();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so the Handler is bound to the main looper.
        eventHelper = new ResultCallbackReceiver(new Handler());
        eventHelper.setListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final int googleStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        final PMS pms = PMS.getInstance(context);

        // Google is offered only when the flag is true (it defaults to true when unset) and Play
        // Services reports SUCCESS. For example, a true flag with SERVICE_MISSING still hides the
        // button.
        googleEnabled =
                pms.getBooleanValue("authentication.social.google.button", true) &&
                        googleStatus == ConnectionResult.SUCCESS;
        facebookEnabled =
                PMS.getInstance(context).getBooleanValue("authentication.social.facebook.button", true);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final Activity activity = LoginPromptDialogFragment.this.getActivity();
                        // A token that arrives after the activity is gone or finishing is dropped,
                        // and no login command starts.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        final Bundle commandArgs = FacebookLoginCommand.buildArgs(
                                loginResult.getAccessToken().getToken(), eventHelper);
                        final Intent intent = new Intent(activity, ApiService.class);
                        intent.putExtras(commandArgs);
                        activity.startService(intent);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                }
        );

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        final boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        // A current, unexpired Facebook token is logged out before the dialog shows, so a Facebook
        // click always starts a new login.
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }

        final View dialogView = View.inflate(getContext(), R.layout.dialog_login_prompt, null);
        final View ok;
        // With no social buttons the small OK variant is used, otherwise the full-size one. Either
        // way the chosen button is made visible and opens password login.
        if (!googleEnabled && !facebookEnabled) {
            ok = dialogView.findViewById(R.id.button_create_session_ok_small);
        } else {
            ok = dialogView.findViewById(R.id.button_create_session_ok);
        }
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(v -> onOkClicked());

        final View google = dialogView.findViewById(R.id.button_create_session_google);
        if (googleEnabled) {
            google.setOnClickListener(v -> loginWithGoogle());
            google.setVisibility(View.VISIBLE);
        }

        final View fb = dialogView.findViewById(R.id.button_create_session_facebook);
        if (facebookEnabled) {
            fb.setVisibility(View.VISIBLE);
            fb.setOnClickListener(v -> loginWithFacebook());
        }

        final View phone = dialogView.findViewById(R.id.button_create_session_phone);
        phone.setOnClickListener(
                v -> {
                    final Activity activity = getActivity();
                    if (activity instanceof SessionCreateActivity) {
                        ((SessionCreateActivity) activity).showSmsRegistration();
                    }
                }
        );

        // Cancel finishes the whole host activity, the same as cancelling the dialog in
        // onCreateDialog's caller via onCancel.
        final View cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(
                v -> {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
        );
        // This always targets the full-size button, even when the small one is shown. When the
        // full-size one is chosen, it replaces the listener set above with one that has the same
        // effect.
        dialogView.findViewById(R.id.button_create_session_ok).setOnClickListener(
                v -> {
                    final Activity activity = getActivity();
                    if (activity instanceof SessionCreateActivity) {
                        ((SessionCreateActivity) activity).showPasswordLogin();
                    }
                }
        );
        final AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AlertDialogCustom_NoBackground);
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the Facebook callback registered in onCreateDialog would never
        // run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
