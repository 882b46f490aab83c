/*
 * Asks the user to confirm deleting a comment, showing the author's name and avatar and a switch
 * for removing their messages as well. Yes reports the comment and the switch state to the
 * listener, and no reports a cancel. The switch keeps its state between uses until resetSwitch is
 * called.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class DeleteCommentView extends LinearLayout {
    public interface CommentDeleteListener {
        void onConfirm(TextMessage comment, boolean removeMessages);
        void onCancel(TextMessage comment);
    }

    private TextMessage comment;
    private CommentDeleteListener listener;
    final ImageGlideCircleView avatarView;
    final TextView nameView;
    final Switch switchView;
    final View yesButton;
    final View noButton;

    /**
     * A null listener is accepted; taps are then ignored.
     */
    public DeleteCommentView(Context context, CommentDeleteListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.default_background));
        this.listener = listener;
        View root = inflate(context, R.layout.delete_action_sheet, this);
        avatarView = root.findViewById(R.id.avatar);
        nameView = root.findViewById(R.id.name);
        switchView = root.findViewById(R.id.switch_view);

        yesButton = root.findViewById(R.id.yes_button);
        noButton = root.findViewById(R.id.no_button);

        yesButton.setOnClickListener(this::onYesClicked);
        noButton.setOnClickListener(this::onNoClicked);

    }

    private void onYesClicked(View view) {
        notifyConfirmed();
    }

    private void onNoClicked(View view) {
        notifyCancelled();
    }

    /**
     * setComment does not touch the switch, so callers reuse the view by calling this before
     * showing it again.
     */
    public void resetSwitch() {
        switchView.setChecked(false);
    }


    private void notifyConfirmed() {
        if (listener != null) {
            // The switch is read at tap time, so the choice made just before confirming is what
            // gets passed.
            listener.onConfirm(comment, switchView.isChecked());
        }
    }

    private void notifyCancelled() {
        if (listener != null)
            listener.onCancel(comment);
    }


    private void setUser(UserInfo user) {
        nameView.setText(user.getFullName());
        avatarView.loadUrl(user.avatarUrl, R.drawable.ic_profile_empty);
    }


    public void setComment(TextMessage comment) {
        this.comment = comment;
        // When the comment has no user, the name and avatar from the previous comment stay on
        // screen.
        UserInfo user = comment.user;
        if (user != null)
            setUser(user);
    }

}
