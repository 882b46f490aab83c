// Stand-in for Google's account chooser (Play services' sign-in screen, which the host does not have): the result it
// hands back to the app that started it, for the Google account a user picks (its profile and an ID token for it) or
// for a cancel, with the extras GoogleSignIn.getSignedInAccountFromIntent reads on a device.
package ru.ok.live.stub;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

public final class GoogleAccountChooser {
    private GoogleAccountChooser() {
    }

    /** The user picks the account with this address and name (the chooser finishes with RESULT_OK). */
    public static Intent picked(String email, String givenName, String familyName) {
        String id = String.valueOf(Math.abs((long) email.hashCode()));
        String idToken = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"sub\":\"" + id + "\",\"email\":\"" + email + "\",\"given_name\":\"" + givenName
                        + "\",\"family_name\":\"" + familyName + "\"}").getBytes(StandardCharsets.UTF_8));
        long expires = System.currentTimeMillis() / 1000 + 3600;
        // id, ID token, e-mail, display name, given and family name, photo, expiry (s), obfuscated id, granted scopes
        GoogleSignInAccount account = GoogleSignInAccount.zab(id, idToken, email, givenName + " " + familyName,
                givenName, familyName, null, expires, id, Set.of(new Scope("email"), new Scope("profile")));
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The user backs out of the chooser (it finishes with RESULT_CANCELED). */
    public static Intent cancelled() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
