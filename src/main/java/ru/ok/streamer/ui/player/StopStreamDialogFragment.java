/*
 * Confirmation dialog that asks whether to stop the stream. The base dialog supplies the layout
 * and buttons, and this class provides the title and message. On confirm it asks a hosting
 * CameraCaptureActivity to finish the stream.
 */
package ru.ok.streamer.ui.player;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ok.android.ui.dialog.BaseConfirmDialog;
import ru.ok.live.R;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;

public class StopStreamDialogFragment extends BaseConfirmDialog {

	public static DialogFragment create() {
		return new StopStreamDialogFragment();
	}

	@Override
	protected String getTitle() {
		// Requires the fragment to be attached, since getActivity is dereferenced directly.
		return getActivity().getString(R.string.stop_stream_dialog_title);
	}

	@Override
	protected String getMessage() {
		return getActivity().getString(R.string.stop_stream_dialog_message);
	}

	@Override
	protected void onConfirmed() {
		FragmentActivity activity = getActivity();
		// When hosted by any other activity, confirming does nothing.
		if (activity instanceof CameraCaptureActivity) ((CameraCaptureActivity) activity).finishStream(null);
	}
}
