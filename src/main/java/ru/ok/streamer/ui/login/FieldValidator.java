/*
 * Validates login text fields, returning 0 when valid, 1 when empty and 2 when a field contains a
 * space.
 */
package ru.ok.streamer.ui.login;

public final class FieldValidator {

    public static int validatePair(CharSequence first, CharSequence second) {
        int result = first.length()*second.length()<=0 ? 1 : 0;
        // The space check wins over emptiness, so ("", "a b") gives 2, not 1.
        return first.toString().contains(" ") || second.toString().contains(" ") ? 2 : result;
    }

    public static int validateInput(CharSequence first) {
        if (first.length() < 1) {
            return 1;
        }

        return first.toString().contains(" ") ? 2 : 0;
    }
}
