/*
 * Shows a found user profile and lets the user either take it or go another way. Selecting it
 * sends one of two commands to ApiService, chosen by the "reg.simple" PMS flag, with
 * commandReceiver attached so results return to onReceiveResult. That method hides progress and
 * routes each result by COMMAND_NAME. A successful START_WITH_REGISTRATION opens the restore flow,
 * first asking for confirmation through RestoreUserDialog when the account is flagged blocked or
 * deleted. Choosing another path either returns to login in recovery mode, recording the phone in
 * the static pendingLogin for later checks, or opens the new-login screen with this fragment's
 * arguments.
 */
package ok.android.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ok.android.api.registration.LoginByRegistrationCommand;
import ok.android.api.registration.StartWithRegistrationCommand;
import ok.android.api.service.ApiService;
import ok.android.ui.dialog.BaseConfirmDialog;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.Session;
import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.messaging.RegisterPushTokenService;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.groups.ProfileView;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.login.support.SupportActivity;

public class FindUserFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {
    /**
     * Static, so it outlives this fragment instance: changeUser sets it in recovery mode, and it
     * is read or reset only through isPendingLogin and clearPendingLogin.
     */
    private static String pendingLogin;
    /**
     * Lives from onCreate to onDestroy and travels in each command bundle sent by selectProfile.
     */
    private AppResultReceiver commandReceiver;
    /**
     * Kept so showLoginFailure has a view to anchor the error snackbar.
     */
    private View rootView;

    public FindUserFragment() {
    }

    /**
     * Note the argument keys: pin is stored under "pin", phone under "arg_phone" and regSession
     * under "session".
     */
    public static Fragment newInstance(String login, User user,
                                                     String token, String pin, String regUid,
                                                     boolean isRecovery,
                                                     boolean isLoginTaken,
                                                     String phone,
                                                     Session regSession) {
        Fragment fragment = new FindUserFragment();
        final Bundle args = new Bundle();
        args.putString("login", login);
        args.putParcelable("user", user);
        args.putString("pin", pin);
        args.putString("token", token);
        args.putString("reg_uid", regUid);
        args.putParcelable("session", regSession);
        args.putBoolean("ARG_IS_RECOVERY", isRecovery);
        args.putBoolean("login_taken", isLoginTaken);
        args.putString("arg_phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the other getters, this one needs the arguments set by newInstance.
     */
    private String getLogin() {
        return getArguments().getString("login");
    }

    private String getPhone() {
        return getArguments().getString("arg_phone");
    }

    private User getUser() {
        return getArguments().getParcelable("user");
    }

    private String getToken() {
        return getArguments().getString("token");
    }

    private String getRegUid() {
        return getArguments().getString("reg_uid");
    }

    private boolean isRecovery() {
        return getArguments().getBoolean("ARG_IS_RECOVERY");
    }

    private boolean isLoginTaken () {
        return getArguments().getBoolean("login_taken");
    }

    /**
     * Read from the "session" key and passed on to showEnterNewLogin and openRestore.
     */
    private Session getRegSession() {
        return getArguments().getParcelable("session");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the registration fragments, the receiver is created in onCreate(...), and its listener
        // is cleared in onDestroy().
        commandReceiver = new AppResultReceiver(new Handler());
        commandReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commandReceiver.clearListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reg_find_user, container, false);
        View needHelpTextView = rootView.findViewById(R.id.need_help);
        SupportActivity.bind(needHelpTextView);
        ProfileView senderUserView = (ProfileView) rootView.findViewById(R.id.profile_view);
        Button selectButton = (Button) rootView.findViewById(R.id.button_select);
        TextView changeUserButton = (TextView) rootView.findViewById(R.id.button_change_user);
        // The secondary button's label depends on the mode, and changeUser branches on the same
        // flag when it is clicked.
        if (isRecovery()) {
            changeUserButton.setText(R.string.enter_another_phone);
        } else {
            changeUserButton.setText(R.string.no_create_new_account);
        }
        User user = getUser();
        senderUserView.bind(user);
        // Falls back to the login as the title when the name is null, empty or only whitespace;
        // for a name of "  ", trim() leaves length 0, so the login is shown. The null test comes
        // first so trim() is never called on null.
        if (user.name == null || user.name.length() == 0 || user.name.trim().length() == 0) {
            senderUserView.setTitle(getLogin());
        }

        selectButton.setOnClickListener(view -> onSelectClick(view));
        changeUserButton.setOnClickListener(view -> onChangeUserClick(view));
        return rootView;
    }

    private void onSelectClick(View view) {
        selectProfile();
    }

    private void onChangeUserClick(View view) {
        changeUser();
    }


    @Override
    public void onStop() {
        super.onStop();
        // The cast assumes an AppCompatActivity host; onStart sets the screen title, and this puts
        // back the app name when the fragment stops.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.select_profile_text);
        }
    }

