/*
 * Adds a free-text message to the shared user form. The send button is enabled only while the
 * message is non-empty, validation also requires the message, and a valid form is sent without a
 * video.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ok.android.utils.SimpleTextWatcher;
import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoStreams;

/**
 * Fragment for creating and sending text question to promo
 */
public class PromoTextFragment extends PromoQuestionBaseFragment {

	private EditText messageField;
	private TextInputLayout messageLayout;

	public static PromoTextFragment newInstance() {
		return new PromoTextFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs first, so sendButton is assigned and disabled before the watcher below toggles it.
		super.onViewCreated(view, savedInstanceState);
		messageField = view.findViewById(R.id.text);
		messageField.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				if (s.length() > 0) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}
			}
		});
		messageLayout = view.findViewById(R.id.message_TextInputLayout);
	}

	@Override
	protected void bindSendButton(View view) {
		// Also reached from the base onViewCreated, so the question title is set at the same time
		// as the button text.
		super.bindSendButton(view);
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		TextView text = view.findViewById(R.id.text_question_title);
		text.setText(PromoStreams.PromoTexts.getTextLabel(activity));
	}

	@Override
	protected boolean isFormValid() {
		Editable text = messageField.getText();
		// The user fields are checked first; because of short-circuit evaluation, the message
		// error appears only once those fields pass.
		return super.isFormValid() && checkNotEmpty(text, messageLayout);
	}

	@Override
	protected void onFormReady(Editable firstName, Editable lastName, Editable surName, Editable phone,
	                           Editable address) {
		Editable text = messageField.getText();
		// Passes null for the video uri because this form has no video, then hides the keyboard.
		sendMessage(firstName.toString(), lastName.toString(), surName.toString(),
				phone.toString(), address.toString(), text.toString(), null);
		KeyboardUtils.hideKeyboard(getActivity());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_promo_question_text;
	}
}
