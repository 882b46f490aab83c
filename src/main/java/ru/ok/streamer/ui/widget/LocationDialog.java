/*
 * Shows a yes/no dialog about location and passes the answer to the target fragment when it
 * implements LocationListener. onCreateDialog delegates to createDialog, which subclasses can
 * override. Each button dismisses the dialog before calling back.
 */
package ru.ok.streamer.ui.widget;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.ok.live.R;

public class LocationDialog extends DialogFragment {

    public interface LocationListener {
        void onLocationAllowed();
        void onLocationDenied();
    }

    public static LocationDialog newInstance() {
        return new LocationDialog();
    }

    protected Dialog createDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);
        builder.setTitle(R.string.location);
        builder.setMessage(R.string.location_text);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            dismiss();
            Fragment fragment = getTargetFragment();
            // Without a LocationListener target the answer goes nowhere. Closing the dialog
            // without a button calls neither method.
            if (fragment != null && fragment instanceof LocationListener) {
                ((LocationListener)fragment).onLocationAllowed();
            }
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            dismiss();
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof LocationListener) {
                ((LocationListener)fragment).onLocationDenied();
            }
        });
        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }
}
