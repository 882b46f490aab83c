/*
 * Builds the Google sign-in options and, after sign-in, shows the registration dialog for the
 * returned account. handleSignInResult sends a non-null account to showLoadingDialog, which adds a
 * dialog only when none with its tag is found.
 */
package ru.ok.streamer.ui.login.google;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

public final class GoogleRegistrationHelper {
    public static void showLoadingDialog(FragmentActivity activity, GoogleSignInAccount account) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag lookup stops a repeat call from adding a second dialog while one with that tag
        // is already attached.
        if (fm.findFragmentByTag("google_registration_loading_dialog") == null) {
            GoogleRegistrationDialog fragment = GoogleRegistrationDialog.newInstance(account);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, "google_registration_loading_dialog");
            ft.commit();
        }
    }

    public static GoogleSignInOptions buildSignInOptions() {
        // Requests an ID token for the given web client ID, which the dialog later sends to the
        // server, plus email, profile and the listed scopes.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("profile")).requestProfile().build();
    }

    public static void handleSignInResult(FragmentActivity activity, GoogleSignInAccount account) {
        // A null account starts nothing.
        if (account != null) {
            startRegistration(activity, account);
        } else {
            checkActivityAlive(activity);
        }
    }

    private static void startRegistration(FragmentActivity activity, GoogleSignInAccount account) {
        showLoadingDialog(activity, account);
    }

    private static void checkActivityAlive(FragmentActivity activity) {
        // Nothing is done when sign-in returned no account
        if (activity != null && !activity.isFinishing()) {
        }
    }
}
