/*
 * Lets the user edit a movie's title in an alert dialog and reports the movie id with the new text
 * to an OnRenameListener on Save. The movie is kept in a bundle under "movie_arg" and the listener
 * in a field. onCreateDialog fills the text field from the movie, and a TextWatcher enables or
 * disables the button stored in j0 so a blank or whitespace-only title cannot be saved. The
 * keyboard is requested shortly after creation and hidden on dismiss.
 */
package ok.android.ui.dialog;

import android.annotation.SuppressLint;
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

import ru.ok.live.R;

import app.util.ViewUtils;
import app.util.core.ThreadUtil;
import shared.sdk.model.video.Movie;

public class RenameMovieDialog extends DialogFragment {
    public interface OnRenameListener {
        void onRename(String id, String title);
    }

    private Movie getMovie() {
        // Reads the movie under "movie_arg", the key newInstance writes into the bundle it passes
        // to n.
        return r().getParcelable("movie_arg");
    }

    private EditText titleField;
    private OnRenameListener listener;
    /**
     * Set from dialog.b(BUTTON_POSITIVE) in j0 and null until then, so text changes made before
     * that leave the button state alone.
     */
    private View positiveButton;

    public static RenameMovieDialog newInstance(Movie movie, OnRenameListener listener) {
        RenameMovieDialog fragment = new RenameMovieDialog();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putParcelable("movie_arg", movie);
        fragment.n(args);
        return fragment;
    }

    @Override
    public void j0() {
        super.j0();

        AlertDialog dialog = (AlertDialog) B0();
        if (dialog != null) {
            this.positiveButton = dialog.b(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View contentView = View.inflate(m(), R.layout.dialog_edit_movie, null);

        titleField = contentView.findViewById(R.id.text_title);

        final Movie movie = getMovie();

        titleField.setText(movie.title);
        // Puts the cursor after the existing title, so typing continues from its end.
        titleField.setSelection(titleField.getText().length());

        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (positiveButton != null) {
                    // The trimmed length ignores leading and trailing whitespace, so "   "
                    // disables the button while " a " enables it.
                    if (TextUtils.getTrimmedLength(s) <= 0) {
                        positiveButton.setEnabled(false);
                    } else {
                        positiveButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(m(), R.style.AlertDialogCustom_Background);
        builder.b(contentView);
        builder.b(m().getString(R.string.rename_movie));
        builder.c(R.string.save, (dialog, which) -> {
            // A dialog recreated by the system has lost the listener; the target fragment, if it
            // is an OnRenameListener, takes the rename then.
            if (listener == null && getTargetFragment() instanceof OnRenameListener) {
                listener = (OnRenameListener) getTargetFragment();
            }
            if (listener != null) {
                String movieId = movie.id;
                // The title is sent as typed, without trimming.
                String title = titleField.getText().toString();
                listener.onRename(movieId, title);
            }
        });
        builder.b(R.string.cancel, null);

        // The keyboard request is posted with a delay of 200 through ThreadUtil instead of being
        // made at once.
        ThreadUtil.postMainDelayed(() -> ViewUtils.showKeyboard(titleField), 200);

        return builder.a();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // titleField was set in onCreateDialog, so this hides the keyboard that the posted
        // showKeyboard call opened.
        ViewUtils.hideKeyboardFromView(titleField);
    }
}
