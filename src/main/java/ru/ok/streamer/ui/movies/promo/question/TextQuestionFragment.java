/*
 * Question form for a written message. It adds a message field to the base user form and enables
 * the send button only while the message has text. On submit it sends the form fields and message
 * through sendQuestion with no video, then hides the keyboard.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.ui.KeyboardUtils;
import ui.common.SimpleTextWatcher;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoUtils;

public class TextQuestionFragment extends BaseQuestionFragment {
    private EditText messageEdit;
    private TextInputLayout messageLayout;

    public static TextQuestionFragment newInstance(){
        return new TextQuestionFragment();
    }

    @Override
    protected boolean isValid() {
        // Base validation runs first and && short-circuits, so the empty-message error appears
        // only once the user form passes.
        Editable message = messageEdit.getText();
        return super.isValid() && validateNotEmpty(message, messageLayout);
    }

    @Override
    protected void bindSendButton(View root) {
        // Called from the base onViewCreated, before messageEdit is assigned; it also sets the
        // screen title from PromoStrings.
        super.bindSendButton(root);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TextView title = root.findViewById(R.id.text_question_title);
            title.setText(PromoUtils.PromoStrings.getTextQuestionTitle(activity));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageEdit = view.findViewById(R.id.text);
        messageEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Tracks only emptiness: typing the first character enables sending and deleting
                // the last one disables it, while isValid checks again on click.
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
    protected void submit(Editable firstName,
                          Editable lastName,
                          Editable patronymic,
                          Editable phone,
                          Editable address) {
        Editable message = messageEdit.getText();
        // The video argument is null because this form sends text only.
        sendQuestion(
                firstName.toString(),
                lastName.toString(),
                patronymic.toString(),
                phone.toString(),
                address.toString(),
                message.toString(),
                null);

        // Runs after the send has started and the progress dialog is shown.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_promo_question_text;
    }
}
