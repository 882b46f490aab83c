/*
 * Holds the feed pages for a RecyclerView and builds two card kinds: liked or commented pages get
 * the author card, and all other pages get the actor card. Each holder and its CustomFeedLayout
 * get this adapter as their listener. Card clicks and show durations therefore come back here,
 * where they are logged through ClickStats or OneLog and forwarded to a FeedAdapterListener.
 * Binding tags each item view with its page and position, which the show logging and the holders'
 * click handlers read back later. submitItems replaces the whole list, and removeFeed drops one
 * page.
 */
package ru.ok.streamer.ui.feeds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.onelog.OneLogItem;
import ru.ok.android.onelog.OneLog;
import ru.ok.live.R;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.model.Profile;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.videostats.VideoEventType;

public class FeedAdapter extends RecyclerView.Adapter
        implements ItemsReceiver<FeedPage>, CustomFeedLayout.FeedViewListener, FeedViewHolder.FeedActionListener,
        ActorFeedViewHolder.ActorClickListener, AuthorFeedViewHolder.AuthorClickListener {

    /**
     * Most handlers skip the call when this is null. Movie clicks and like-count clicks call it
     * directly, so it must be set before those can happen.
     */
    private FeedAdapterListener listener;
    private List<FeedPage> feedItems = new ArrayList<>();

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // Before reuse, the movie card's cardAdapter is cleared.
        releaseHolder((FeedViewHolder) viewHolder);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((FeedViewHolder) viewHolder, i);
    }

    public void setListener(FeedAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public FeedViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The values 10 and 11 must match what getItemViewType returns; any other type ends in an
        // AssertionError.
        switch (viewType) {
            case 10:
                return createAuthorHolder(inflater, parent);
            case 11:
                return createSimpleHolder(inflater, parent);
            default:
                throw new AssertionError("unknown view type " + viewType);
        }
    }

    private FeedViewHolder createSimpleHolder(LayoutInflater inflater, ViewGroup parent) {
        CustomFeedLayout feedView = (CustomFeedLayout) inflater.inflate(R.layout.item_feed_simple, parent, false);
        ActorFeedViewHolder holder = new ActorFeedViewHolder(feedView);
        holder.setListener((ActorFeedViewHolder.ActorClickListener) this);
        // The layout gets the adapter too, so its detach time reaches onFeedViewed.
        feedView.setListener(this);
        return holder;
    }

    private FeedViewHolder createAuthorHolder(LayoutInflater inflater, ViewGroup parent) {
        CustomFeedLayout feedView = (CustomFeedLayout) inflater.inflate(R.layout.item_feed_author, parent, false);
        AuthorFeedViewHolder holder = new AuthorFeedViewHolder(feedView);
        holder.setListener((AuthorFeedViewHolder.AuthorClickListener) this);
        feedView.setListener(this);
        return holder;
    }

    @Override
    public void onFeedViewed(View feedView, long feedShowDuration) {
        // Relies on the tags set in bindFeed: the page as the plain tag and the position under
        // tag_feed_position. The position is the one recorded at the last bind.
        FeedPage<Video> feed = (FeedPage<Video>) feedView.getTag();
        int position = (int) feedView.getTag(R.id.tag_feed_position);
        logShow(feed.statInfo, position, feedShowDuration);
    }

    @Override
    public int getItemViewType(int position) {
        FeedPage<Video> item = feedItems.get(position);

        // For example, MOVIE_LIKED maps to 10 (author card), and any other kind maps to 11 (actor
        // card).
        switch (item.type) {
            case MOVIE_LIKED:
            case MOVIE_COMMENTED:
                return 10;
            default:
                return 11;
        }
    }

    public void bindItem(FeedViewHolder viewHolder, int position) {
        final FeedPage<Video> feed = feedItems.get(position);
        // Every bound page needs at least one entry, because the first video is read without a
        // size check.
        final Video video = feed.entries.get(0);

        // A landscape video gets a 1.7 ratio; anything else, including square, gets 1.0. So
        // 1280x720 gives 1.7 and 720x1280 gives 1.0.
        if (video.width > video.height) {
            viewHolder.movieView.setAspectRatio(1.7f);
        } else {
            viewHolder.movieView.setAspectRatio(1.0f);
        }
        viewHolder.movieView.setOnMovieClickListener(v -> onMovieClick(feed, v));
        viewHolder.movieView.setOnLikeClickListener(v -> onLikeButtonClick(feed, video, v));
        bindFeed(viewHolder, feed);
    }

    private void onMovieClick(FeedPage feedPage, View v) {
        listener.onMovieClick(feedPage);
    }

    private void onLikeButtonClick(FeedPage<Video> feedPage, Video video, View v) {
        // The tap is logged with the video id before the listener receives the video's like info.
        ClickStats.logFeedClick("likeCount", feedPage.statInfo, video.id);
        listener.onLikesClick(video.likeInfo);
    }

    private void logShow(String stats, int position, long timeMs) {
        // One show event is sent per detach. It carries the card position, how long the card was
        // attached and the page's stat info.
        OneLog.log(OneLogItem.builder()
                .setCollector(LogCategory.COLLECTOR_FEEDS.getName())
                .setOperation("show")
                .setCustom("position", position)
                .setCustom("durationMs", timeMs)
                .setCustom("feed_stat_info", stats)
                .build());
    }

    @Override
    public void onCommentClick(FeedPage<Video> feedPage) {
        if (listener != null) {
            listener.onCommentClick(feedPage);
        }
    }

    @Override
    public void onLikeClick(FeedPage<Video> feedPage) {
        if (listener != null) {
            listener.onLikeClick(feedPage);
        }
    }

    @Override
    public void onShareClick(FeedPage<Video> feedPage) {
        if (listener != null) {
            listener.onShareClick(feedPage);
        }
    }

    public void bindFeed(FeedViewHolder viewHolder, FeedPage feed) {
        // These tags are read back later: getFeed in the holders returns the page, and
        // onFeedViewed reads both tags.
        viewHolder.itemView.setTag(feed);
        viewHolder.itemView.setTag(R.id.tag_feed_position, viewHolder.getAdapterPosition());
        viewHolder.setListener(this);
        viewHolder.bind(feed);
        viewHolder.dotMenuView.setOnClickListener(v -> {
            onFeedViewClick(feed, v);
        });

    }

    private void onFeedViewClick(FeedPage feedPage, View view) {
        if (listener != null) {
            listener.onFeedViewClick(view, feedPage);
        }
    }

    @Override
    public void onActorClick(Profile profile, FeedPage feedPage) {
        dispatchActorClick(profile, feedPage);
    }

    @Override
    public void onAuthorClick(Profile profile, FeedPage feedPage) {
        dispatchActorClick(profile, feedPage);
    }

    private void dispatchActorClick(Profile actor, FeedPage feedPage) {
        // The click is logged even when no listener is set; the entity1 event carries the profile
        // id.
        ClickStats.logFeedClick(VideoEventType.entity1.toString(), feedPage.statInfo, actor.getId());
        if (listener != null) {
            // User is checked first and goes to onUserClick, and SimpleUser goes to onGroupClick.
            // Any other Profile type is only logged.
            if (actor instanceof User) {
                listener.onUserClick((User) actor, feedPage);
            } else if (actor instanceof SimpleUser) {
                listener.onGroupClick((SimpleUser) actor, feedPage);
            }
        }
    }

    private void dispatchActors(List<Profile> actors) {
        if (listener != null && actors.size() > 0) {
            // Profiles that are not User are dropped, so the list can be shorter than actors. For
            // example, two users and one group send a list of two.
            ArrayList<User> users = new ArrayList<>();
            for (Profile p : actors) {
                if (p instanceof User) {
                    users.add((User) p);
                }
            }
            listener.onActorsClick(users);
        }
    }

    /**
     * A single actor behaves like clicking that profile. With several, the click is
     * logged with an empty id and the User profiles are sent as a list.
     */
    @Override
    public void onMoreActorsClick(List<Profile> actors, FeedPage feedPage) {
        if (actors != null && actors.size() > 0) {
            if (actors.size() == 1) {
                dispatchActorClick(actors.get(0), feedPage);
            } else {
                ClickStats.logFeedClick(VideoEventType.entity2.toString(), feedPage.statInfo, "");
                dispatchActors(actors);
            }
        }
    }


    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    @Override
    public void submitItems(List<FeedPage> items) {
        // The list is cleared even when items is null, so null leaves the adapter empty, and the
        // whole list is redrawn.
        feedItems.clear();
        if (items != null) {
            feedItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches on deleteId with equals, so stored items need a non-null deleteId. Only the first match
     * is removed.
     */
    public void removeFeed(FeedPage feedPage) {
        for (int i = 0; i < feedItems.size();i++){
            if (feedItems.get(i).deleteId.equals(feedPage.deleteId)) {
                feedItems.remove(i);
                // Only that row is reported as removed. Position tags on other cards that are
                // still bound keep their old values until those cards are rebound.
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void releaseHolder(FeedViewHolder viewHolder) {
        // Called for every recycled holder, whatever its card kind.
        viewHolder.movieView.cardAdapter.clear();
    }

    public interface FeedAdapterListener {

        void onActorsClick(List<User> users);

        void onMovieClick(FeedPage feedPage);

        void onGroupClick(SimpleUser simpleUser, FeedPage feedPage);

        void onUserClick(User user, FeedPage feedPage);

        void onCommentClick(FeedPage<Video> feedPage);

        void onShareClick(FeedPage feedPage);

        void onLikesClick(LikeInfo likeInfo);

        void onLikeClick(FeedPage feedPage);

        void onFeedViewClick(View view, FeedPage feedPage);
    }
}
