/*
 * Validates login input, returning 0 if valid, 1 if empty and 2 if a space is present.
 */
package ru.ok.streamer.ui.login;

public final class LoginInputValidator {

    public static int validateFields(CharSequence sourceLogin, CharSequence sourcePassword) {
        // For example, ("a b", "") gives 1 here but 2 overall, because a space wins.
        int error = (sourceLogin.length() * sourcePassword.length()) <= 0 ? 1 : 0;
        return sourceLogin.toString().contains(" ")
                || sourcePassword.toString().contains(" ") ? 2 : error;
    }

    public static int validateField(CharSequence source) {
        if (source.length() == 0) {
            return 1;
        }
        if (source.toString().contains(" ")) {
            return 2;
        }
        return 0;
    }
}
