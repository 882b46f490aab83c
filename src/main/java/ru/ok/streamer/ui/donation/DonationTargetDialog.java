/*
 * Dialog for entering a donation target: a description and an amount. Values come from the
 * TimeSlot given to newInstance or, after recreation, from saved state under the same keys. Text
 * watchers keep the OK button enabled only while both fields hold text. OK hands the trimmed
 * description and the parsed amount to the hosting context if it implements TargetListener, and
 * dismissal tries to close the soft keyboard.
 */
package ru.ok.streamer.ui.donation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ok.android.utils.SimpleTextWatcher;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.live.R;
import ru.ok.model.donate.TimeSlot;
import ru.ok.streamer.ui.UiUtils;

public final class DonationTargetDialog extends androidx.fragment.app.DialogFragment {

	private EditText amountInput, textInput;

	/**
	 * Without a target the arguments stay empty and both fields start blank. The amount is stored
	 * as a decimal string, so 1500 becomes "1500".
	 */
	public static DonationTargetDialog newInstance(@Nullable TimeSlot target) {
		DonationTargetDialog fragment = new DonationTargetDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		if (target != null) {
			args.putString("target_text", target.description);
			args.putString("target_amount", Long.toString(target.finalValue));
		}
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		@SuppressLint("InflateParams")
		View view = View.inflate(getActivity(), R.layout.view_donation_target, null);

		amountInput = (EditText) view.findViewById(R.id.number);
		textInput = (EditText) view.findViewById(R.id.text);

		// Saved state wins over arguments, so edits survive recreation. The keys match those
		// written in onSaveInstanceState().
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

		textInput.setText(args != null ? args.getString("target_text") : null);
		amountInput.setText(args != null ? args.getString("target_amount") : null);

		final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style
				.AlertDialogCustom_Background)
				.setTitle(R.string.donation_target_dialog_title)
				.setNegativeButton(R.string.cancel, null)
				.setView(view)
				.create();
		
		// Shared by both text watchers and the show listener.
		Runnable updateOkButton = () -> updateOkButton(dialog);
		
		SimpleTextWatcher textChangeListener = new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				updateOkButton.run();
			}
		};
		amountInput.addTextChangedListener(textChangeListener);
		// Strips leading zeros: "007" becomes "7", and "0" becomes empty, which disables OK. The
		// setText call fires the watchers again, but the new text no longer starts with 0, so the
		// loop ends there.
		amountInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(@NonNull Editable editable) {
				if (editable.toString().startsWith("0")) {
					amountInput.setText(editable.toString().replaceFirst("^0+", ""));
				}
			}
		});
		textInput.addTextChangedListener(textChangeListener);

		// Registered on the created dialog so a positive click reaches onOkClicked.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), (dialog1, which) -> onOkClicked(dialog1, which));
		dialog.setOnShowListener(dialog1 -> onDialogShow(updateOkButton, dialog1));

		return dialog;
	}

	/**
	 * Runs on every text change and once on show. OK is enabled, in the accent color, only when
	 * both fields are non-empty; whitespace counts as text here.
	 */
	private void updateOkButton(androidx.appcompat.app.AlertDialog dialog) {
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		try {
			boolean enabled = !TextUtils.isEmpty(amountInput.getText().toString()) && !TextUtils.isEmpty(
					textInput.getText().toString());
			okButton.setEnabled(enabled);
			okButton.setTextColor(getResources().getColor(enabled ? R.color.colorAccent : R.color.color_text_2));
		} catch (NumberFormatException e) {
			okButton.setEnabled(false);
			okButton.setTextColor(getResources().getColor(R.color.color_text_2));
		}
	}

	/**
	 * Nothing is reported unless the host context implements TargetListener.
	 */
	private void onOkClicked(DialogInterface dialog, int which) {
		if (getContext() instanceof TargetListener) {
			((TargetListener) getContext()).onTargetChosen(
					textInput.getText().toString().trim(),
					Long.valueOf(amountInput.getText().toString()));
		}
	}

	/**
	 * The keyboard is shown only for a blank dialog, and posting defers it until the field is
	 * attached. updateOkButton runs here because the positive button belongs to the shown dialog.
	 */
	private void onDialogShow(Runnable updateOkButton, DialogInterface dialog) {
		if (TextUtils.isEmpty(amountInput.getText()) && TextUtils.isEmpty(textInput.getText().toString().trim())) {
			textInput.post(this::showKeyboard);
		}
		updateOkButton.run();
	}

	private void showKeyboard() {
		UiUtils.showKeyboard(textInput);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("target_text", textInput.getText().toString());
		outState.putString("target_amount", amountInput.getText().toString());
	}

	/**
	 * If hiding the keyboard from the focused view returns false, a second try through the owner
	 * activity runs 100 ms later, as long as that activity has a focused view.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Dialog d = (Dialog) dialog;
		if (d.getCurrentFocus() != null && !UiUtils.hideKeyboardFromView(d.getCurrentFocus())) {
			Activity activity = d.getOwnerActivity();
			if (activity != null && activity.getCurrentFocus() != null) {
				ThreadUtil.postDelayed2(() -> hideKeyboard(activity), 100);
			}
		}
	}

	private static void hideKeyboard(Activity activity) {
		UiUtils.hideKeyboard(activity);
	}

	public interface TargetListener {
		void onTargetChosen(String text, long value);
	}

}
