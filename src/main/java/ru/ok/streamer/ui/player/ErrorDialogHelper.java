/*
 * Builds a RepeatDialogFragment that carries the error text under the "text" argument key, and can
 * add it to a FragmentManager in its own committed transaction.
 */
package ru.ok.streamer.ui.player;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ErrorDialogHelper extends DialogFragment {

    public static void showErrorDialog(FragmentManager fm, String errorText) {
        DialogFragment dialog = createErrorDialog(errorText);
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is added without a container, so it appears only as a dialog, and every
        // call uses the same tag.
        ft.add(dialog, "ErrorDialogFragment");
        ft.commit();
    }

    public static DialogFragment createErrorDialog(String errorText) {
        RepeatDialogFragment dialog = new RepeatDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", errorText);
        dialog.setArguments(args);
        return dialog;
    }

}
