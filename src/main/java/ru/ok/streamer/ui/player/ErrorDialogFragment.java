/*
 * Presents error text under a title with a single finish button that closes the host activity.
 * showDialog builds the fragment through newInstance, which stores the text under the "text"
 * argument. It then adds the fragment in its own transaction. onCreateDialog reads that argument
 * back, inflates a custom layout and wraps it in an AlertDialog that outside taps do not close.
 */
package ru.ok.streamer.ui.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;

public class ErrorDialogFragment extends DialogFragment {

	// The error text is shown through a RepeatDialogFragment
	public static DialogFragment newInstance(String text) {
		RepeatDialogFragment fragment = new RepeatDialogFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

    public static void showDialog(FragmentManager fragmentManager, String text){
		final DialogFragment dialog = newInstance(text);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(dialog, "ErrorDialogFragment");
		// commitAllowingStateLoss does not throw after the activity has saved its state, as commit
		// would. The cost is that the added dialog can be lost when state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be present; a fragment created without them would throw a
		// NullPointerException here.
		String text = getArguments().getString("text");
		View root = View.inflate(getActivity(), R.layout.error_dialog, null);
		TextView title = root.findViewById(R.id.title);
		TextView message = root.findViewById(R.id.message);
		Button close = root.findViewById(R.id.close);

		close.setText(R.string.finish);
		close.setOnClickListener(v-> onCloseClicked(v));

		title.setText(R.string.mt_error);
		message.setText(text);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_NoBackground);
		builder.setView(root);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void onCloseClicked(View view){
		Activity activity = getActivity();
		// When detached, getActivity is null, so the click neither finishes nor dismisses and the
		// dialog stays up.
		if (activity!=null){
			activity.finish();
			dismiss();
		}
	}

}
