/*
 * Shows a "need help" list dialog whose entries open the support screen on its recovery or help
 * page. show adds the fragment under a tag and commits, and onCreateDialog builds the list. A tap
 * goes through onItemSelected to openSupport, and the dialog is then dismissed.
 */
package ru.ok.streamer.help;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.login.support.SupportActivity;

public class HelpDialogFragment extends androidx.fragment.app.DialogFragment {
    public static void show(FragmentManager fragmentManager) {
        final HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(helpDialogFragment, "need_help_dialog");
        ft.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancel button has no listener because AlertDialog buttons dismiss the dialog on
        // their own.
        return new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialogCustom_TextListItemOrange)
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.need_help)
                .setItems(R.array.help_entries,
                        (di, which) -> onItemSelected(di, which))
                .create();
    }

    private void onItemSelected(DialogInterface dialog, int which) {
        // Positions follow the order of the help_entries array: 0 opens recovery and 1 opens help.
        // Any other index only dismisses the dialog.
        switch (which) {
            case 0:
                openSupport(SupportActivity.PageType.Recovery);
                break;
            case 1:
                openSupport(SupportActivity.PageType.Help);
                break;
        }
        dismiss();
    }

    private void openSupport(SupportActivity.PageType type) {
        FragmentActivity activity = getActivity();
        // getActivity returns null once the fragment is detached, so a late tap is ignored instead
        // of starting an activity without a context.
        if (activity != null) {
            SupportActivity.start(activity, type);
        }
    }
}
