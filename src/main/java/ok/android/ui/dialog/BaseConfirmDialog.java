/*
 * Base yes/no confirmation dialog. Subclasses supply the title, the message and the action; a tap
 * on the positive button calls onConfirmed, and the negative button only dismisses.
 */
package ok.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.ok.live.R;

public abstract class BaseConfirmDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialogBuilder().create();
    }

    /**
     * Protected so subclasses can change the builder before it is built. It needs an attached
     * activity, which onCreateDialog provides.
     */
    protected androidx.appcompat.app.AlertDialog.Builder createDialogBuilder() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);

        builder.setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(getActivity().getString(R.string.yes), this)
                .setNegativeButton(getActivity().getString(R.string.no), null);

        return builder;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Only the positive button uses this listener, so which is not checked.
        onConfirmed();
    }

    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract void onConfirmed();
}
