/*
 * Collects a new user's first and last name and an optional avatar, then starts the new-user login
 * in ApiService. Both name fields share one watcher that enables the login button only when each
 * has non-blank text. A single AppResultReceiver, created in onCreate, is handed to both the login
 * operation and the avatar upload, and onReceiveResult routes their results by command name. A
 * UserLoader with id 0 supplies the avatar URL and is restarted after an upload result arrives.
 * The progress, finish and error helpers act only when the host is a SessionCreateActivity.
 */
package ok.android.api.registration;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ok.android.api.auth.LoginNewUserByOkTokenOperation;
import ok.android.api.service.ApiService;
import ok.android.api.service.UploadService;
import ok.android.utils.error.ErrorUtils;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.model.User;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.login.BaseSessionFragment;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.profile.user.UserLoader;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;
import ru.ok.streamer.utils.ImagePicker;

/**
 * Fragment letting a new user enter a first and last name and pick an avatar.
 */
public class NewUserFragment extends BaseSessionFragment implements LoaderManager.LoaderCallbacks<User>,
        AppResultReceiver.ResultListener {
    private TextView firstNameView;
    private TextView secondNameView;

    private Button loginButton;

    /**
     * Package-private and created in onCreateView; onActivityResult uses it to turn the picker's
     * result into a Uri.
     */
    ImagePicker avatarSourcePicker;
    private ImageGlideCircleView avatarView;

    private View rootView;
    /**
     * Created in onCreate, before onCreateView, so it exists when the login or the upload passes
     * it on.
     */
    private AppResultReceiver resultReceiver;

    public static Fragment newInstance() {
        return new NewUserFragment();
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trimmed lengths ignore surrounding whitespace: a first name of three spaces gives 0
            // and keeps the button disabled.
            int fnLen = TextUtils.getTrimmedLength(firstNameView.getText());
            int lnLen = TextUtils.getTrimmedLength(secondNameView.getText());
            loginButton.setEnabled(fnLen > 0 && lnLen > 0);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        avatarSourcePicker = new ImagePicker(false, getString(R.string.avatar_upload_select_source_title), getActivity(), "ru.ok.live");
        rootView = inflater.inflate(R.layout.fragment_login_new_user, container, false);
        firstNameView = rootView.findViewById(R.id.first_name);
        secondNameView = rootView.findViewById(R.id.second_name);

        // Caps typed names at 16 and 24 characters.
        firstNameView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
        secondNameView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
        // The button state is computed only on a text change, so until then it keeps the state it
        // was inflated with.
        firstNameView.addTextChangedListener(nameWatcher);
        secondNameView.addTextChangedListener(nameWatcher);

        loginButton = rootView.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this::onLoginClicked);
        final View addPhotoBtn = rootView.findViewById(R.id.btn_add_photo);
        avatarView = rootView.findViewById(R.id.avatar);
        addPhotoBtn.setOnClickListener(this::onAddPhotoClicked);

        // Each saved name is applied only when non-empty. Setting it fires the watcher, so the
        // button reflects the restored text.
        if (savedInstanceState != null) {
            String first = savedInstanceState.getString("first");
            if (!TextUtils.isEmpty(first))
                firstNameView.setText(first);

            String second = savedInstanceState.getString("second");
            if (!TextUtils.isEmpty(second)) {
                secondNameView.setText(second);
            }
        }
        // Loader id 0 is the one that onLoadFinished and reloadAvatar look for.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    private void onLoginClicked(View view) {
        submitLogin();
    }

    private void onAddPhotoClicked(View view) {
        pickAvatar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created here on the main thread, so it is bound to the main looper.
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the receiver, which the services it was passed to may still
        // hold after the fragment is gone.
        resultReceiver.clearListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("first", firstNameView.getText());
        outState.putCharSequence("second", secondNameView.getText());
    }

    private void submitLogin() {
        startRegistration(firstNameView.getText(), secondNameView.getText());
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        hideProgress();

        switch (resultCode) {
            case 0:
                String command = data.getString("COMMAND_NAME");
                switch (command) {
                    case "LOGIN_NEW_USER_BY_OK_TOKEN":
                        onTokenLoginSuccess();
                        break;
                    case "ok.android.api.service.action.UPLOAD_AVATAR":
                        reloadAvatar();
                }

                break;
            case 2:
                showLoginError(data);
                break;
        }
    }

    /**
     * Tracks a login, whereas finishLoginFlow finishes the same way but tracks a registration.
     */
    private void onTokenLoginSuccess() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.finishWithSuccess();
            sessionActivity.trackLogin();
        }
    }

    private void showLoginError(Bundle data) {
        DebugLog.debug("Login fail");
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            // Only a SessionCreateActivity host gets the snackbar; under any other host the
            // failure is only debug-logged.
            ErrorUtils.showErrorSnackbar(rootView, data);
        }
    }

    public void finishLoginFlow() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.finishWithSuccess();
            sessionActivity.trackRegistration();
        }
    }

    private void pickAvatar() {
        Bundle extras = new Bundle();
        // The chooser may be null, in which case nothing starts. Request code 235 links the result
        // back to onActivityResult.
        Intent intent = avatarSourcePicker.createChooserIntent();
        if (intent != null)
            startActivityForResult(intent, 235, extras);
    }

    protected void reloadAvatar() {
        // Restarting loader 0 fetches the user again so the newly uploaded photo is shown.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        return new UserLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<User> loader, User data) {
        // Keeps the current image when the user or its photo URL is missing;
        // R.drawable.ic_profile_empty is passed to loadUrl alongside the URL.
        if (loader.getId() == 0 && data != null) {
            String url = data.getPhotoUrl();
            if (!TextUtils.isEmpty(url)) {
                avatarView.loadUrl(url, R.drawable.ic_profile_empty);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<User> loader) {
        if (loader.getId() == 0) {
            DebugLog.debug("user loader reset");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (requestCode) {
            case 235:
                // A cancelled pick or a null Uri starts no upload; request codes other than 235 go
                // to the superclass.
                if (resultCode != Activity.RESULT_CANCELED) {
                    final Uri uri = avatarSourcePicker.getResultUri(resultCode, data);
                    if (uri != null) {
                        uploadAvatar(activity, uri);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void uploadAvatar(Context context, Uri file) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("user_id", AccountUtils.getUserId(context));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so it
        // carries the current user id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The fragment's resultReceiver goes with the upload; onReceiveResult answers the upload
        // action name by reloading the avatar.
        UploadService.startUpload(context, file, null, resultReceiver, pendingIntent);
    }

    private void startRegistration(CharSequence first, CharSequence second) {
        Log.d("login_new_user", "login new user");

        Activity activity = getActivity();
        // Nothing happens outside a SessionCreateActivity host. The names are passed as typed,
        // while the button only checks trimmed length, so surrounding spaces reach the operation.
        // The progress dialog stays until onReceiveResult hides it.
        if (activity instanceof SessionCreateActivity) {
            showProgress();

            Bundle args = LoginNewUserByOkTokenOperation.buildArgs(first.toString(), second.toString(), resultReceiver);
            Intent intent = new Intent(activity, ApiService.class);
            intent.putExtras(args);
            activity.startService(intent);
        }
    }


    /**
     * The progress helpers do nothing when the host is not a SessionCreateActivity.
     */
    private void showProgress() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.showLoadingDialog();
        }
    }

    private void hideProgress() {
        Activity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            SessionCreateActivity sessionActivity = (SessionCreateActivity) activity;
            sessionActivity.hideLoadingDialog();
        }
    }
}
