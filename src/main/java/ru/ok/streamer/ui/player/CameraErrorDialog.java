/*
 * Shows a non-cancelable error dialog when the camera cannot be opened, and closes the host
 * activity once the user confirms or the dialog is dismissed. The factory method logs an error
 * event before it builds the fragment.
 */
package ru.ok.streamer.ui.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.stats.StatsLogger;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.live.R;

public class CameraErrorDialog extends DialogFragment {
    public static DialogFragment createCameraErrorDialog() {
        // Each factory call records one error event with a fixed param, even if the returned
        // dialog is never shown.
        OneLogItem.Builder event = StatsLogger.event(StatsLogger.Collector.COLLECTOR, "error");
        event.put("param", "camera.open.fail.any");
        OneLog.log(event.build());
        return new CameraErrorDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);
        builder.setTitle(R.string.error);
        builder.setCancelable(false);
        builder.setMessage(R.string.do_not_open_camera);
        builder.setPositiveButton(R.string.finish, (dialog, which) -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
                dismiss();
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Finishes the host activity on any dismissal, including the dismiss() call made from the
        // button handler.
        alertDialog.setOnDismissListener(dialog -> {
            Activity activity1 = getActivity();
            if (activity1 != null)
                activity1.finish();
        });

        return alertDialog;
    }
}
