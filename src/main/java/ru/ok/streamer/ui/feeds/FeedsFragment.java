package ru.ok.streamer.ui.feeds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.utils.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.service.ApiService;

import app.feed.item.FeedItem;
import app.feed.model.DiscussionInfo;
import app.feed.videos.FeedVideosLoader;
import ok.android.api.a.movies.ListResult;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ok.android.api.feed.DeleteFeedOperation;
import j.a.counter.Counter;
import j.a.counter.CounterKind;
import j.a.counter.CounterManager;
import ru.ok.a.like.model.LikeInfo;
import core.client.model.profile.Group;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.MovieStatus;
import ui.list.ScrollListFragment;

import ru.ok.live.R;
import ru.ok.streamer.ui.comments.comments.CommentsActivity;
import ru.ok.streamer.ui.feeds.users.LikeUsersActivity;
import ru.ok.streamer.ui.feeds.users.UsersDialogFragment;
import ru.ok.streamer.ui.likes.LikeManager;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ComplaintMovieDialog;
import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Feed screen. It lists feed items and handles the adapter's callbacks for playing, liking,
 * sharing, profiles, comments and the per-item menu.
 */
public class FeedsFragment extends ScrollListFragment<FeedItem, FeedAdapter> implements FeedAdapter.FeedListener, Refreshable {

    /**
     * True only when the Feed counter exists and its count is positive. refresh() relies on this
     * to skip a reload when nothing new has arrived.
     */
    private boolean hasNewFeedItems() {
        Counter feedCounter = CounterManager.getInstance().getCounter(CounterKind.Feed);
        return feedCounter != null && feedCounter.count > 0;
    }

    public static FeedsFragment newInstance() {
        return new FeedsFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_base_recycle_empty_match_parent;
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyType() {
        return EmptyStates.feedNotFound;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        // The gap between feed items is 7 dp, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new FeedDividerDecoration(context, ViewUtils.dpToPxInt(context, 7)));
    }

    @Override
    public void onMovieSelected(FeedItem feedItem) {
        FragmentActivity activity = getActivity();
        // Every handler here treats the first element of items as the movie the feed item is
        // about.
        Video movie = (Video) feedItem.items.get(0);

        if (movie != null && activity != null) {
            Log.d("FeedsFragment", "select video: " + movie.getName());

            ClickStats.logFeedClick("content.video.play", feedItem.statInfo, movie.id);

            PlayerActivity.PlayerLauncher launcher = new PlayerActivity.PlayerLauncher(movie.id, VideoSource.feed);
            launcher.setMovieBackground(movie.getPreviewUrl(ViewUtils.screenWidth(getContext())));
            launcher.start(activity);
        } else {
            Log.d("FeedsFragment", "error select video");
        }
    }

    @Override
    public void onLikeClick(FeedItem feedItem) {
        if (getActivity() != null) {
            // Stops on null or empty items, and when there is no auth token, so a user without a
            // session never sends a like request.
            if (feedItem.items == null || feedItem.items.size() <= 0) {
                return;
            }

            if (AccountUtils.hasNoAuthToken(getContext())) {
                return;
            }

            Video movie = (Video) feedItem.items.get(0);
            LikeInfo likeSummary = movie.likeSummary;
            String likeId = likeSummary.likeId;
            // The current liked flag picks the direction. Liked sends unlike, otherwise like, and
            // both use the same likeId.
            if (likeSummary.liked) {
                ClickStats.logFeedClick("unlike", feedItem.statInfo, movie.id);
                LikeManager.getInstance().unlike(likeId);
            } else {
                ClickStats.logFeedClick("like", feedItem.statInfo, movie.id);
                LikeManager.getInstance().like(likeId);
            }
        }
    }

    @Override
    public void onShareClick(FeedItem feedItem) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Video movie = (Video) feedItem.items.get(0);
        if (movie == null) return;
        // With no share URL, nothing is shared and no click is logged.
        if (movie.shareUrl != null) {
            ShareUtils.shareText(activity, movie.shareUrl, movie.title);
            ClickStats.logFeedClick("reshare", feedItem.statInfo, movie.id);
        }
    }

    @Override
    public void d0() {
        super.d0();
        // Clears the scroll listeners so none stay attached to recyclerView after this call.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void f0() {
        super.f0();
    }

