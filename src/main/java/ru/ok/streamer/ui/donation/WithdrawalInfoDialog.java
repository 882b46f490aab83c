package ru.ok.streamer.ui.donation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;

/**
 * Explains donation withdrawal and offers a button that opens the link from the PMS value
 * "donates.withdrawalLink".
 */
public final class WithdrawalInfoDialog extends DialogFragment  {

    /**
     * Static and set by show, which shows the dialog only when it is not empty.
     */
    private static String withdrawalLink;

    /**
     * Nothing is shown when the link is empty.
     */
    public static void show(Context context, FragmentManager fm) {
        withdrawalLink = PMS.from(context).getStringValue(
                "donates.withdrawalLink", "");
        if (!TextUtils.isEmpty(withdrawalLink)) {
            new WithdrawalInfoDialog().show(fm, "donates_info");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View content = View.inflate(getActivity(), R.layout.view_donations_info, null);
        content.findViewById(R.id.button_select).setOnClickListener(this::onOpenLinkClicked);
        return new AlertDialog.Builder(content.getContext(), R.style.AlertDialogCustom_Background)
                .setTitle(R.string.settings_title_donates_info)
                .setView(content)
                .create();
    }

    /**
     * Opens the link with ACTION_VIEW in whichever app handles it. The link is read again, as a
     * dialog the system restores in a new process was never given one by show.
     */
    private void onOpenLinkClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PMS.from(view.getContext()).getStringValue(
                "donates.withdrawalLink", "")));
        startActivity(intent);
    }

}
