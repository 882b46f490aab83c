/*
 * First screen of the full-screen login flow, offering anonymous login, SMS registration, account
 * login and, when available, Google sign-in. Every button forwards to the hosting
 * SessionCreateActivity. shouldShowActionBar returns false, so BaseSessionFragment hides the
 * action bar while this screen is started and restores it when it stops. onCreate decides whether
 * the Google button is shown, and onViewCreated reads that decision, which the fragment lifecycle
 * runs later. Results sent to this fragment's own receiver finish the login, continue registration
 * or show an error.
 */
package ru.ok.streamer.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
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

public final class SessionCreateFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {
    private AppResultReceiver resultReceiver;
    /**
     * Computed once in onCreate and read in onViewCreated.
     */
    private boolean googleButtonShown;

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    public static Fragment newInstance() {
        return new SessionCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        int isGoogleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Needs both the remote flag, which defaults to true, and Play Services reporting SUCCESS.
        this.googleButtonShown = PMS.getInstance(activity).getBooleanValue("authentication.social.google.button", true)
                && (isGoogleAvailable == ConnectionResult.SUCCESS);

        // Set up the result receiver
        Handler handler = new Handler();
        resultReceiver = new AppResultReceiver(handler);
        resultReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resultReceiver.clearListener();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_session, container, false);
    }

    // Deliberately skips the default handling
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The anonymous and phone buttons are always wired; the OK and Google buttons depend on
        // googleButtonShown.
        view.findViewById(R.id.button_create_session_anonim).setOnClickListener(this::onAnonymousClick);
        view.findViewById(R.id.button_create_session_phone).setOnClickListener(this::onPhoneClick);
        View button;
        // Without Google the regular OK button is made visible, and with it the small one. The
        // other button keeps its layout visibility.
        if (!googleButtonShown) {
            button = view.findViewById(R.id.button_create_session_ok);
        } else {
            button = view.findViewById(R.id.button_create_session_ok_small);
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this::onOkClick);
        View google = view.findViewById(R.id.button_create_session_google);
        if (googleButtonShown) {
            google.setOnClickListener(this::onGoogleClick);
            google.setVisibility(View.VISIBLE);
        }
    }

    private void onAnonymousClick(View view) {
        // The anonymous login result goes to the activity's receiver, not this fragment's. The
        // activity then finishes or shows the error.
        startSessionService();
    }

    private void onPhoneClick(View view) {
        openSmsRegistration();
    }

    private void onOkClick(View view) {
        startAccountLogin();
    }

    private void onGoogleClick(View view) {
        startGoogleSignIn();
    }

    private void startAccountLogin() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity) act).startAccountLogin();
        }
    }

    private void startSessionService() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity) act).startSessionService();
        }
    }

    private void openSmsRegistration() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity) act).openSmsRegistration();
        }
    }

    private void startGoogleSignIn() {
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity) act).signInWithGoogle();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives while getActivity() returns null is dropped.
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
                // A registration_token error carrying token data continues registration through
                // FinishRegistrationOperation with this fragment's receiver instead of showing an
                // error. Every other error shows the toast.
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
        // finishWithSuccess sets RESULT_OK, finishes the activity and clears the default
        // preferences except the server key.
        if (act instanceof SessionCreateActivity) {
            ((SessionCreateActivity) act).finishWithSuccess();
        }
    }

    private void onLoginFailed(Bundle resultData) {
        DebugLog.debug("Login fail");
        FragmentActivity act = getActivity();
        if (act instanceof SessionCreateActivity) {
            ErrorUtils.showErrorToast(act, resultData);
        }
    }

}
