/*
 * Binds one comment to a reusable RecyclerView row: a circular avatar and name header, body text
 * with links, up to two attachment views, and a footer with time, reply, like and status controls.
 * The body, then the attachments, then the footer are each placed below the last visible element
 * above them, by rewriting RelativeLayout rules on every bind. A single click listener from the
 * adapter's extras serves every tappable view. Each view carries this binder as a tag, so that
 * listener can get the comment back. bind runs first and then bindStatus, which can hide the like
 * controls that bind just showed.
 */
package ru.ok.streamer.ui.comments.comments;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.Locale;

import ru.ok.comments.model.Comment;
import ru.ok.live.R;
import ru.ok.streamer.paging.adapter.ExtraKey;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.utils.DateFormatter;

class CommentReplyBinder extends ItemsAdapter.Item {
    final Comment comment;

    /**
     * Built once from the device locale, so a like count of 1234 shows as "1,234" in an English
     * locale.
     */
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

    CommentReplyBinder(Comment comment) {
        // The item key comes from the id at construction and is not recomputed if comment.id is
        // later reassigned.
        super(holderFactory, hashOf(comment.id));
        this.comment = comment;
    }

    static int hashOf(String id) {
        return id.hashCode();
    }

    /**
     * Adapter extra that holds the one listener used for taps, long-press menus and error retries
     * on every row.
     */
    static final ExtraKey<View.OnClickListener> clickerKey = new ExtraKey<>("comment.clicker");

