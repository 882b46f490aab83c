/*
 * Offers a one-tap login for an account already stored in the Android AccountManager. onCreateView
 * greets the account by first name and loads its avatar. Both the avatar and the login button read
 * the stored auth token, session key and application key and pass them to LoginByOkTokenOperation
 * through ApiService. The outcome comes back through an AppResultReceiver created in onCreate:
 * success finishes the SessionCreateActivity and failure shows a snackbar. The other-user button
 * asks the host to switch to password login.
 */
package ok.android.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ok.android.api.auth.LoginByOkTokenOperation;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorUtils;

import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class TokenLoginFragment extends BaseSessionFragment implements AppResultReceiver.ResultListener {

    private TextView userNameView;
    private ImageGlideUrlView avatarView;
    private AccountManager accountManager;
    private AppResultReceiver resultReceiver;
    private View rootView;

    /**
     * The account is kept in the arguments rather than a field, so getAccount still finds it after
     * the fragment is recreated.
     */
    public static Fragment newInstance(Account account) {
        TokenLoginFragment fragment = new TokenLoginFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    private Account getAccount() {
        Bundle args = getArguments();
        return (Account) args.getParcelable("account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_token, container, false);
        userNameView = (TextView) rootView.findViewById(R.id.text_view_user_name);
        avatarView = (ImageGlideUrlView) rootView.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this::onAvatarClick);
        Button loginButton = (Button) rootView.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this::onLoginClick);
        View otherUserButton = rootView.findViewById(R.id.login_by_other_user);
        otherUserButton.setOnClickListener(this::onOtherUserClick);
        // accountManager must be set before bindUser and before any click, since every getter
        // below reads through it.
        accountManager = AccountManager.get(getActivity());
        bindUser();
        return rootView;
    }

    private void onAvatarClick(View view) {
        loginWithToken();
    }

    private void onLoginClick(View clickedView) {
        loginWithToken();
    }

    private void onOtherUserClick(View view) {
        goToOtherLogin();
    }

    private void bindUser() {
        FragmentActivity activity = getActivity();
        Account account = getAccount();
        if (activity != null && account != null) {
            String userPic = accountManager.getUserData(account, AccountUtils.ACCOUNT_TYPE_USER_ICON_URL);
            String userName = account.name;
            // Only the first space-separated word is used in the greeting, so a name like "A B"
            // shows "A". A name made only of spaces splits into an empty array, and the full name
            // is used instead.
            String[] names = account.name.split(" ");
            String shortName = names.length > 0 ? names[0] : userName;
            userNameView.setText(getString(R.string.hi_user, shortName));
            avatarView.loadUrl(userPic, R.drawable.ic_profile_empty);
        }
    }

    private String getAuthToken() {
        Account account = getAccount();
        if (account != null) {
            // peekAuthToken only reads a cached token and never prompts, so it returns null when
            // none is stored.
            return accountManager.peekAuthToken(account, AccountUtils.ACCOUNT_TYPE_AUTHENTICATION_TOKEN);
        }
        return null;
    }

    private String getSessionKey() {
        Account account = getAccount();
        if (account != null) {
            return accountManager.peekAuthToken(account, AccountUtils.ACCOUNT_TYPE_SESSION_KEY);
        }
        return null;
    }

    private String getApplicationKey() {
        Account account = getAccount();
        if (account != null) {
            // The application key is read from account user data rather than as a token, and a
            // null value is passed on unchanged.
            return accountManager.getUserData(account, "application_key");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener keeps service results from reaching the fragment after it is
        // destroyed.
        resultReceiver.clearListener();
    }

    private void loginWithToken() {
        startTokenLogin(getAuthToken(), getSessionKey(), getApplicationKey());
    }

    /**
     * The switch to password login is left to the host. With any other host the button does
     * nothing.
     */
    private void goToOtherLogin() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity)activity).showPasswordLoginDefault();
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while getActivity() returns null are dropped.
        if (getActivity() == null) return;
        // Code 0 means success and code 2 means failure. Any other code is ignored.
        switch (resultCode) {
            case 0:
                onLoginSuccess();
                break;
            case 2:
                onLoginFailed(resultData);
                break;
        }
    }

    private void onLoginSuccess() {
        Log.d("login_token_fragment", "Login successful");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.hideLoadingDialog();
            sessionActivity.finishWithSuccess();
            sessionActivity.trackLogin();
        }
    }

    private void onLoginFailed(Bundle resultData) {
        Log.d("login_token_fragment", "Login fail");
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.hideLoadingDialog();
            // The snackbar is attached to rootView, so this relies on onCreateView having run.
            ErrorUtils.showErrorSnackbar(rootView, resultData);
        }
    }

    private void startTokenLogin(String authToken,String sessionKey, String applicationKey) {
        Log.d("login_token_fragment", "login by token");
        Activity activity = getActivity();
        // A login needs a SessionCreateActivity host and at least one of the two tokens. For
        // example, a null auth token with a stored session key still proceeds, while two empty
        // tokens return before the loading dialog appears. The application key is not checked.
        if (!(activity instanceof SessionCreateActivity) ||
                (TextUtils.isEmpty(authToken) && TextUtils.isEmpty(sessionKey))) {
            return;
        }
        ((SessionCreateActivity) activity).showLoadingDialog();
        Bundle serviceBundle = LoginByOkTokenOperation.buildArgs(authToken, sessionKey, applicationKey, resultReceiver);
        Intent service = new Intent(activity, ApiService.class);
        service.putExtras(serviceBundle);
        activity.startService(service);
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }
}
