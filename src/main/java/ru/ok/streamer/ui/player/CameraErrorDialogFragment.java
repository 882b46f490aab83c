/*
 * Shows an error dialog when the camera cannot be opened, and closes the host activity once the
 * dialog goes away. The create factory logs a collector "error" event before returning a new
 * fragment, so each call to create records one event whether or not the dialog is then shown. The
 * finish button finishes the activity and dismisses the dialog. The dismiss listener also finishes
 * the activity, so any route that dismisses the dialog ends the screen.
 */
package ru.ok.streamer.ui.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.android.onelog.OneLog;
import ru.ok.live.R;

public class CameraErrorDialogFragment extends DialogFragment {
    public static DialogFragment create(){
        OneLog.log(ru.ok.streamer.stats.OneLog.startEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "error")
                .setCustom("param", "camera.open.fail.any")
                .build());

        return new CameraErrorDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom_Background);
        builder.setTitle(R.string.error);
        builder.setCancelable(false);
        builder.setMessage(R.string.do_not_open_camera);
        builder.setNegativeButton(R.string.finish, (dialog, which) -> onNegativeClicked(dialog, which));
        final AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it, so the finish button is the visible way out.
        dialog.setCanceledOnTouchOutside(false);
        // Finishing here covers dismissals that do not come from the button.
        dialog.setOnDismissListener(d->onDismissed(d));
        return dialog;
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // Once the fragment is detached, getActivity returns null and the click does nothing.
        if (activity!=null){
            activity.finish();
            dismiss();
        }
    }

    private void onDismissed(DialogInterface dialog){
        FragmentActivity activity = getActivity();
        if (activity!=null){
            activity.finish();
        }
    }
}
