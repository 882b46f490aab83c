/*
 * Hosts the login and registration flow in one of two modes. Full-screen mode has a looping muted
 * video background and the session screen first; dialog mode shows LoginPromptDialog with the app
 * bar hidden. Fragments call its public methods to move between screens, and each screen is
 * committed by commitScreen into the container under a tag. An existing fragment with that tag is
 * reused, and the prompt dialog is removed in the same transaction. Anonymous-login results come
 * through the AppResultReceiver to onReceiveResult, which hides the loading dialog and then either
 * finishes with RESULT_OK or shows an error toast.
 */
package ru.ok.streamer.ui.login;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.my.tracker.MyTracker;

import ok.android.api.auth.AnonymLoginOperation;
import ok.android.api.registration.NewUserFragment;
import ok.android.api.service.ApiService;
import ok.android.login.LoadingLoginFragment;
import ok.android.login.PasswordLoginFragment;
import ok.android.login.TokenLoginFragment;
import ok.android.login.register.DoNotEnterNewLoginFragment;
import ok.android.login.register.FindUserFragment;
import ok.android.login.register.verification.SmsRegistrationFragment;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.Session;
import ru.ok.json2.DebugLog;
import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.model.User;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.appsession.AppSessionTracker;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.login.google.GoogleRegistrationHelper;
import ru.ok.streamer.ui.main.BaseLocaleActivity;

public final class SessionCreateActivity extends BaseLocaleActivity implements AppResultReceiver.ResultListener {
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 102;
    /**
     * Request code for the Google sign-in activity, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Static, so every instance shares it. The no-argument constructor ties it to the looper of
     * the thread that loads this class, and the loading dialog changes are posted on it.
     */
    private static final Handler mainHandler = new Handler();

    /**
     * Receives the result of the anonymous login started by startSessionService; its listener is
     * cleared in onDestroy.
     */
    private AppResultReceiver resultReceiver;
    /**
     * Set only in full-screen mode and null in dialog mode, which is why each use checks for null.
     */
    private VideoView backgroundView;
    /**
     * Null when Play Services was not available in onCreate; signInWithGoogle then does nothing.
     */
    private GoogleSignInClient googleSignInClient;
    private AppBarLayout appBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pending login state is cleared only on a fresh start, so a recreated activity keeps it.
        if (savedInstanceState == null) {
            FindUserFragment.clearPendingLogin();
        }

        UiUtils.setupWindow(this);

        boolean showAsDialog = getIntent().getBooleanExtra("show-as-dialog", false);
        if (showAsDialog) {
            setContentView(R.layout.activity_session_create_dialog);
            // Shown under tag "dialog". commitScreen removes it when any screen is opened, and
            // updateAppBarVisibility looks it up by the same tag.
            // A recreated activity gets the dialog or the opened screen back from the saved state.
            if (savedInstanceState == null) {
                LoginPromptDialog promptDialog = LoginPromptDialog.newInstance();
                promptDialog.show(getSupportFragmentManager(), "dialog");
            }
            getSupportFragmentManager().addOnBackStackChangedListener(this::updateAppBarVisibility);
        } else {
            setContentView(R.layout.activity_session_create);
            backgroundView = (VideoView) findViewById(R.id.background_view);
            setupVideoBackground();
            backgroundView.start();
            // The first screen is not put on the back stack, so back from it leaves the activity.
            // A recreated activity gets its screens back from the saved state.
            if (savedInstanceState == null) {
                showSessionScreen(false);
            }
        }

        setupContainerInsets();

        // The toolbar is optional. Without it no support action bar is set, and toggleActionBar
        // then returns null.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setTitle(R.string.app_name);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        appBar = findViewById(R.id.app_bar);
        if (showAsDialog && appBar != null) {
            appBar.setVisibility(View.GONE);
        }

