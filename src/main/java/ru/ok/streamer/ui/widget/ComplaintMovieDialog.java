/*
 * Shows a dialog of complaint reasons for a movie and, when the positive button is pressed, logs
 * the chosen reason through ComplaintStats. newInstance stores the movie id in the fragment
 * arguments. onCreateDialog builds an AlertDialog around the inflated radio-group layout and keeps
 * the group in a field. onClick then maps the checked button to a ComplaintReason. The radioGroup
 * field is set only inside createView, so onClick relies on the dialog having been built first.
 */
package ru.ok.streamer.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ok.api.model.complaint.ComplaintReason;
import ru.ok.live.R;
import ru.ok.streamer.stats.ComplaintStats;

public class ComplaintMovieDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private RadioGroup radioGroup;

    /**
     * The id lives in the arguments bundle, which Android restores when the fragment is recreated,
     * so getMovieId reads it back from there rather than from a field.
     */
    public static ComplaintMovieDialog newInstance(String movieId) {
        ComplaintMovieDialog instance = new ComplaintMovieDialog();
        Bundle args = new Bundle();
        args.putString("movie_id", movieId);
        instance.setArguments(args);
        return instance;
    }

    private String getMovieId() {
        return getArguments().getString("movie_id");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);

        return builder
                .setTitle(R.string.complaint_movie_dialog_title)
                .setView(createView())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.complaint, this)
                .create();
    }

    private View createView() {
        View view = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null, false);
        radioGroup = view.findViewById(R.id.radioGroup);
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With nothing checked getCheckedRadioButtonId returns -1, which matches no case, so the
        // reason stays advertising. Both the NotFound and Ext buttons report broken.
        ComplaintReason reason = ComplaintReason.advertising;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radioButtonAdv:
                reason = ComplaintReason.advertising;
                break;
            case R.id.radioButtonNotFound:
                reason = ComplaintReason.broken;
                break;
            case R.id.radioButtonPorno:
                reason = ComplaintReason.porno;
                break;
            case R.id.radioButtonExt:
                reason = ComplaintReason.broken;
                break;
        }
        sendComplaint(reason);
    }

    private void sendComplaint(ComplaintReason reason) {
        ComplaintStats.logVideoComplaint(getMovieId(), reason);
    }

    private int getLayoutId() {
        return R.layout.complaint_movie_dialog;
    }
}
