/*
 * Row view for one comment. The constructor inflates feed_comment_view into this layout and keeps
 * its avatar, name, text and attachment views; bindComment then fills them from a Comment. The
 * comment text is shown as given. When the comment has attachments, a label for the first one is
 * appended, built by attachmentLabel from a code point and a string resource.
 */
package ru.ok.streamer.ui.widget.feeds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.ok.comments.model.Attachment;
import ru.ok.comments.model.Comment;
import ru.ok.android.emoji.view.EmojiTextView;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class CommentFeedView extends ConstraintLayout {

    /**
     * Empty until bindComment stores the id of the comment it shows.
     */
    public String commentId = "";

    public final ImageGlideCircleView avatarView;

    public final TextView authorNameView;

    public final EmojiTextView textView;

    public final TextView attachView;



    public CommentFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.feed_comment_view, this, true);

        avatarView = findViewById(R.id.avatar_comment_user);
        authorNameView = findViewById(R.id.name_comment_author);
        textView = findViewById(R.id.text_comment);
        attachView = findViewById(R.id.attach);
    }

    public void bindComment(Comment comment) {
        commentId = comment.id;
        // With no author, the name is cleared and the avatar shows the empty profile image.
        if (comment.author != null) {
            authorNameView.setText(comment.author.getName());
            avatarView.loadUrl(comment.author.getPhotoUrl(), R.drawable.ic_profile_empty);
        } else {
            authorNameView.setText("");
            avatarView.loadUrl(null, R.drawable.ic_profile_empty);
        }
        textView.setText(comment.text);
        // Only the first attachment gets a label. A newline separates the label from the text only
        // when the text is non-empty, so a comment with only an attachment shows just the label.
        if (comment.attachments != null && comment.attachments.size() > 0) {
            Attachment attachment = comment.attachments.get(0);
            textView.setText(comment.text + (comment.text.length() > 0 ? "\n" : "")
                    + attachmentLabel(attachment.type));
        }
    }

    /**
     * PHOTO and MOVIE get a label in parentheses; any other type returns an empty string.
     */
    public String attachmentLabel(Attachment.AttachmentType type) {
        String result = "";
        switch (type) {
            case PHOTO:
                result = "(" + emojiLabel(R.string.feedback_photo, 0x1F4F7) + ")";
                break;
            case MOVIE:
                result = "(" + emojiLabel(R.string.feedback_video, 0x1F3AC) + ")";
                break;
        }
        return result;
    }

    /**
     * Character.toChars turns the code point into one or two chars. Both values passed here are
     * above 0xFFFF, so each becomes a surrogate pair.
     */
    private String emojiLabel(int labelRes, int emoji) {
        return new String(Character.toChars(emoji)) + " " + getContext().getString(labelRes);
    }
}