        // The Google client is created only when Play Services reports SUCCESS.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            googleSignInClient = GoogleSignIn.getClient(this, GoogleRegistrationHelper.buildSignInOptions());
        }

        // Set up the result receiver
        Handler handler = new Handler();
        resultReceiver = new AppResultReceiver(handler);
        resultReceiver.setListener(this);
    }

    private void updateAppBarVisibility() {
        Fragment promptDialog = getSupportFragmentManager().findFragmentByTag("dialog");
        // Hidden only while the "dialog" fragment exists and isVisible() is true. appBar must be non-null
        // here.
        appBar.setVisibility(promptDialog != null && promptDialog.isVisible() ? View.GONE : View.VISIBLE);
    }

    private void setupContainerInsets() {
        View container = findViewById(R.id.container);
        UiUtils.applyInsets(container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resultReceiver.clearListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted while the activity is started; onStop decrements it, so the two calls stay
        // paired.
        AppSessionTracker.getInstance().increment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSessionTracker.getInstance().decrement();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Plays the raw session_background resource through an android.resource URI. Looping and zero
     * volume are applied once the player is prepared.
     */
    private void setupVideoBackground() {
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.session_background;
        backgroundView.setKeepScreenOn(true);
        backgroundView.setVideoURI(Uri.parse(videoPath));
        backgroundView.setOnPreparedListener(SessionCreateActivity::configureMediaPlayer);
        backgroundView.setOnErrorListener(SessionCreateActivity::onVideoError);
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog and the
     * background simply stays without video.
     */
    private static boolean onVideoError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    private static void configureMediaPlayer(MediaPlayer mp) {
        mp.setLooping(true);
        mp.setVolume(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved under "section" and reapplied in onRestoreInstanceState when it is
        // not empty.
        outState.putString("section", getTitle().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (backgroundView != null) {
            backgroundView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (backgroundView != null) {
            backgroundView.pause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String section = savedInstanceState.getString("section");
        if (!TextUtils.isEmpty(section)) {
            setTitle(section);
        }
    }

    public void showLoadingDialog() {
        // Posted rather than run in place, so the fragment transaction runs after the current
        // message on the handler's looper. hideLoadingDialog posts to the same handler, so show
        // and hide run in the order they were called.
        mainHandler.post(this::showLoadingDialogNow);
    }

    private void showLoadingDialogNow() {
        final String tag = "login_loading_dialog";
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        // Only one loading dialog exists at a time: a request made while the tagged fragment
        // exists does nothing.
        if (f == null) {
            DialogFragment lf = (DialogFragment) LoadingLoginFragment.create();
            lf.show(fm, tag);
        }
    }

    public void hideLoadingDialog() {
        mainHandler.post(this::dismissLoadingDialog);
    }

    private void dismissLoadingDialog() {
        final String tag = "login_loading_dialog";
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        // A dialog that is already being removed is skipped, so two hide calls in a row dismiss it
        // once. dismissAllowingStateLoss also works after the state has been saved.
        if ((f != null) && !f.isRemoving() && f instanceof DialogFragment) {
            DialogFragment loading = (DialogFragment) f;
            loading.dismissAllowingStateLoss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow hides the keyboard and then acts like back, including the NewUserFragment
        // block in onBackPressed.
        if (id == android.R.id.home) {
            KeyboardUtils.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the value of ab.isShowing() read before the change, or null when there is no action bar.
     * BaseSessionFragment later passes that value back to restore the bar. The video is paused
     * when the bar is shown and started when it is hidden.
     */
    public Boolean toggleActionBar(boolean showActionBar) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            boolean wasShowing = ab.isShowing();
            if (showActionBar) {
                ab.show();
                if (backgroundView != null) backgroundView.pause();
            } else {
                if (backgroundView != null) backgroundView.start();
                ab.hide();
            }
            return wasShowing;
        }
        return null;
    }

    public void signInWithGoogle() {
        // Without Play Services there is no client, and the request is ignored.
        if (googleSignInClient == null) {
            return;
        }
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
        // A Google account that is already signed in is reused without showing the sign-in screen.
        if (acct != null) {
            GoogleRegistrationHelper.handleSignInResult(this, acct);
        } else {
            // otherwise, we have to ask the end user
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // resultCode is not checked; success is judged only from the task built from the
            // returned intent.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount acct = null;
            // acct stays null unless task.isSuccessful() is true, and handleSignInResult then receives that
            // null.
            if (task.isSuccessful()) {
                acct = task.getResult();
            }
            GoogleRegistrationHelper.handleSignInResult(this, acct);
        }
    }

    public void startAccountLogin() {
        DebugLog.debug("");
        // Looking up the account needs GET_ACCOUNTS. If granted, a found account opens the token
        // screen without a back stack entry, and no account opens the password screen. If not
        // granted, the permission is requested and onRequestPermissionsResult makes the same
        // choice.
        int checkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (checkPermission == PackageManager.PERMISSION_GRANTED) {
            Account account = AccountUtils.findAccount(this);
            if (account != null) {
                showTokenLogin(account, false);
            } else {
                showPasswordLoginDefault();
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_GET_ACCOUNTS);
        }
    }

    public void startSessionService() {
        // The loading dialog is shown first; onReceiveResult hides it on both success and error.
        showLoadingDialog();
        Bundle bundle = AnonymLoginOperation.buildArgs(resultReceiver);
        Intent serviceIntent = new Intent(this, ApiService.class);
        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }

    public void openSmsRegistration() {
        showSmsRegistration();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied permission falls back to the password screen, so each outcome of this request
        // opens a login screen.
        if (requestCode != REQUEST_PERMISSION_GET_ACCOUNTS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        int checkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (checkPermission == PackageManager.PERMISSION_GRANTED) {
            Account account = AccountUtils.findAccount(this);
            if (account != null) {
                showTokenLogin(account, false);
            } else {
                showPasswordLoginDefault();
            }
        } else {
            showPasswordLoginDefault();
        }
    }


    public void showSessionScreen(boolean backStack) {
        DebugLog.debug("");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("session");
        // An existing "session" fragment is reused; otherwise a new one is created. Every show
        // method below looks up or creates its fragment the same way.
        if (f == null) {
            f = SessionCreateFragment.newInstance();
        }
        commitScreen(fm, f, "session", backStack);
    }


    public void showPasswordLogin(String login) {
        DebugLog.debug("");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("login_password_fragment");
        // A found fragment is reused as it is, so the login argument only reaches a newly created
        // password screen.
        if (f == null) {
            f = PasswordLoginFragment.newInstance(login);
        }
        replaceScreen(fm, f, "login_password_fragment");
    }


    public void showPasswordLoginDefault() {
        showPasswordLogin(null);
    }

    /**
     * Both callers pass false, so the token screen replaces the current one without a back stack
     * entry.
     */
    private void showTokenLogin(Account account, boolean backStack) {
        DebugLog.debug("");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("login_token_fragment");
        if (f == null) {
            f = TokenLoginFragment.newInstance(account);
        }
        commitScreen(fm, f, "login_token_fragment", backStack);
    }

    public void showSmsRegistration() {
        DebugLog.debug("Sms Registration start");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("sms_registration_fragment");
        if (f == null) {
            f = SmsRegistrationFragment.newInstance();
        }
        replaceScreen(fm, f, "sms_registration_fragment");
    }

    public void showNewUserLogin(String uid, String token, boolean loginTaken, String phone, String login, Session session) {
        DebugLog.debugFormat("on create new User %s", uid);
        FragmentManager fm = getSupportFragmentManager();

        PMS pms = PMS.from(this);
        final boolean showEnterLogin = pms.getBooleanValue("enter.login", true);
        DebugLog.debug("get value [enter.login]: " + showEnterLogin);

        // The remote flag "enter.login", which defaults to true, picks between the two new-login
        // screens. Both get the same arguments but use different tags.
        if (showEnterLogin) {
            Fragment f = fm.findFragmentByTag("enter_new_login");
            if (f == null) {
                f = ok.android.login.register.EnterNewLoginFragment.newInstance(uid, token, loginTaken, phone, login, session);
            }
            replaceScreen(fm, f, "enter_new_login");
        } else {
            Fragment f = fm.findFragmentByTag("do_not_enter_new_login");
            if (f == null) {
                f = DoNotEnterNewLoginFragment.newInstance(uid, token, loginTaken, phone, login, session);
            }
            replaceScreen(fm, f, "do_not_enter_new_login");
        }

    }

    public void showNewUserScreen() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("login_new_user");
        if (f == null) {
            f = NewUserFragment.newInstance();
        }
        replaceScreen(fm, f, "login_new_user");
    }

    public void showUpdatePassword(String restoreToken, String login, Session session) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("update_password");
        if (f == null) {
            f = ok.android.login.EnterNewLoginFragment.newInstance(restoreToken, login, session);
        }
        replaceScreen(fm, f, "update_password");
    }

    public void showRecoveryUser(User user, String login, String token, String pin, String regUid, boolean isRecovery, boolean isLoginTaken, String phone, Session regSession) {
        DebugLog.debug("");
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("recovery_user_fragment");
        if (f == null) {
            f = FindUserFragment.newInstance(login, user, token, pin, regUid, isRecovery, isLoginTaken, phone, regSession);
        }
        replaceScreen(fm, f, "recovery_user_fragment");
    }


    private void replaceScreen(FragmentManager fm, Fragment f, String tag) {
        commitScreen(fm, f, tag, true);
    }

    /**
     * Every screen change goes through here, and the back stack entry is named after the tag. The
     * fragment tagged "dialog" is removed in the same transaction, so it never stays above a new
     * screen. Popping such an entry reverses the whole transaction, including that removal. In
     * dialog mode, back therefore brings the prompt dialog back, and updateAppBarVisibility hides
     * the app bar again.
     */
    private void commitScreen(FragmentManager fm, Fragment f, String tag, boolean backStack) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment promptDialog = fm.findFragmentByTag("dialog");
        if (promptDialog != null) ft.remove(promptDialog);
        ft.replace(R.id.container, f, tag);
        // open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (backStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }


    public void finishWithSuccess() {
        // The result is set before finish() so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();

        android.content.SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The server setting is read before the clear. If it is absent it becomes "0", and that
        // value is written back.
        String currentServer = defaultPreferences.getString(getString(R.string.key_server), "0");

        // Both edits target the app's default preferences file. apply() updates memory in call
        // order, so the clear cannot erase the server value written next.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.key_server), currentServer)
                .apply();
    }

    public void trackLogin() {
        String userId = AccountUtils.getUserId(this);
        // Tracking is skipped when no user id is stored.
        if (!TextUtils.isEmpty(userId)) {
            MyTracker.trackLoginEvent(userId, "");
        }
    }

    public void trackRegistration() {
        String userId = AccountUtils.getUserId(this);
        if (!TextUtils.isEmpty(userId)) {
            MyTracker.trackRegistrationEvent(userId, "");
        }
    }


    @Override
    public void onBackPressed() {
        // While NewUserFragment is in the container, back does nothing. Otherwise the last back
        // stack entry is popped, and when none is left the activity's default back handling runs.
        FragmentManager fm = getSupportFragmentManager();
        Fragment nuf = fm.findFragmentById(R.id.container);
        if (!(nuf instanceof NewUserFragment)) {
            if (fm.getBackStackEntryCount() != 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive after finish() was called are ignored.
        if (isFinishing()) {
            return;
        }
        // 0: success, 2: error
        switch (resultCode) {
            case 0:
                onAuthSuccess();
                break;
            case 2:
                showLoginError(resultData);
                break;
        }
    }


    public void onAuthSuccess() {
        DebugLog.debug("");
        // Used by onReceiveResult, onLoginSuccess and onRegistrationFinished. It hides the loading
        // dialog before the activity finishes.
        hideLoadingDialog();
        finishWithSuccess();
    }

    /** Progress of the registration and restore screens: the same loading dialog. */
    public void showProgress() {
        showLoadingDialog();
    }

    public void hideProgress() {
        hideLoadingDialog();
    }

    /** A login by registration or restore succeeded. */
    public void onLoginSuccess() {
        // Tracking runs after finishWithSuccess has already called finish() and cleared the
        // default preferences.
        onAuthSuccess();
        trackLogin();
    }

    /** The new user's credentials are set and registration is finished. */
    public void onRegistrationFinished() {
        onAuthSuccess();
        trackRegistration();
    }

    /** Restore of an existing profile: the user sets a new password for the login. */
    public void openRestore(String restoreToken, String login, Session session) {
        showUpdatePassword(restoreToken, login, session);
    }

    public void showEnterNewLogin(String uid, String token, boolean loginTaken, String phone, String login, Session session) {
        showNewUserLogin(uid, token, loginTaken, phone, login, session);
    }

    public void showLogin() {
        showPasswordLoginDefault();
    }

    private void showLoginError(Bundle resultData) {
        // The loading dialog is hidden before the toast, so a failed attempt leaves the current
        // screen usable.
        hideLoadingDialog();
        ErrorUtils.showErrorToast(this, resultData);
    }


}
