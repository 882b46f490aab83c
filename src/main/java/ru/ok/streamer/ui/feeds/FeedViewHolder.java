/*
 * Base holder for every feed card. It finds the shared views once and wires the comment, like,
 * share and comment-preview clicks in the constructor. bind then fills the card from the first
 * video entry, the discussion and the first comment. Click handlers read the page back from the
 * itemView tag, which the adapter sets before calling bind, then log through ClickStats and hand
 * the event to the FeedActionListener. A like is also applied locally, by flipping the flag and
 * count on the first video and recolouring the icon. Subclasses call super.bind before filling
 * their own header.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;
import ru.ok.comments.model.Comment;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.places.place.Address;
import ru.ok.api.video.model.Video;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.ui.movies.MapActivity;
import ru.ok.streamer.ui.widget.CompatTextView;
import ru.ok.streamer.ui.widget.MovieCardView;
import ru.ok.streamer.ui.widget.feeds.CommentFeedView;
import ru.ok.streamer.utils.DateFormatter;

public class FeedViewHolder extends RecyclerView.ViewHolder {
    public final TextView timeView;
    public final MovieCardView movieView;
    public final View shareView;
    public final View likesView;
    public final View commentView;
    public final CompatTextView likeTextView;
    public final CompatTextView commentViewTextView;
    public final TextView infoView;
    public final TextView commentCountView;
    public final CommentFeedView commentFeedView;
    public View dotMenuView;

    private FeedActionListener listener;
    /**
     * The drawable is mutated so that its colour filter changes only this card's icon and not the
     * drawable shared with other cards.
     */
    private final Drawable likeIcon;

    public FeedViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.time);
        movieView = itemView.findViewById(R.id.movie_view);
        shareView = itemView.findViewById(R.id.share_view);
        likesView = itemView.findViewById(R.id.likes_view);
        likeTextView = itemView.findViewById(R.id.like_text_view);
        commentView = itemView.findViewById(R.id.comment_view);
        commentViewTextView = itemView.findViewById(R.id.comment_view_text_view);
        // infoView and timeView point at the same R.id.time view, so the view shows the
        // time-plus-place text set in bind.
        infoView = itemView.findViewById(R.id.time);
        dotMenuView = itemView.findViewById(R.id.dot_menu);
        commentCountView = itemView.findViewById(R.id.comment_count_text);
        likeIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_st_like).mutate();
        likeTextView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);
        commentFeedView = itemView.findViewById(R.id.comment_feed_view);
        // These handlers are set once and read the current page from the tag when clicked, so bind
        // does not rewire them.
        commentView.setOnClickListener(this::onCommentViewClick);
        likesView.setOnClickListener(this::onLikesClick);
        shareView.setOnClickListener(this::onShareClick);
        commentFeedView.setOnClickListener(this::onCommentFeedClick);
    }

    /**
     * Only the first entry is used for the click stats; a page without entries logs no video id.
     */
    private void onCommentViewClick(View view) {
        FeedPage<Video> feedPage = getFeed();
        if (listener != null && feedPage != null) {
            Video video = feedPage.entries.isEmpty() ? null : feedPage.entries.get(0);
            ClickStats.logFeedClick("comment", feedPage.statInfo, video != null ? video.id : null);
            listener.onCommentClick(feedPage);
        }
    }

    private void onLikesClick(View view) {
        FeedPage<Video> feedPage = getFeed();
        // The listener is told first, then the local state flips. A count of 5 that is not yet
        // liked becomes liked with 6, and a second tap returns it to 5.
        if (listener != null) {
            listener.onLikeClick(feedPage);
        }
        // A page without entries only reaches the listener.
        if (feedPage.entries.size() > 0) {
            Video video = feedPage.entries.get(0);
            video.likeInfo.self = !video.likeInfo.self;
            if (video.likeInfo.self) {
                video.likeInfo.count++;
            } else {
                video.likeInfo.count--;
            }
            updateLikeState(video.likeInfo.self);
            movieView.setLikesCount(video.likeInfo.count);
        }
    }

    private void onShareClick(View view) {
        FeedPage<Video> feedPage = getFeed();
        if (listener != null) {
            listener.onShareClick(feedPage);
        }
    }

    private void onCommentCountClick(FeedPage feedPage, View view) {
        if (listener != null) {
            // The page comes from the lambda set in bind, not from the tag.
            Video video = feedPage.entries.isEmpty() ? null : (Video) feedPage.entries.get(0);
            ClickStats.logFeedClick("comment", feedPage.statInfo, video != null ? video.id : null);
            listener.onCommentClick(feedPage);
        }
    }

    private void onCommentFeedClick(View view) {
        FeedPage<Video> feedPage = getFeed();
        if (listener != null) {
            // Logged with whatever comment id the preview holds from its last bindComment.
            ClickStats.logFeedClick("comment.comment", feedPage.statInfo, commentFeedView.commentId);
            listener.onCommentClick(feedPage);
        }
    }

    public void setListener(FeedActionListener listener) {
        this.listener = listener;
    }

    public FeedPage<Video> getFeed() {
        return ((FeedPage<Video>) this.itemView.getTag());
    }

    public void bind(FeedPage<Video> feed) {
        // The head text starts with the relative time. A place named Park with address Main St
        // turns it into "<time> • Park, Main St", and the text then opens the map when tapped.
        StringBuilder headText = new StringBuilder(DateFormatter.formatRelative(itemView.getContext(), feed.timestamp, false));
        // Cleared first so a reused card without a place loses the previous page's map click.
        infoView.setOnClickListener(null);
        if (feed.entries.size() > 0) {
            Video video = feed.entries.get(0);
            bindPost(video);
            if (video.place != null && !TextUtils.isEmpty(video.place.name)) {
                StringBuilder placeInfo = new StringBuilder(video.place.name);
                Address address = video.place.address;
                if (address != null && !TextUtils.isEmpty(address.name)) {
                    placeInfo.append(", ");
                    placeInfo.append(address.name);
                }
                headText.append(" \u2022 ");
                headText.append(placeInfo.toString());
                infoView.setOnClickListener(v -> {
                    onPlaceClick(feed, video, v);
                });
            }
        }
        infoView.setText(headText);


        if (feed.discussion != null) {
            commentView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout when there is no
            // discussion.
            commentView.setVisibility(View.INVISIBLE);
        }
        // Null-checked because findViewById returns null when the inflated layout lacks the id.
        if (commentCountView != null) {
            if (feed.discussion != null && feed.discussion.commentsCount > 0) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                commentCountView.setText(itemView.getResources().getQuantityString(R.plurals.comments_count, feed.discussion.commentsCount, feed.discussion.commentsCount));
            } else {
                commentCountView.setText(itemView.getResources().getString(R.string.add_comment_first));
            }
            commentCountView.setOnClickListener(v -> {
                onCommentCountClick(feed, v);
            });
        }
        if (feed.comments.size() > 0) {
            Comment comment = feed.comments.get(0);
            // Only the first comment is previewed. A null first comment leaves the preview's
            // visibility as it was.
            if (commentFeedView != null && comment != null) {
                commentFeedView.setVisibility(View.VISIBLE);
                commentFeedView.bindComment(comment);
            }
        } else {
            if (commentFeedView != null) {
                commentFeedView.setVisibility(View.GONE);
            }
        }
    }

    private void onPlaceClick(FeedPage feedPage, Video video, View view) {
        ClickStats.logFeedClick("place", feedPage.statInfo, video.id);
        // Opens the map at the place's coordinates.
        MapActivity.launch(itemView.getContext(), video.place.coordinates);
    }

    public void bindPost(Video video) {
        movieView.bind(video);
        updateLikeState(video.likeInfo.self);

    }

    public void updateLikeState(boolean liked) {
        final Context context = itemView.getContext();
        // A liked state tints the text and the icon with the accent colour. An unliked state uses
        // the gray text colour and removes the icon filter so the drawable shows its own colours.
        final int accentColor = liked ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.gray_feed_buttons_text);
        likeTextView.setTextColor(accentColor);
        if (liked) {
            // SRC_IN paints the icon's opaque pixels in the accent colour.
            likeIcon.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
        } else {
            likeIcon.clearColorFilter();
        }
    }


    public interface FeedActionListener {
        void onCommentClick(FeedPage<Video> feedPage);

        void onLikeClick(FeedPage<Video> feedPage);

        void onShareClick(FeedPage<Video> feedPage);
    }
}