    /**
     * Shared by every binder; it only inflates the row, and all per-comment state is applied in
     * bind.
     */
    static final ItemsAdapter.ItemFactory holderFactory = new ItemsAdapter.ItemFactory() {
        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View commentView = inflater.inflate(R.layout.item_comment_comment, parent, false);
            return new CommentViewHolder(commentView);
        }
    };

    /**
     * Caches the row's view lookups. The attachment views start null and are created at most once
     * per holder, then shown or hidden on later binds.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout contentLayout;
        final ImageView avatar;
        final View menuButton;

        final ImageView replyAvatar;

        final TextView authorName;
        final TextView commentText;
        final TextView timeText;
        final TextView replyText;

        final TextView likeText;
        final TextView likeCount;
        final ImageView likeIcon;

        final ImageView statusIcon;

        CommentAttachView firstAttachment;
        CommentAttachView secondAttachment;

        CommentViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView;
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            menuButton = itemView.findViewById(R.id.menu);

            replyAvatar = (ImageView) itemView.findViewById(R.id.avatar_reply);
            authorName = (TextView) itemView.findViewById(R.id.author_name);

            commentText = (TextView) itemView.findViewById(R.id.text);
            timeText = (TextView) itemView.findViewById(R.id.time);
            replyText = (TextView) itemView.findViewById(R.id.reply);

            likeText = (TextView) itemView.findViewById(R.id.like_text);

            likeCount = (TextView) itemView.findViewById(R.id.like);
            likeIcon = (ImageView) itemView.findViewById(R.id.ic_like);

            statusIcon = (ImageView) itemView.findViewById(R.id.ic_status);

            // The movement method makes link spans tappable, and the autolink mask turns web URLs
            // in text passed to setText into such spans.
            commentText.setMovementMethod(LinkMovementMethod.getInstance());
            commentText.setAutoLinkMask(Linkify.WEB_URLS);
        }
    }

    /**
     * When set, bind paints the row grey; otherwise it clears the background, so a reused row
     * never keeps the grey.
     */
    boolean highlighted;

    @Override
    public void bind(RecyclerView.ViewHolder holder_, ItemsAdapter adapter, int position) {
        View.OnClickListener clicker = adapter.getExtra(clickerKey);
        Context context = holder_.itemView.getContext();

        CommentViewHolder holder = (CommentViewHolder) holder_;

        String avatarUrl = comment.replyAuthor.getPhotoUrl();
        String authorName = comment.replyAuthor.getName();

        Glide.with(context).load(avatarUrl).circleCrop()
            .placeholder(R.drawable.ic_profile_empty).into(holder.avatar);
        holder.authorName.setText(authorName);
        // Id of the lowest visible element so far, which the next block aligns under: authorName,
        // then commentText if it is shown.
        int alignUnderId = holder.authorName.getId();

        CharSequence text;
        // A reply starts with comment.author's name in bold, for example "Ann Hello". The text is
        // only appended after a non-empty name, so with no name the builder stays empty and the
        // text view is hidden.
        if (comment.replyToId == null) {
            text = comment.text;
        } else {
            String replyAuthor = comment.author.getName();

            SpannableStringBuilder bld = new SpannableStringBuilder();
            if (replyAuthor != null && replyAuthor.length() > 0) {
                bld.append(replyAuthor);
                bld.setSpan(new StyleSpan(Typeface.BOLD), 0, replyAuthor.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (comment.text != null && comment.text.length() > 0 && bld.length() != 0) {
                bld.append(" ").append(comment.text);
            }
            text = bld;
        }
        // A hidden text view is left out of the chain, so the attachments or footer sit directly
        // under the author name.
        if (text == null || text.length() == 0) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setText(text);
            holder.commentText.setVisibility(View.VISIBLE);
            alignUnderId = holder.commentText.getId();
        }

        // Anchor for the footer row: the first attachment if there is one, otherwise the same
        // anchor the attachments use.
        int alignToAttaches = alignUnderId;

        if (comment.attachments.size() > 0) {
            // Created lazily with id attach1, so the second attachment and the footer can
            // reference it. A reused holder only needs to be made visible again.
            if (holder.firstAttachment == null) {
                holder.firstAttachment = new CommentAttachView(context);
                holder.firstAttachment.setId(R.id.attach1);
                // Sized 0 by 0 here; only its position is set, right of the avatar and 8dp below
                // its anchor.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
                lp.topMargin = UiUtils.dpToPx(context, 8);
                holder.firstAttachment.setLayoutParams(lp);
                holder.contentLayout.addView(holder.firstAttachment);
            } else {
                holder.firstAttachment.setVisibility(View.VISIBLE);
            }

            // Rules are applied on every bind because the anchor changes between comments with and
            // without text.
            alignBelow(holder.firstAttachment, alignUnderId);
            holder.firstAttachment.bind(comment.attachments.get(0));
            alignToAttaches = holder.firstAttachment.getId();
        } else {
            if (holder.firstAttachment != null) holder.firstAttachment.setVisibility(View.GONE);
        }
        // The second attachment sits right of attach1 with an 8dp gap and is aligned under the
        // same anchor, so both form one row. The footer only needs to reference attach1.
        if (comment.attachments.size() > 1) {
            if (holder.secondAttachment == null) {
                holder.secondAttachment = new CommentAttachView(context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                lp.leftMargin = UiUtils.dpToPx(context, 8);
                lp.topMargin = UiUtils.dpToPx(context, 8);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.attach1);
                holder.secondAttachment.setLayoutParams(lp);
                holder.contentLayout.addView(holder.secondAttachment);
            } else {
                holder.secondAttachment.setVisibility(View.VISIBLE);
            }

            alignBelow(holder.secondAttachment, alignUnderId);
            holder.secondAttachment.bind(comment.attachments.get(1));
        } else {
            if (holder.secondAttachment != null) holder.secondAttachment.setVisibility(View.GONE);
        }

        holder.timeText.setText(DateFormatter.formatChatTime(context, comment.dateMs));
        // All footer views share one anchor so they stay on one line under the last block.
        alignBelow(holder.timeText, alignToAttaches);
        alignBelow(holder.replyText, alignToAttaches);
        alignBelow(holder.likeCount, alignToAttaches);
        alignBelow(holder.likeText, alignToAttaches);
        alignBelow(holder.likeIcon, alignToAttaches);

        // The same listener handles every tap target. The tags set below tell it which comment a
        // view belongs to.
        holder.avatar.setOnClickListener(clicker);
        holder.likeText.setOnClickListener(clicker);
        holder.likeCount.setOnClickListener(clicker);
        holder.likeIcon.setOnClickListener(clicker);
        holder.replyText.setOnClickListener(clicker);

        holder.itemView.setTag(R.id.comment, this);
        holder.menuButton.setTag(R.id.comment, this);
        holder.likeText.setTag(R.id.comment, this);
        holder.replyText.setTag(R.id.comment, this);
        holder.likeCount.setTag(R.id.comment, this);
        holder.avatar.setTag(R.id.comment, this);
        holder.likeIcon.setTag(R.id.comment, this);
        holder.itemView.setTag(R.id.comment, this);
        holder.replyAvatar.setTag(R.id.comment, this);

        // A long press on the row, avatar or text acts like a tap on the menu button.
        View.OnLongClickListener menuClicker = v -> onMenuLongClick(clicker, holder, v);
        holder.itemView.setOnLongClickListener(menuClicker);
        holder.avatar.setOnLongClickListener(menuClicker);
        holder.commentText.setOnLongClickListener(menuClicker);

        // The like icon's rules are reset in both branches because a reused row may keep rules
        // from a comment with a different count.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.likeIcon.getLayoutParams();

        // With zero likes the count is hidden and the icon pins to the parent's right edge with an
        // 8dp margin. LEFT_OF with 0 removes the rule left from an earlier bind.
        if (comment.likeInfo.count == 0) {
            holder.likeCount.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.rightMargin = UiUtils.dpToPx(context, 8);
        } else {
            holder.likeCount.setVisibility(View.VISIBLE);
            String likes = numberFormat.format(comment.likeInfo.count);
            holder.likeCount.setText(likes);
            // With likes, the icon is unpinned and placed left of the count, for example "12",
            // with no margin.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.like);
            lp.rightMargin = 0;
        }
        // Likes by the current user are drawn in orange, and all others in grey.
        if (comment.likeInfo.self) {
            holder.likeCount.setTextColor(0xffea7802);
            holder.likeText.setTextColor(0xffea7802);
            holder.likeIcon.setImageResource(R.drawable.ic_like_line_orange);
        } else {
            holder.likeCount.setTextColor(0xff999999);
            holder.likeText.setTextColor(0xff999999);
            holder.likeIcon.setImageResource(R.drawable.ic_like_line_gray);
        }

        // Runs after the like setup so that a sending or failed comment hides the like controls
        // that were just made visible.
        bindStatus(holder, adapter);

        // Only replies show the second avatar, which holds comment.author's photo, the person
        // replied to.
        if (comment.replyToId == null) {
            holder.replyAvatar.setVisibility(View.GONE);
        } else {
            holder.replyAvatar.setVisibility(View.VISIBLE);
            holder.replyAvatar.setOnClickListener(clicker);

            String replyAuthorAvatar = comment.author.getPhotoUrl();

            Glide.with(context).load(replyAuthorAvatar)
                .circleCrop().placeholder(R.drawable.ic_profile_empty)
                .into(holder.replyAvatar);
        }

        if (highlighted) {
            holder.itemView.setBackgroundColor(0xFFD8D8D8);
        } else {
            holder.itemView.setBackground(null);
        }
    }

    /**
     * Returning true consumes the long press, so no normal click follows it.
     */
    private static boolean onMenuLongClick(View.OnClickListener clicker, CommentViewHolder holder, View v) {
        clicker.onClick(holder.menuButton);
        return true;
    }

    /**
     * Shows the like icon only for status ok, and likeText only if hasLikeFlag is true. Other
     * statuses hide the like controls and show an error or sending icon.
     */
    void bindStatus(CommentViewHolder holder, ItemsAdapter adapter) {
        if (comment.status == Comment.CommentStatus.ok) {
            holder.statusIcon.setVisibility(View.GONE);
            holder.likeIcon.setVisibility(View.VISIBLE);
            if (comment.hasLikeFlag()) {
                holder.likeText.setVisibility(View.VISIBLE);
            } else {
                holder.likeText.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        } else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.likeCount.setVisibility(View.GONE);
            holder.likeText.setVisibility(View.GONE);
            holder.likeIcon.setVisibility(View.GONE);
            if (comment.status == Comment.CommentStatus.error) {
                holder.statusIcon.setImageResource(R.drawable.ic_status_error);
            } else {
                holder.statusIcon.setImageResource(R.drawable.ic_status_sending);
            }
        }

        // Only a failed comment makes the whole row clickable, through the shared listener, so a
        // tap can lead to a retry.
        if (comment.status == Comment.CommentStatus.error) {
            View.OnClickListener errorClicker = adapter.getExtra(clickerKey);
            holder.itemView.setOnClickListener(errorClicker);
        } else {
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Changes the view's own layout params in place, adding or replacing its BELOW rule.
     */
    private void alignBelow(View view, int id) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, id);
    }
}
