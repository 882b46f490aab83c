/*
 * Shows a yes/no alert about location and passes the answer to the hosting activity. Each button
 * handler dismisses the dialog and then calls onConfirmed or onDenied, but only if the activity
 * implements LocationDialogListener. Otherwise the answer is dropped, and closing the dialog
 * without pressing a button calls neither method.
 */
package ru.ok.streamer.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

public class LocationDialogFragment extends DialogFragment {

    /**
     * The host activity implements this to receive the answer; the fragment finds it through
     * getActivity() on each click instead of keeping a reference.
     */
    public interface LocationDialogListener {
        void onConfirmed();
        void onDenied();
    }

    public static LocationDialogFragment newInstance() {
        return new LocationDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    /**
     * Protected so that a subclass can supply a different dialog; onCreateDialog returns whatever
     * this method builds.
     */
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);

        builder.setTitle(R.string.location)
                .setMessage(R.string.location_text);

        builder.setPositiveButton(R.string.yes, this::onPositiveClick);
        builder.setNegativeButton(R.string.no, this::onNegativeClick);
        return builder.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // dismiss() runs before the host is told, in both button handlers.
        dismiss();
        Object activity = getActivity();
        if (activity != null
                && activity instanceof LocationDialogListener) {
            ((LocationDialogListener)activity).onConfirmed();
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dismiss();
        Object activity = getActivity();
        if (activity != null
                && activity instanceof LocationDialogListener) {
            ((LocationDialogListener)activity).onDenied();
        }
    }
}
