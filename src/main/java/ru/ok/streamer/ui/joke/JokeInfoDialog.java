/*
 * Shows a dialog whose body is the inflated joke info layout, styled with the custom alert style
 * and closed by a single negative button.
 */
package ru.ok.streamer.ui.joke;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

public class JokeInfoDialog extends DialogFragment {

    public static JokeInfoDialog newInstance() {
        return new JokeInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(buildContentView());
        builder.setNegativeButton(R.string.finish, null);
        // Cancellation by back press or an outside tap is routed to this fragment's onCancel.
        builder.setOnCancelListener(this);
        return builder.create();
    }

    private View buildContentView() {
        // A null root means the layout's own root layout parameters are not applied.
        return LayoutInflater.from(getActivity()).inflate(getLayoutResId(), null, false);
    }

    public int getLayoutResId() {
        return R.layout.joke_info_dialog;
    }

}
