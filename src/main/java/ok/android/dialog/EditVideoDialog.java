/*
 * Lets the user rename a movie in a dialog whose text field is prefilled with the current title,
 * and passes the movie id and the typed title to an OnEditListener from the save callback. The
 * movie travels in the arguments bundle under movie_arg, while the listener is only a field. f
 * stores the positive button, after which the text watcher enables it only for non-blank text. The
 * keyboard is shown after a delay and hidden on dismiss.
 */
package ok.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.g_2;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import ru.ok.android.dispatch.BackgroundDispatcher;
import ru.ok.data.movie.Movie;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public class EditVideoDialog extends g_2 {

	private EditText titleInput;
	private View positiveButton;
	private OnEditListener listener;

	public static EditVideoDialog newInstance(Movie movie, OnEditListener listener) {
		EditVideoDialog dialog = new EditVideoDialog();
		dialog.listener = listener;

		Bundle args = new Bundle();
		args.putParcelable("movie_arg", movie);

		dialog.g(args);

		return dialog;
	}

	private Movie getMovie() {
		return j().getParcelable("movie_arg");
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		View view = View.inflate(o(), R.layout.dialog_edit_movie, null);
		titleInput = (EditText) view.findViewById(R.id.text_title);
		final Movie movie = getMovie();
		titleInput.setText(movie.title);
		// Puts the cursor after the last character, so typing appends to the existing title.
		titleInput.setSelection(titleInput.getText().length());

		titleInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Null until f has stored it, so edits made before then leave the button alone. A
				// title of only spaces has trimmed length 0 and disables the button.
				if (positiveButton != null) {
					if (TextUtils.getTrimmedLength(s) <= 0) {
						positiveButton.setEnabled(false);
					} else {
						positiveButton.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		android.support.v7.app.c_2.a_2 builder = new android.support.v7.app.c_2.a_2(o(), R.style.AlertDialogCustom);
		builder.b(view);

		builder.a(o().getString(R.string.rename_movie));
		builder.a(R.string.save, (dialog, which) -> onSaveClicked(movie, dialog, which));
		builder.b(R.string.cancel, null);

		BackgroundDispatcher.postDelayed(() -> showKeyboard(), 200);
		return builder.b();
	}

	private void onSaveClicked(Movie movie, DialogInterface dialog, int id) {
		// A dialog recreated by the system has lost the listener; the target fragment, if it is an
		// OnEditListener, takes the rename then.
		if (listener == null && getTargetFragment() instanceof OnEditListener) {
			listener = (OnEditListener) getTargetFragment();
		}
		if (EditVideoDialog.this.listener != null) {
			String movieId = movie.id;
			// The text is sent as typed, not trimmed: " Trip " keeps its spaces, and no blank
			// check happens here.
			String title = titleInput.getText().toString();
			EditVideoDialog.this.listener.onEditVideo(movieId, title);
		}
	}

	private void showKeyboard() {
		UiUtils.showKeyboard(titleInput);
	}

	@Override
	public void f() {
		super.f();

		// When c() returns null, positiveButton stays null and the text watcher never toggles the
		// button.
		android.support.v7.app.c_2 alertDialog = (android.support.v7.app.c_2) c();
		if (alertDialog != null) {
			positiveButton = alertDialog.a(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		UiUtils.hideKeyboard(titleInput);
	}

	public interface OnEditListener {
		void onEditVideo(String movieId, String newTitle);
	}
}
