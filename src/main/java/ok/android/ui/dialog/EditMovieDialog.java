package ok.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ok.api.video.model.Video;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

/**
 * Rename dialog. On save it reports the video id and the typed title to the listener.
 */
public class EditMovieDialog extends DialogFragment {
    private EditText titleInput;
    private View saveButton;
    private EditListener listener;

    public static EditMovieDialog newInstance(Video movie,
                                              EditListener listener) {
        EditMovieDialog dialog = new EditMovieDialog();
        // The listener is kept only in this field, not in the arguments, so a dialog built any
        // other way has none, and saving reaches only a target fragment that is an EditListener.
        dialog.listener = listener;

        Bundle args = new Bundle();
        args.putParcelable("movie_arg", movie);
        dialog.setArguments(args);

        return dialog;
    }

    private Video getMovie(){
        return getArguments().getParcelable("movie_arg");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.dialog_edit_movie, null);

        titleInput = view.findViewById(R.id.text_title);

        Video movie = getMovie();
        titleInput.setText(movie.title);
        // Puts the cursor after the existing title.
        titleInput.setSelection(titleInput.getText().length());
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (saveButton != null) {
                    // Save is disabled while the title is empty or only whitespace, e.g. "   ".
                    // Until saveButton has been looked up, edits do not toggle it.
                    if (TextUtils.getTrimmedLength(s) <= 0) {
                        saveButton.setEnabled(false);
                    } else {
                        saveButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background);
        builder.setView(view);
        builder.setTitle(getActivity().getString(R.string.rename_movie));
        builder.setPositiveButton(R.string.save, (di, which) -> onSaveClicked(movie, di, which));
        builder.setNegativeButton(R.string.cancel, null);

        // The keyboard is requested 200 ms after the dialog is built, not during creation.
        ThreadUtil.postDelayed2(this::showTitleKeyboard, 200L);
        return builder.create();
    }

    private void onSaveClicked(Video movie, DialogInterface di, int which) {
        // A dialog recreated by the system has lost the listener; the target fragment, if it is an
        // EditListener, takes the rename then.
        if (listener == null && getTargetFragment() instanceof EditListener) {
            listener = (EditListener) getTargetFragment();
        }
        if(listener != null){
            String videoId = movie.id;
            // Sent untrimmed, so leading and trailing spaces are kept.
            String newTitle = titleInput.getText().toString();
            listener.onEditVideo(videoId, newTitle);
        }
    }

    private void showTitleKeyboard() {
        UiUtils.showKeyboard(titleInput);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button is looked up here, not while building. If getDialog() returns null,
        // saveButton stays unset and the empty-title check never runs.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal: save, cancel or touching outside.
        UiUtils.hideKeyboard(titleInput);
    }

    public interface EditListener {
        void onEditVideo(String videoId, String newTitle);
    }
}
