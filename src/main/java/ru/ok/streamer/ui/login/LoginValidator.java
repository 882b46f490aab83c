/*
 * Checks login input for emptiness and spaces, returning the integer codes documented on the
 * class.
 */
package ru.ok.streamer.ui.login;

/**
 * Result codes: 0 - valid, 1 - empty value, 2 - value contains a space.
 */
public final class LoginValidator {
    public static int checkCredentials(CharSequence login, CharSequence password) {
        int res = 0;
        // The product of the lengths is zero when either value is empty; the space check runs
        // after it, so a space gives 2 even when one value is empty.
        if (login.length() * password.length() <= 0) {
            res = 1;
        }
        if (login.toString().contains(" ") || password.toString().contains(" ")) {
            res = 2;
        }
        return res;
    }

    public static int checkCredential(CharSequence credential) {
        if (credential.length() == 0) {
            return 1;
        }
        if (credential.toString().contains(" ")) {
            return 2;
        }
        return 0;
    }
}
