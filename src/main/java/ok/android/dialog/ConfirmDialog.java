/*
 * Base for yes/no confirmation dialogs: onCreateDialog builds an AppCompat alert from the title
 * and message that subclasses supply, and tapping yes calls onConfirm. The no button gets a null
 * listener, so it only closes the dialog.
 */
package ok.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

public abstract class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public ConfirmDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialogBuilder().create();
	}

	protected androidx.appcompat.app.AlertDialog.Builder buildDialogBuilder() {
		return new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(getTitleText())
				.setMessage(getMessageText()).setPositiveButton(getActivity().getString(R.string.yes), this)
				.setNegativeButton(getActivity().getString(R.string.no), null);
	}

	/**
	 * Registered only as the positive button's listener, so which is not checked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		onConfirm();
	}

	protected abstract String getTitleText();

	protected abstract String getMessageText();

	protected abstract void onConfirm();

}
