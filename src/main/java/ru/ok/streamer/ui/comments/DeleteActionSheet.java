/*
 * A confirmation panel for deleting a chat comment shows the comment author's avatar and name,
 * plus a switch and yes/no buttons. setComment stores the message and fills in the author. Yes
 * passes the stored message and the switch state to the listener's onConfirm, and no passes the
 * message to onCancel. With a null listener, the clicks do nothing.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.UserInfo;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class DeleteActionSheet extends LinearLayout {

    final ImageGlideCircleView avatarView;
    final TextView nameView;
    final Switch switchView;
    final View yesButton;
    final View noButton;
    /**
     * This stays null until setComment is called, so a click before that passes null to the
     * listener.
     */
    private TextMessage comment;

    public DeleteActionSheet(Context context, DeleteActionListener listener) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(
                getResources().getColor(R.color.default_background));
        this.listener = listener;

        inflate(context, R.layout.delete_action_sheet, this);
        avatarView = findViewById(R.id.avatar);
        nameView = findViewById(R.id.name);
        switchView = findViewById(R.id.switch_view);

        yesButton = findViewById(R.id.yes_button);
        noButton = findViewById(R.id.no_button);

        yesButton.setOnClickListener(v -> {
            notifyConfirm();

        });
        noButton.setOnClickListener(v -> {
            notifyCancel();
        });
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel(comment);
        }
    }

    private void setUser(UserInfo user) {
        nameView.setText(user.getFullName());
        avatarView.loadUrl(user.avatarUrl, R.drawable.ic_profile_empty);
    }

    public void setComment(TextMessage comment) {
        this.comment = comment;
        UserInfo user = comment.user;
        // A message without a user keeps whatever name and avatar were shown before.
        if (user != null) {
            setUser(user);
        }
    }

    public interface DeleteActionListener {
        void onCancel(TextMessage comment);

        void onConfirm(TextMessage comment, boolean removeMessages);
    }

    private void notifyConfirm() {
        if (listener != null) {
            listener.onConfirm(comment, switchView.isChecked());
        }
    }

    /**
     * setComment does not clear the switch, so a reused sheet keeps the previous choice unless
     * this is called.
     */
    public void resetSwitch(){
        switchView.setChecked(false);
    }

    private DeleteActionListener listener;
}
