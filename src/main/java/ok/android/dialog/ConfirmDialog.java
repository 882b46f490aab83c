package ok.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.g_2;

import ru.ok.live.R;

/**
 * Yes/No dialog. Subclasses supply the texts and the confirm action.
 */
public abstract class ConfirmDialog extends g_2 implements DialogInterface.OnClickListener {

	public ConfirmDialog() {
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		return buildDialogBuilder().b();
	}

	protected android.support.v7.app.c_2.a_2 buildDialogBuilder() {
		// Only "yes" is wired to this listener. "No" has no listener, so onClick never needs to
		// check which button was pressed.
		return new android.support.v7.app.c_2.a_2(o(), R.style.AlertDialogCustom).a(getTitleText())
				.b(getMessageText()).a(o().getString(R.string.yes), this)
				.b(o().getString(R.string.no), null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		onConfirm();
	}

	protected abstract String getTitleText();

	protected abstract String getMessageText();

	protected abstract void onConfirm();

}
