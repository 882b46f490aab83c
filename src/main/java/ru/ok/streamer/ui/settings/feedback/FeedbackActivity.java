/*
 * Shows an in-app feedback form with an email field, a message field and a send button. On
 * creation it fills the email from the first device account whose name matches an email pattern.
 * One watcher class, attached to both fields, enables send only when the message is non-empty and
 * the email matches. Pressing send disables the inputs, shows a thanks toast and closes the
 * screen.
 */
package ru.ok.streamer.ui.settings.feedback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.BaseSessionActivity;

public final class FeedbackActivity extends BaseSessionActivity {

    private EditText emailField;
    private EditText messageField;
    private View sendButton;

    /**
     * Needs emailField and messageField already bound, since it writes to one and focuses the
     * other.
     */
    private void prefillEmail() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            // Only the first matching account is used; if none match, the email stays empty and
            // focus is not moved.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                String email = account.name;
                emailField.setText(email);
                messageField.requestFocus();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_feedback);
        toolbar.setNavigationOnClickListener(v -> finish());
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> finish());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emailField = (EditText) findViewById(R.id.email);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messageField = (EditText) findViewById(R.id.message);
        // Must run after both fields are found, or the calls inside hit null fields.
        prefillEmail();

        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener((v) -> {
            // Disabling both controls blocks a second tap before finish takes effect.
            messageField.setEnabled(false);
            sendButton.setEnabled(false);
            Toast.makeText(this, R.string.thanks_for_feedback, Toast.LENGTH_SHORT).show();
            finish();
        });

        // The watchers are attached after prefillEmail, so the prefilled text does not run the
        // watcher; the button keeps its layout state until the first edit.
        messageField.addTextChangedListener(new InputWatcher());
        emailField.addTextChangedListener(new InputWatcher());
    }

    /**
     * Each instance checks both fields, so an edit in either one re-evaluates the button from the
     * full state.
     */
    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final boolean emailLooksCorrect = Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches();
            // For example, message "hi" with an email that matches gives enabled, while an empty
            // message gives disabled whatever the email is.
            if (messageField.length() > 0 && emailField.length() > 0 && emailLooksCorrect) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }
}
