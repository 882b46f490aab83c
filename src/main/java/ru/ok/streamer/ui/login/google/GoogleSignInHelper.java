/*
 * Configures Google sign-in and handles its result. The options ask for an ID token, email,
 * profile and two scopes. A non-null account opens a registration dialog fragment, which is added
 * at most once per tag.
 */
package ru.ok.streamer.ui.login.google;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

public final class GoogleSignInHelper {

    public static GoogleSignInOptions buildSignInOptions() {
        // Builds on the default sign-in configuration, and each call below adds to it.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
        builder.requestEmail();
        builder.requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("profile"));
        builder.requestProfile();
        return builder.build();
    }

    private static void openLoadingDialog(FragmentActivity activity, GoogleSignInAccount account) {
        showLoadingDialog(activity, account);
    }

    public static void showLoadingDialog(FragmentActivity activity, GoogleSignInAccount account) {
        FragmentManager fm = activity.getSupportFragmentManager();
        String tag = "google_registration_loading_dialog";
        // Checking the tag first stops repeated results from stacking a second dialog on top of
        // the first.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            GoogleRegistrationDialog dialog = GoogleRegistrationDialog.newInstance(account);
            FragmentTransaction transaction = fm.beginTransaction();
            // The dialog is added with only a tag and no container view.
            transaction.add(dialog, tag);
            // commit() schedules the add, so a lookup right after it may still miss the fragment
            // until the transaction runs.
            transaction.commit();
        }
    }

    public static void handleSignInResult(FragmentActivity activity, GoogleSignInAccount account) {
        // A null account means sign-in gave no account, so no dialog is opened.
        if (account != null) {
            openLoadingDialog(activity, account);
        } else {
            finishIfNeeded(activity);
        }
    }

    private static void finishIfNeeded(FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            // no action is taken for a missing account
        }
    }
}
