/*
 * Asks the user to confirm deleting one video and passes its id to an OnDeleteListener on Yes.
 * newInstance keeps the id in the fragment arguments and the listener in a plain field, and
 * onConfirmed resolves the listener just before calling it.
 */
package ok.android.ui.dialog;

import android.os.Bundle;

import ru.ok.live.R;

public final class DeleteVideoDialog extends ConfirmationDialog {
    public interface OnDeleteListener {
        void onConfirm(String movieId);
    }

    private OnDeleteListener listener;

    public static DeleteVideoDialog newInstance(String movieId, OnDeleteListener listener) {
        Bundle arguments = new Bundle();
        arguments.putString("movie_id", movieId);

        DeleteVideoDialog dialog = new DeleteVideoDialog();
        // The listener is only held in this field, unlike the id, which goes into the arguments
        // bundle.
        dialog.listener = listener;
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    protected String getMessage() {
        return getActivity().getString(R.string.delete_video_message);
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.delete_confirm);
    }

    @Override
    protected void onConfirmed() {
        // A dialog recreated by the system has lost the listener; the target fragment, if it is an
        // OnDeleteListener, takes the delete then.
        if (listener == null && getTargetFragment() instanceof OnDeleteListener) {
            listener = (OnDeleteListener) getTargetFragment();
        }
        // When there is neither a listener nor a matching target fragment, the confirmation is
        // dropped with nothing called.
        OnDeleteListener l = listener;
        if (l != null)
            l.onConfirm(getMovieId());
    }

    public String getMovieId() {
        // Reads back the id that newInstance stored under the same key.
        return getArguments().getString("movie_id");
    }
}
