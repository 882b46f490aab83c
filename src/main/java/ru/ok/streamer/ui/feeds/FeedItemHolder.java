/*
 * RecyclerView row holder shared by the feed rows; bind takes a FeedPage and fills the first
 * video's card and like state, a time and place line, the comment count and a preview of the first
 * comment. Click handlers are wired once in the constructor and find the current page through
 * getItem, which reads itemView's tag, so the adapter must store the bound page there; handlers
 * set in bind capture that page directly. Clicks forward to the optional FeedActionListener, and
 * several also log through ClickStats. Subclasses call super.bind first and then fill their own
 * header.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.places.place.Address;
import ru.ok.places.place.Place;
import ru.ok.api.video.model.Video;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.utils.DateFormatter;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.MapActivity;
import ru.ok.streamer.ui.widget.CompatTextView;
import ru.ok.streamer.ui.widget.MovieCardView;
import ru.ok.streamer.ui.widget.feeds.CommentFeedView;

public class FeedItemHolder extends RecyclerView.ViewHolder {
    public final MovieCardView movieView;
    public final View shareView;
    public final View likesView;
    private final CompatTextView likeTextView;
    public final View commentView;
    public final TextView placeView;
    public View dotMenuView;
    public final TextView commentCountView;
    private final Drawable likeIcon;
    public final CommentFeedView commentFeedView;

    /**
     * Receives share, comment and like clicks; while it is null a like click still flips the local
     * like state, but no listener is notified.
     */
    private FeedActionListener listener;

    public FeedItemHolder(final View itemView) {
        super(itemView);
        TextView timeView = (TextView) itemView.findViewById(R.id.time);
        movieView = itemView.findViewById(R.id.movie_view);
        shareView = itemView.findViewById(R.id.share_view);
        likesView = itemView.findViewById(R.id.likes_view);
        likeTextView = itemView.findViewById(R.id.like_text_view);
        commentView = itemView.findViewById(R.id.comment_view);
        CompatTextView commentTextView= itemView.findViewById(R.id.comment_view_text_view);
        // placeView is the same R.id.time view as timeView, so one TextView shows the relative
        // time and, when there is one, the place.
        placeView = itemView.findViewById(R.id.time);
        dotMenuView = itemView.findViewById(R.id.dot_menu);
        commentCountView = itemView.findViewById(R.id.comment_count_text);
        // mutate gives this holder its own drawable state, so tinting it in setLiked does not
        // recolor other users of ic_st_like.
        likeIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_st_like).mutate();
        likeTextView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);
        commentFeedView = itemView.findViewById(R.id.comment_feed_view);

        commentView.setOnClickListener((v)-> {
            FeedPage<Video> item = getItem();
            if (listener != null && item != null) {
                // The click is logged against the first movie; an item without movies logs no id.
                Video movie = item.entries.isEmpty() ? null : item.entries.get(0);
                ClickStats.logFeedClick("comment", item.statInfo, movie != null ? movie.id : null);
                listener.onCommentClick(item);
            }
        });
        // The listener is notified first; then the first video's like state is flipped in the
        // model itself, and the button and card count are redrawn from it.
        likesView.setOnClickListener((v) -> {
            FeedPage<Video> item = getItem();
            if(listener != null) {
                listener.onLikeClick(item);
            }

            if (item.entries.size() > 0) {
                Video movie = item.entries.get(0);
                LikeInfo likeInfo = movie.likeInfo;

                // toggles the like state and adjusts the counter
                if (likeInfo.self ^= true) {
                    likeInfo.count += 1;
                } else {
                    likeInfo.count -= 1;
                }
                setLiked(movie.likeInfo.self);
                movieView.setLikesCount(movie.likeInfo.count);
            }
        });
        shareView.setOnClickListener((v) -> {
            FeedPage<Video> item = getItem();
            if (listener != null) {
                listener.onShareClick(item);
            }
        });

        commentFeedView.setOnClickListener((v) -> {
            FeedPage<Video> item = getItem();
            if(listener != null) {
                // Logged with the comment id held by the preview view rather than with a movie id.
                ClickStats.logFeedClick("comment.comment", item.statInfo, commentFeedView.commentId);
                listener.onCommentClick(item);
            }
        });
    }

    /**
     * Unchecked cast of the tag: the adapter must tag itemView with the FeedPage<Video> it binds,
     * or handlers get null, or a ClassCastException if the tag is another type.
     */
    public FeedPage<Video> getItem() {
        return (FeedPage<Video>) itemView.getTag();
    }

    public void setLiked(boolean isLiked) {
        Context context = itemView.getContext();
        // When liked, the text and icon both use colorAccent, and SRC_IN repaints the icon's shape
        // in that color; when unliked the filter is cleared so the icon shows its own colors and
        // the text turns gray.
        int color = isLiked ? ContextCompat.getColor(context, R.color.colorAccent) :
                ContextCompat.getColor(context, R.color.gray_feed_buttons_text);
        likeTextView.setTextColor(color);

        if (isLiked) {
            likeIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        } else {
            likeIcon.clearColorFilter();
        }
    }

    public void setListener(FeedActionListener listener) {
        this.listener = listener;
    }

    public void bind(FeedPage<Video> item) {
        final StringBuilder stringBuilder = new StringBuilder(
                DateFormatter.formatRelative(itemView.getContext(), item.timestamp, false));

        // A reused row drops the previous item's map click; only an item with a place sets one.
        placeView.setOnClickListener(null);
        // Only the first entry is bound to the card and used for the place line.
        if (item.entries.size() > 0) {
            final Video movie = item.entries.get(0);
            bindMovie(movie);
            Place place = movie.place;
            if (place != null && !TextUtils.isEmpty(place.name)) {
                StringBuilder placeBuilder = new StringBuilder(movie.place.name);
                Address addrInfo = movie.place.address;
                if(addrInfo != null && !TextUtils.isEmpty(addrInfo.name)) {
                    placeBuilder.append(", ");
                    placeBuilder.append(addrInfo.name);
                }
                // The place is joined to the time with a bullet, giving "time • place name,
                // address name", or "time • place name" when the address has no name.
                stringBuilder.append(" \u2022 ");
                stringBuilder.append(placeBuilder.toString());
                placeView.setOnClickListener((v) ->  {
                    ClickStats.logFeedClick("place", item.statInfo, movie.id);
                    MapActivity.launch(itemView.getContext(), movie.place.coordinates);
                });
            }
        }
        placeView.setText(stringBuilder);

        if (item.discussion != null) {
            commentView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the comment button's space, so the row layout does not
            // shift.
            commentView.setVisibility(View.INVISIBLE);
        }
        // commentCountView may be absent from a row layout, so every use of it is guarded.
        if (commentCountView != null) {

            DiscussionInfo discussionSummary = item.discussion;
            int commentsCount = 0;

            if (discussionSummary != null && discussionSummary.commentsCount > 0) {
                Resources resources = itemView.getResources();
                commentsCount = item.discussion.commentsCount;
                // getQuantityString picks the plural form for the count and fills it in, so 3
                // formats the comments_count plural with 3; zero comments or no discussion shows
                // the add_comment_first prompt instead.
                commentCountView.setText(
                        resources.getQuantityString(R.plurals.comments_count,
                        commentsCount, commentsCount));
            } else {
                commentCountView.setText(itemView.getResources().getString(R.string.add_comment_first));
            }
            commentCountView.setOnClickListener((v) -> {
                if (listener != null) {

                    Video movie = item.entries.isEmpty() ? null : item.entries.get(0);
                    ClickStats.logFeedClick("comment", item.statInfo, movie != null ? movie.id : null);

                    listener.onCommentClick(item);
                }
            });
        }

        // Only the first comment is previewed; a null first comment leaves the preview's
        // visibility as it was, while an empty list hides the preview with GONE.
        if (item.comments.size() > 0) {
            final Comment comment = item.comments.get(0);

            if (commentFeedView != null && comment != null) {
                commentFeedView.setVisibility(View.VISIBLE);
                commentFeedView.bindComment(comment);
            }
        } else if (commentFeedView != null) {
            commentFeedView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the card and colors the like button from likeInfo.self, so the video's likeInfo must
     * not be null.
     */
    public void bindMovie(Video m) {
        movieView.bind(m);
        setLiked(m.likeInfo.self);
    }

    public interface FeedActionListener {
        void onShareClick(FeedPage<Video> item);
        void onCommentClick(FeedPage<Video> item);
        void onLikeClick(FeedPage<Video> item);
    }
}
