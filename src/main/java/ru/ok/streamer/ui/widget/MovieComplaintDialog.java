/*
 * Shows a dialog where the user picks a reason for complaining about a movie, then sends that
 * reason with the movie id. newInstance stores the id in the fragment's arguments, and getMovieId
 * reads it back under the same key. Building the dialog inflates the radio layout and keeps its
 * RadioGroup. onClick needs that field, so it must run after the dialog has been created. onClick
 * maps the checked button to a ComplaintReason.
 */
package ru.ok.streamer.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import base.app.lib.api.complaints.ComplaintSender;
import base.app.model.complaint.ComplaintReason;

import ru.ok.live.R;

public class MovieComplaintDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private RadioGroup radioGroup;

	private View createContentView() {
		final LayoutInflater inflater = LayoutInflater.from(m());
		final View content = inflater.inflate(getLayoutRes(), null, false);
		radioGroup = content.findViewById(R.id.radioGroup);
		return content;
	}

	private int getLayoutRes() {
		return R.layout.complaint_movie_dialog;
	}

	private String getMovieId() {
		// The key must match the one written in newInstance.
		return r().getString("movie_id");
	}

	private void sendComplaint(ComplaintReason reason) {
		ComplaintSender.send(getMovieId(), reason);
	}

	public static MovieComplaintDialog newInstance(String movieId) {
		MovieComplaintDialog f = new MovieComplaintDialog();
		Bundle args = new Bundle();
		args.putString("movie_id", movieId);
		f.n(args);
		return f;
	}

	protected Dialog createDialog() {
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(m(), R.style.AlertDialogCustom_Background);
		builder.b(R.string.complaint_movie_dialog_title);
		builder.b(createContentView());
		builder.b(R.string.cancel, null);
		builder.c(R.string.complaint, this);
		return builder.a();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Advertising is also the fallback when no button is checked, since the switch then
		// matches no case.
		ComplaintReason reason = ComplaintReason.advertising;
		switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.radioButtonAdv:
				reason = ComplaintReason.advertising;
				break;
			// Both this button and the not-found button report the same broken reason.
			case R.id.radioButtonExt:
				reason = ComplaintReason.broken;
				break;
			case R.id.radioButtonNotFound:
				reason = ComplaintReason.broken;
				break;
			case R.id.radioButtonPorno:
				reason = ComplaintReason.porno;
				break;
		}

		sendComplaint(reason);
	}
}
