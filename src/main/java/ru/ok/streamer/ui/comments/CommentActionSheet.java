/*
 * Builds a vertical action panel for one chat comment: a header that renders the comment through a
 * CommentHolder, followed by rows for reply, view profile, delete, block and unblock. Each row
 * forwards the comment most recently passed to setComment to the matching CommentActionListener
 * method at tap time. Callers use setActionsVisible to hide the rows that do not apply; the
 * view-profile row is not stored and always stays visible. Rows tapped before setComment pass
 * null.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import ok.android.utils.Callback;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.ui.UiUtils;

public final class CommentActionSheet extends LinearLayout {

    private final CommentsAdapter.CommentHolder commentView;
    private final View replyButton;
    private final View deleteButton;
    private final View blockButton;
    private final View unblockButton;
    /**
     * Read at click time by dispatchAction, so one sheet can be reused for many comments.
     */
    private TextMessage comment;

    public interface CommentActionListener {
        void onReply(TextMessage comment);

        void onViewProfile(TextMessage comment);

        void onDelete(TextMessage comment);

        void onBlock(TextMessage comment);

        void onUnblock(TextMessage comment);

    }

    public CommentActionSheet(Context context, CommentActionListener actionListener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.default_background));

        inflate(context, R.layout.comment_action_sheet, this);


        View commentLayout = findViewById(R.id.comment);
        commentLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        // Stretched to full width so the elevated header spans the sheet.
        commentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewCompat.setElevation(commentLayout, UiUtils.dpToPx(context, 2));
        // The holder is built with null for its two listener-like arguments; the length limit
        // comes from PMS key "comment.max.length", with 140 as the default.
        commentView = new CommentsAdapter.CommentHolder(commentLayout, null, null, PMS.getInt("comment.max.length", 140));
        // The header's vertical padding is replaced with 11dp, while the existing left and right
        // padding is kept.
        int verticalPadding = UiUtils.dpToPx(context, 11);
        commentLayout.setPadding(commentLayout.getPaddingLeft(), verticalPadding, commentLayout.getPaddingRight(), verticalPadding);

        // The order of these calls sets the on-screen order of the rows below the header.
        replyButton = addActionItem(R.drawable.ic_reply, R.string.reply, (comment) -> invokeReply(actionListener, comment));
        addActionItem(R.drawable.ic_profile_small, R.string.view_profile, (comment) -> invokeViewProfile(actionListener, comment));
        deleteButton = addActionItem(R.drawable.ic_comment_delete, R.string.delete_comment, (comment) -> invokeDelete(actionListener, comment));

        blockButton = addActionItem(R.drawable.ic_block_user_24, R.string.block_user, (comment) -> invokeBlock(actionListener, comment));
        unblockButton = addActionItem(R.drawable.ic_block_user_24, R.string.unblock_user, (comment) -> invokeUnblock(actionListener, comment));
    }

    private static void invokeReply(CommentActionListener actionListener, TextMessage comment) {
        actionListener.onReply(comment);
    }

    private static void invokeViewProfile(CommentActionListener actionListener, TextMessage comment) {
        actionListener.onViewProfile(comment);
    }

    private static void invokeDelete(CommentActionListener actionListener, TextMessage comment) {
        actionListener.onDelete(comment);
    }

    private static void invokeBlock(CommentActionListener actionListener, TextMessage comment) {
        actionListener.onBlock(comment);
    }

    private static void invokeUnblock(CommentActionListener actionListener, TextMessage comment) {
        actionListener.onUnblock(comment);
    }

    /**
     * Only the four stored rows can be toggled; hidden rows use GONE, so they take no space.
     */
    public void setActionsVisible(boolean canReply, boolean canBlock, boolean canUnblock, boolean canDelete) {
        replyButton.setVisibility(canReply ? VISIBLE : GONE);
        blockButton.setVisibility(canBlock ? VISIBLE : GONE);
        unblockButton.setVisibility(canUnblock ? VISIBLE : GONE);
        deleteButton.setVisibility(canDelete ? VISIBLE : GONE);
    }

    /**
     * The row is inflated without a parent, so its size comes from the params given to addView:
     * full width, wrapping height.
     */
    private View addActionItem(int iconId, int titleId, Callback<TextMessage> action) {
        View item = inflate(getContext(), R.layout.item_action_sheet, null);
        ImageView iconView = (ImageView) item.findViewById(R.id.icon);
        TextView titleView = (TextView) item.findViewById(R.id.title);
        iconView.setImageResource(iconId);
        titleView.setText(titleId);

        item.setOnClickListener((view) -> dispatchAction(action, view));

        addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return item;
    }

    /**
     * Passes the field's current value, not the comment seen when the row was created.
     */
    private void dispatchAction(Callback action, View view) {
        action.call(comment);
    }

    public void setComment(TextMessage comment) {
        this.comment = comment;
        // Rebinding the holder with nulls means the header shows only the comment itself.
        commentView.bind(comment, null, null);
    }
}
