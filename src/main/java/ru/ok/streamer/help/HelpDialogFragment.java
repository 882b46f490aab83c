package ru.ok.streamer.help;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.e_2;
import androidx.fragment.app.n;
import androidx.fragment.app.v;

import ru.ok.live.R;
import ru.ok.streamer.ui.login.support.SupportActivity;

/**
 * Dialog listing the help entries. Picking one opens SupportActivity on the matching page.
 */
public class HelpDialogFragment extends androidx.fragment.app.c_2 {
    /**
     * Every call builds a fresh instance under the tag "need_help_dialog".
     */
    public static void show(n fragmentManager) {
        final HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
        v ft = fragmentManager.a();
        ft.a(helpDialogFragment, "need_help_dialog");
        ft.c();
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        return new androidx.appcompat.app.c_2.a_2(o(), R.style.AlertDialogCustom_TextListItemOrange)
                .setNegativeButton(R.string.cancel, null)
                .a(R.string.need_help)
                .a(R.array.help_entries,
                        (di, which) -> onItemSelected(di, which))
                .create();
    }

    /**
     * Positions follow the order of R.array.help_entries: 0 opens Recovery and 1 opens Help. Any
     * other index opens nothing. Reordering the array means updating these cases.
     */
    private void onItemSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                openSupport(SupportActivity.PageType.Recovery);
                break;
            case 1:
                openSupport(SupportActivity.PageType.Help);
                break;
        }
        a();
    }

    /**
     * Nothing opens when no activity is returned.
     */
    private void openSupport(SupportActivity.PageType type) {
        e_2 activity = q();
        if (activity != null) {
            SupportActivity.start(activity, type);
        }
    }
}
