/*
 * Base for yes/no confirmation dialogs: subclasses supply the title, message and confirm action.
 * onCreateDialog builds the alert from buildDialog, and the fragment itself listens to the Yes
 * button, so a press runs onConfirmed.
 */
package ok.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

public abstract class ConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {
    protected abstract String getMessage();

    protected abstract String getTitle();

    protected abstract void onConfirmed();

    /**
     * Protected, so a subclass can override it and change the builder before onCreateDialog
     * creates the dialog.
     */
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);

        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setPositiveButton(getActivity().getString(R.string.yes), this);
        // The No button has no listener, so it only closes the dialog and onConfirmed is never
        // called.
        builder.setNegativeButton(getActivity().getString(R.string.no), null);

        return builder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = buildDialog();

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onConfirmed();
    }
}