    @Override
    public void g0() {
        super.g0();
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<FeedItem>> createLoader(Bundle extra) {
        // The refresh flag comes from ARG_REFRESH in the loader bundle. A null bundle means a
        // normal load.
        boolean onRefresh = extra != null && extra.getBoolean("ARG_REFRESH");
        return new FeedVideosLoader(getActivity(), onRefresh);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    protected FeedAdapter createAdapter() {
        FeedAdapter adapter = new FeedAdapter();
        adapter.setListener3(this);
        return adapter;
    }

    @Override
    public void onMovieClick(User user, FeedItem feedItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserProfileActivity.start(activity, user.id, user);
        }
    }

    @Override
    public void onCollectionClick(Group group, FeedItem feedItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            GroupProfileActivity.start(activity, group.id);
        }
    }

    @Override
    public void onLikeClickData(LikeInfo likeSummary) {
        FragmentActivity activity = getActivity();
        // The likers screen opens only when there is at least one like.
        if (activity != null && likeSummary != null && likeSummary.count > 0) {
            LikeUsersActivity.start(activity, likeSummary);
        }
    }

    @Override
    public void onCommentOpen(FeedItem<Video> feedItem) {
        DiscussionInfo discussionInfo = feedItem.discussion;
        List<Video> items = feedItem.items;

        // An online movie opens the player with the keyboard up for commenting and returns.
        // Otherwise the comments screen opens, and only when discussion info exists.
        if (items.size() > 0) {
            Video movie = items.get(0);
            if (movie.status == MovieStatus.ONLINE) {
                PlayerActivity.PlayerLauncher launcher = new PlayerActivity.PlayerLauncher(movie.id, VideoSource.feed_comment);
                launcher.setMovieBackground(movie.getPreviewUrl(ViewUtils.screenWidth(getContext())));
                launcher.setOpenKeyboard();
                launcher.start(getActivity());
                return;
            }
        }

        feedItem.items.get(0);

        if (discussionInfo != null) {
            CommentsActivity.start(getActivity(), discussionInfo.id, discussionInfo.type);
        }
    }

    @Override
    public void refresh() {
        if (recyclerView == null) {
            return;
        }
        // Skips the reload unless Z() is true or the counter reports new items. Scrolling to
        // position 0 first keeps the refreshed list at its start.
        if (!Z() && !hasNewFeedItems()) {
            return;
        }
        recyclerView.scrollToPosition(0);
        onRefresh();
    }

    @Override
    public void onMoviesListed(List<User> users) {
        String title = getResources().getString(R.string.likes_title);
        // The users are copied into a new ArrayList before being handed to the dialog.
        UsersDialogFragment.newInstance(new ArrayList<>(users), title).show(getFragmentManager(), "UsersDialog");
    }

    @Override
    public void onMenuClick(View view, FeedItem feedItem) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Video movie = (Video) feedItem.items.get(0);
        if (movie == null) return;

        final ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.ComplaintDialog);
        PopupMenu menu = new PopupMenu(ctw, view);
        Menu pop = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.feed, pop);

        String userId = AccountUtils.getUserId(getContext());
        // The complaint entry is hidden for the account's own movies (owner id equal to the
        // account user id) and when there is no auth token.
        if (TextUtils.equals(userId, movie.owner != null ? movie.owner.getId() : "") || AccountUtils.hasNoAuthToken(getContext())) {
            pop.findItem(R.id.menu_complaint).setVisible(false);
        }

        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_hide:
                    ((FeedAdapter) adapter).removeItem(feedItem);
                    if (!TextUtils.isEmpty(feedItem.deleteId)) {
                        Bundle bundle = DeleteFeedOperation.buildArgs(feedItem.deleteId, null);
                        Intent hide = new Intent(activity, ApiService.class);
                        hide.putExtras(bundle);
                        activity.startService(hide);
                    }
                    return true;
                case R.id.menu_complaint:
                    ComplaintMovieDialog.newInstance(movie.id).show(getFragmentManager(), "ComplainMovieDialog");
                    return true;
            }
            // Any other menu item is also reported as handled.
            return true;
        });
        menu.show();
    }
}
