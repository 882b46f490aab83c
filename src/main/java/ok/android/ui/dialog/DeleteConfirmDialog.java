package ok.android.ui.dialog;

import android.os.Bundle;

import ru.ok.live.R;

public final class DeleteConfirmDialog extends BaseConfirmDialog {

    public static DeleteConfirmDialog newInstance(String  movieId, DeleteListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("movie_id", movieId);

        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        // The listener lives only in this field, not in the arguments. An instance built any other
        // way has none, and confirming then reaches only a target fragment that is a DeleteListener.
        dialog.listener = listener;
        dialog.setArguments(bundle);
        return dialog;
    }

    private DeleteListener listener;

    public String getMovieId() {
        // Id stored by newInstance under "movie_id".
        return getArguments().getString("movie_id");
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.delete_confirm);
    }

    @Override
    protected String getMessage() {
        return getActivity().getString(R.string.delete_video_message);
    }

    @Override
    protected void onConfirmed() {
        // A dialog recreated by the system has lost the listener; the target fragment, if it is a
        // DeleteListener, takes the delete then.
        if (listener == null && getTargetFragment() instanceof DeleteListener) {
            listener = (DeleteListener) getTargetFragment();
        }
        if(listener != null){
            listener.onDeleteClicked(getMovieId());
        }

    }

    public interface DeleteListener{
        void onDeleteClicked(String movieId);
    }
}
