package ok.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Modal progress dialog of the login screens: a spinner with the subclass's text. It cannot be
 * cancelled by the user; the screen that showed it dismisses it.
 */
public abstract class BaseLoginFragment extends DialogFragment {

    protected abstract String getLoadingText();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getLoadingText());
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
