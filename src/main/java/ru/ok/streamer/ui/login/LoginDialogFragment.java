/*
 * Shows a login prompt dialog that offers default login and phone registration, plus Google and
 * Facebook sign-in when PMS flags allow, and forwards each choice to a SessionCreateActivity host.
 * A Facebook login runs through a CallbackManager that onActivityResult feeds. A successful result
 * is packed by FacebookRequestBuilder into an ApiService intent. Service replies come back through
 * the ResultHandler observer to onResult, which closes the session, sends a follow-up token
 * request or reports the error. The observer is built and attached in the override d and detached
 * in d0, and the callback manager exists only after onCreateDialog.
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

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.GoogleApiAvailability;

import core.app.auth.LoginSession;

import live.app.login.auth.request.TokenRequestBuilder;
import live.app.login.auth.ui.social.FacebookRequestBuilder;
import live.app.util.errors.ApiErrorHandler;

import java.util.Arrays;

import ok.android.api.service.ApiService;

import ru.ok.live.R;
import ru.ok.streamer.app.ResultHandler;
import ru.ok.streamer.app.pms.PMS;

public final class LoginDialogFragment extends DialogFragment implements ResultHandler.ResultListener {

    /**
     * Set in onCreateDialog from a PMS flag, and true only when the availability check there also
     * returned 0.
     */
    private boolean showGoogleButton;
    private boolean showFacebookButton;
    /**
     * Passed into every ApiService request bundle so that replies reach onResult on the main
     * thread Handler it was built with.
     */
    private ResultHandler observer;
    /**
     * Null until onCreateDialog runs, yet onActivityResult calls it unconditionally.
     */
    private CallbackManager callbackManager;

    /**
     * Does nothing when the host is not a SessionCreateActivity, which is also how loginWithGoogle
     * and closeSession behave.
     */
    private void onLoginClicked() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity)activity).showDefaultLogin();
        }
    }

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    private void closeSession() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity)activity).finishWithResult();
        }
    }

    /**
     * Asks for the public_profile and email permissions; the outcome reaches the FacebookCallback
     * registered in onCreateDialog through onActivityResult.
     */
    private void loginWithFacebook() {
        LoginManager.b().a(this, Arrays.asList("public_profile", "email"));
    }

    private void loginWithGoogle() {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity)activity).signInWithGoogle();
        }
    }

    /**
     * Errors are dropped silently unless the host is a SessionCreateActivity.
     */
    private void handleError(Bundle data) {
        FragmentActivity activity = m();
        if (activity instanceof SessionCreateActivity) {
            ApiErrorHandler.handle(activity, data);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // The Facebook result is dispatched before super, so the callback's success branch can
        // start the ApiService request.
        callbackManager.a(request, result, data);
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onResult(int command, Bundle data) {
        Activity activity = m();
        // A reply that arrives after the dialog lost its host is ignored.
        if (activity != null) {
            switch (command) {
                case 0:
                    String name = data.getString("COMMAND_NAME");
                    // Only these two command names close the session; any other name under command
                    // 0 is left alone.
                    switch (name) {
                        case "FINISH_REGISTRATION":
                        case "LOGIN_BY_FACEBOOK":
                            closeSession();
                            break;
                    }
                    break;
                case 2:
                    String field = data.getString("EXTRA_ERROR_FIELD");
                    String pattern = data.getString("EXTRA_ERROR_DATA");
                    // A registration_token error that carries data triggers a second request.
                    // TokenRequestBuilder combines that data, the returned LoginSession and the
                    // same observer, so the new reply loops back into this method. Any other
                    // field, or missing data, goes to handleError.
                    if ("registration_token".equals(field) && pattern != null) {
                        LoginSession session = (LoginSession) data.get("RESULT_SESSION");
                        Bundle parameters = TokenRequestBuilder.create(pattern, session, observer);
                        Intent service = new Intent(activity, ApiService.class);
                        service.putExtras(parameters);
                        activity.startService(service);
                    } else {
                        handleError(data);
                    }
                    break;
            }
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        //  observer
        observer = new ResultHandler(new Handler());
        observer.setListener(this);
    }

    @Override
    public void d0() {
        super.d0();
        //  clear listener
        observer.clearListener();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //  get context
        Context context = u();

        //  check GMS
        int resultCode = GoogleApiAvailability.a().c(context);

        //  fill params
        showGoogleButton = PMS.getInstance(context).getBooleanValue("authentication.social.google.button", true) && (resultCode == 0);
        // Both flags default to true when the PMS key is absent, so only the Google button also
        // depends on the availability check.
        showFacebookButton = PMS.getInstance(context).getBooleanValue("authentication.social.facebook.button", true);

        //  Facebook callback manager
        callbackManager = CallbackManager.Factory.a();

        //  Facebook login result
        LoginManager.b().a(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void a(FacebookException e) {
                //  ignore
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void a(LoginResult loginResult) {
                Activity activity = m();
                // Skips the request if the host is gone or already finishing, because the service
                // is started from that activity.
                if (activity != null && !activity.isFinishing()) {
                    Bundle parameters = FacebookRequestBuilder.create(loginResult.a().l(), observer);
                    Intent service = new Intent(activity, ApiService.class);
                    service.putExtras(parameters);
                    activity.startService(service);
                }
            }
        });

        //  log out of a still valid Facebook session
        AccessToken facebookToken = AccessToken.q();
        boolean isSignedInByFacebook = (facebookToken != null && !facebookToken.n());
        if (isSignedInByFacebook) {
            LoginManager.b().a();
        }

        // show dialog bubble, establish buttons handlers
        View view = View.inflate(u(), R.layout.dialog_login_prompt, null);

        //  OK button
        View ok = (showGoogleButton || showFacebookButton ? view.findViewById(R.id.button_create_session_ok_small) : view.findViewById(R.id.button_create_session_ok));
        // The small OK view is used whenever either social button shows. With no social button,
        // the button_create_session_ok view is used instead.
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(v -> onLoginClicked());

        //  GOOGLE button
        View google = view.findViewById(R.id.button_create_session_google);
        // When the flag is false no listener is attached and the layout's own visibility is left
        // unchanged; the Facebook block below follows the same rule.
        if (showGoogleButton) {
            google.setOnClickListener(v -> loginWithGoogle());
            google.setVisibility(View.VISIBLE);
        }

        //  FACEBOOK button
        View facebook = view.findViewById(R.id.button_create_session_facebook);
        if (showFacebookButton) {
            facebook.setVisibility(View.VISIBLE);
            facebook.setOnClickListener(v -> loginWithFacebook());
        }

        //  PHONE button
        View phone = view.findViewById(R.id.button_create_session_phone);
        phone.setOnClickListener(v -> {
            FragmentActivity activity = m();
            if (activity instanceof SessionCreateActivity)
                ((SessionCreateActivity)activity).showPhoneRegistration();
        });

        // cancel button
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
            // Finishes any host activity, not only a SessionCreateActivity, matching onCancel.
            Activity activity = m();
            if (activity != null)
                activity.finish();
        });

        // ok button
        view.findViewById(R.id.button_create_session_ok).setOnClickListener(v -> {
            // With no social button this is the same view chosen as ok above, so this listener
            // replaces the earlier one. Both paths call showDefaultLogin.
            FragmentActivity activity = m();
            if (activity instanceof SessionCreateActivity)
                ((SessionCreateActivity)activity).showDefaultLogin();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom_NoBackground);
        builder.b(view);

        return builder.a();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog, for example with back, closes the whole host activity and not
        // only the dialog.
        Activity activity = m();
        if (activity != null) {
            activity.finish();
        }
    }
}