    /**
     * Does nothing unless the host is a SessionCreateActivity; progress is shown before the
     * command is started and hidden when any result arrives.
     */
    public void selectProfile() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            showLoadingDialog();
            // The flag is read with true as its fallback. When it holds, the user logs in directly
            // with the token and the chosen user's uid; otherwise START_WITH_REGISTRATION is sent
            // with the token only, and its result leads to the restore flow.
            if (PMS.from(activity).getBooleanValue("reg.simple", true)) {
                Bundle arg = LoginByRegistrationCommand.createLoginBundle(getToken(), getUser().uid, commandReceiver);
                final Intent intent = new Intent(activity, ApiService.class);
                intent.putExtras(arg);
                activity.startService(intent);

            } else {
                Bundle arg = StartWithRegistrationCommand.createStartWithRegistrationBundle(getToken(), commandReceiver);
                final Intent intent = new Intent(activity, ApiService.class);
                intent.putExtras(arg);
                activity.startService(intent);
            }
        }
    }

    public void changeUser() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            // In recovery mode the login screen is shown and the phone is then recorded as
            // pendingLogin, so a later isPendingLogin(phone) returns true until clearPendingLogin
            // is called.
            if (isRecovery()) {
                Log.d("SmsRegistration", "OnFindReg isRecovery show login");
                ((SessionCreateActivity) activity).showLogin();
                pendingLogin = getPhone();
            }
            else {
                // Otherwise the new-login screen receives this fragment's registration uid, token,
                // login-taken flag, phone, login and session.
                Log.d("SmsRegistration", "OnFindReg enter login "+ isLoginTaken());
                ((SessionCreateActivity) activity).showEnterNewLogin(getRegUid(), getToken(), isLoginTaken(), getPhone(), getLogin(),getRegSession());
            }
        }
    }

    private void showLoadingDialog() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).showProgress();
        }
    }

    private void hideLoadingDialog() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).hideProgress();
        }
    }

    /**
     * Results that arrive while no activity is attached are dropped without hiding progress.
     * Otherwise progress is hidden first and the result is then routed; unknown command names are
     * ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, final Bundle resultData) {
        Activity activity = getActivity();

        if (activity != null) {
            hideLoadingDialog();
            String commandName = resultData.getString("COMMAND_NAME");
            switch (commandName) {
                case "START_WITH_REGISTRATION":
                    handleStartWithRegistrationResult(resultCode, resultData);
                    break;

                case "LOGIN_BY_REGISTRATION":
                    handleLoginByRegistrationResult(resultCode, resultData);
                    break;

                case "FINISH_RESTORE":
                    handleFinishRestoreResult(resultCode, resultData);
                    break;
            }
        }
    }

    // result code 0 means the command completed, 2 means it failed
    private void handleLoginByRegistrationResult(int resultCode, Bundle resultData) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Codes other than 0 and 2 are ignored, here and in the other two handlers.
        switch (resultCode) {
            case 0:
                showLoginSuccess();
                break;
            case 2:
                showLoginFailure(resultData);
                break;
        }
    }

    private void handleStartWithRegistrationResult(int resultCode, Bundle resultData) {

        switch (resultCode) {
            case 0:
                final String login = resultData.getString("login");
                // getBoolean gives false for missing flags, so a bundle without them skips the
                // confirmation dialog.
                final boolean userBlockedAutoRecovery = resultData.getBoolean("user_blocked_auto_recovery");
                final boolean userDeletedAutoRecovery = resultData.getBoolean("user_deleted_auto_recovery");
                final String restoreToken = resultData.getString("restore_token");

                // When either flag is set, the restore continues only once the user confirms the
                // dialog. The dialog stores restoreToken and hands the same value back, and
                // completeRestore uses the captured restoreToken and login.
                if (userDeletedAutoRecovery || userBlockedAutoRecovery) {
                    RestoreUserDialog.newInstance(restoreToken, new RestoreUserDialog.RestoreUserListener() {
                        @Override
                        public void onConfirmed(final String token) {
                            completeRestore(restoreToken, login);
                        }
                    }).show(getChildFragmentManager(), "dialog");
                } else {
                    completeRestore(restoreToken, login);
                }
                break;

            case 2:
                showLoginFailure(resultData);
                break;
        }
    }

    /**
     * Opens the restore screen with the token, login and registration session; ignored for other
     * host types.
     */
    private void completeRestore(String restoreToken, String login) {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).openRestore(restoreToken, login,getRegSession());
        }
    }

    private void handleFinishRestoreResult(int resultCode, Bundle resultData) {

        // On success the host is told the login succeeded before push token registration is
        // queued.
        switch (resultCode) {
            case 0:
                showLoginSuccess();
               RegisterPushTokenService.enqueueTokenRegistration(getContext());
                break;
            case 2:
                showLoginFailure(resultData);
                break;
        }
    }
    private void showLoginSuccess(){
        Log.d("recovery_user_fragment", "Login successful");
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).onLoginSuccess();
        }
    }
    /**
     * The snackbar is shown only for a SessionCreateActivity host and is anchored on rootView from
     * onCreateView.
     */
    private void showLoginFailure(Bundle resultData) {
        Log.d("recovery_user_fragment", "Login fail");
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ErrorUtils.showErrorSnackbar(rootView, resultData);
        }
    }
    /**
     * Calls equals on the argument, so the caller must pass a non-null login; a null pendingLogin
     * never matches.
     */
    static public boolean isPendingLogin(String login) {
        return login.equals(pendingLogin);
    }
    /**
     * Resets the shared value so no login matches until changeUser sets it again.
     */
    static public void clearPendingLogin () {
        pendingLogin = null;
    }




    /**
     * Confirmation dialog whose listener is set by newInstance and whose token is kept in the
     * arguments.
     */
    public static final class RestoreUserDialog extends BaseConfirmDialog {
        private RestoreUserListener listener;

        public static RestoreUserDialog newInstance(String token, RestoreUserListener listener) {
            Bundle args = new Bundle();
            args.putString("token", token);
            RestoreUserDialog result = new RestoreUserDialog();
            result.listener = listener;
            result.setArguments(args);
            return result;
        }

        public String getToken() {
            return getArguments().getString("token");
        }

        @Override
        protected String getTitle() {
            // No title; only the message from R.string.restore_user is shown.
            return null;
        }

        @Override
        protected String getMessage() {
            return getActivity().getString(R.string.restore_user);
        }

        /**
         * Passes the stored token to the listener; nothing happens when no listener was set.
         */
        @Override
        protected void onConfirmed() {
            if (listener != null) {
                listener.onConfirmed(getToken());
            }
        }

        public interface RestoreUserListener {
            void onConfirmed(String token);
        }
    }
}
