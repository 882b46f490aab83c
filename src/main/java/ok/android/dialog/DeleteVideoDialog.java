/*
 * Asks the user to confirm deleting a video and hands the confirmed movie id to an
 * OnDeleteListener. The id is kept in the fragment arguments under movie_id. The listener is only
 * a plain field set by newInstance, so when it is null it is looked up from the hosting components
 * on confirm.
 */
package ok.android.dialog;

import android.os.Bundle;

import ru.ok.live.R;

public final class DeleteVideoDialog extends ConfirmDialog {

	private OnDeleteListener listener;

	public static DeleteVideoDialog newInstance(String movieId, OnDeleteListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("movie_id", movieId);

		DeleteVideoDialog instance = new DeleteVideoDialog();
		instance.listener = listener;
		instance.setArguments(bundle);

		return instance;
	}

	public String getMovieId() {
		return getArguments().getString("movie_id");
	}

	@Override
	protected String getTitleText() {
		return getActivity().getString(R.string.delete_confirm);
	}

	@Override
	protected String getMessageText() {
		return getActivity().getString(R.string.delete_video_message);
	}

	@Override
	protected void onConfirm() {
		if (listener == null) {
			listener = findHostListener();
		}
		if (listener != null) {
			listener.onDeleteClicked(getMovieId());
		}
	}


	/**
	 * Tries the target fragment, then the parent fragment, then the activity, and returns the
	 * first that implements OnDeleteListener, or null when none does.
	 */
	private OnDeleteListener findHostListener() {
		if (getTargetFragment() instanceof OnDeleteListener) {
			return (OnDeleteListener) getTargetFragment();
		}
		if (getParentFragment() instanceof OnDeleteListener) {
			return (OnDeleteListener) getParentFragment();
		}
		if (getActivity() instanceof OnDeleteListener) {
			return (OnDeleteListener) getActivity();
		}
		return null;
	}

	public interface OnDeleteListener {
		void onDeleteClicked(String movieId);
	}
}
