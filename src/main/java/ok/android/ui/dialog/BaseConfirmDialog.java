package ok.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.ok.live.R;

/**
 * Yes/no confirmation dialog. Subclasses supply the title, the message and the action taken on
 * yes.
 */
public abstract class BaseConfirmDialog extends androidx.fragment.app.c_2 implements DialogInterface.OnClickListener {

    @Override
    public Dialog a(Bundle savedInstanceState) {
        return createDialogBuilder().create();
    }

    protected androidx.appcompat.app.c_2.a_2 createDialogBuilder() {
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(q(), R.style.AlertDialogCustom_Background);

        builder.setTitle(getTitle())
                .a(getMessage())
                .a(q().getString(R.string.yes), this)
                .b(q().getString(R.string.no), null);

        return builder;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        onConfirmed();
    }

    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract void onConfirmed();
}
