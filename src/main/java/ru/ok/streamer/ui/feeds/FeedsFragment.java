/*
 * Shows feed pages as a scrolling list and turns taps on them into screens, likes, shares and menu
 * actions. ScrollListFragment drives loading through createLoader and createAdapter, and the
 * FeedAdapter built here reports taps back to this fragment as its listener. Handlers for a whole
 * feed item read the first entry of a FeedPage as its Video, and most return early when the
 * fragment has no activity before starting an activity, a service or a like request. refresh,
 * reached through Refreshable, reloads the list from the top.
 */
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

import ru.ok.feed.stream.model.FeedPage;
import ru.ok.comments.model.DiscussionInfo;
import ok.android.api.a.feeds.FeedLoader;
import ok.android.api.a.movies.ListResult;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ok.android.api.feed.DeleteFeedOperation;
import ok.android.counters.Counter;
import ok.android.counters.CounterType;
import ok.android.counters.CounterManager;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.model.SimpleUser;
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

public class FeedsFragment extends ScrollListFragment<FeedPage, FeedAdapter> implements FeedAdapter.FeedAdapterListener, Refreshable {

    /**
     * True only when the feed counter exists and holds a positive value; a missing counter counts
     * as no news.
     */
    private boolean hasNewFeedItems() {
        Counter feedCounter = CounterManager.getInstance().getCounter(CounterType.Feed);
        return feedCounter != null && feedCounter.value > 0;
    }

    public static FeedsFragment newInstance() {
        return new FeedsFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_base_recycle_empty_match_parent;
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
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
        // Reserves 7dp below each feed card, converted to pixels for the decoration.
        recyclerView.addItemDecoration(new FeedDividerDecoration(context, ViewUtils.dpToPxInt(context, 7)));
    }

    @Override
    public void onMovieClick(FeedPage feedItem) {
        FragmentActivity activity = getActivity();
        // Every handler here treats the first element of entries as the movie the feed item is
        // about.
        Video movie = (Video) feedItem.entries.get(0);

        // Without an activity the tap only logs instead of launching the player.
        if (movie != null && activity != null) {
            Log.d("FeedsFragment", "select video: " + movie.getTitle());

            // Logs the play click with the page's stat info before launching.
            ClickStats.logFeedClick("content.video.play", feedItem.statInfo, movie.id);

            PlayerActivity.Builder launcher = new PlayerActivity.Builder(movie.id, VideoSource.feed.name());
            // Passes an image tag sized to the screen width as the player background.
            launcher.setMovieBackground(movie.getTag(ViewUtils.screenWidth(getContext())));
            launcher.start(activity);
        } else {
            Log.d("FeedsFragment", "error select video");
        }
    }

    @Override
    public void onLikeClick(FeedPage feedItem) {
        if (getActivity() != null) {
            // Empty or missing entries and an absent auth token end the tap silently, so a user
            // without a token cannot like.
            if (feedItem.entries == null || feedItem.entries.size() <= 0) {
                return;
            }

            if (AccountUtils.hasNoAuthToken(getContext())) {
                return;
            }

            Video movie = (Video) feedItem.entries.get(0);
            LikeInfo likeSummary = movie.likeInfo;
            String likeId = likeSummary.likeId;
            // self tells whether the current user already likes the movie, so the same tap
            // toggles: liked goes to unlike, not liked goes to like, both keyed by the same
            // likeId.
            if (likeSummary.self) {
                ClickStats.logFeedClick("unlike", feedItem.statInfo, movie.id);
                LikeManager.getInstance().unlike(likeId);
            } else {
                ClickStats.logFeedClick("like", feedItem.statInfo, movie.id);
                LikeManager.getInstance().like(likeId);
            }
        }
    }

    @Override
    public void onShareClick(FeedPage feedItem) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Video movie = (Video) feedItem.entries.get(0);
        if (movie == null) return;
        // Sharing needs a permalink; without one the tap does nothing and no stat is logged.
        if (movie.permalink != null) {
            ShareUtils.shareText(activity, movie.permalink, movie.title);
            ClickStats.logFeedClick("reshare", feedItem.statInfo, movie.id);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every scroll listener added to the list, so none stays attached to the destroyed
        // view.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<FeedPage>> createLoader(Bundle extra) {
        // A null bundle or a missing ARG_REFRESH flag both mean a normal load rather than a
        // refresh.
        boolean onRefresh = extra != null && extra.getBoolean("ARG_REFRESH");
        return new FeedLoader(getActivity(), onRefresh);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    protected FeedAdapter createAdapter() {
        FeedAdapter adapter = new FeedAdapter();
        // The adapter calls back into this fragment for every tap handled below.
        adapter.setListener(this);
        return adapter;
    }

    @Override
    public void onUserClick(User user, FeedPage feedItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserProfileActivity.startWithoutSubscribers(activity, user.uid, user);
        }
    }

    @Override
    public void onGroupClick(SimpleUser group, FeedPage feedItem) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            GroupProfileActivity.open(activity, group.uid);
        }
    }

    @Override
    public void onLikesClick(LikeInfo likeSummary) {
        FragmentActivity activity = getActivity();
        // Opens the likers list only when there is at least one like; a null summary or a zero
        // count is ignored.
        if (activity != null && likeSummary != null && likeSummary.count > 0) {
            LikeUsersActivity.start(activity, likeSummary);
        }
    }

    @Override
    public void onCommentClick(FeedPage<Video> feedItem) {
        DiscussionInfo discussionInfo = feedItem.discussion;
        List<Video> items = feedItem.entries;

        // A movie whose status is ONLINE opens in the player with the keyboard enabled and the
        // feed_comment source; other statuses, or an empty list, fall through to the comments
        // screen.
        if (items.size() > 0) {
            Video movie = items.get(0);
            if (movie.status == MovieStatus.ONLINE) {
                PlayerActivity.Builder launcher = new PlayerActivity.Builder(movie.id, VideoSource.feed_comment.name());
                launcher.setMovieBackground(movie.getTag(ViewUtils.screenWidth(getContext())));
                launcher.enableKeyboard();
                launcher.start(getActivity());
                return;
            }
        }

        // Without discussion info nothing opens.
        if (discussionInfo != null) {
            CommentsActivity.start(getActivity(), discussionInfo.id, discussionInfo.type);
        }
    }

    @Override
    public void refresh() {
        // Called before the view exists, there is no list to scroll or reload.
        if (recyclerView == null) {
            return;
        }
        // Skips the reload unless the fragment is visible or the counter reports new items. Scrolling to
        // position 0 first keeps the refreshed list at its start.
        if (!isVisible() && !hasNewFeedItems()) {
            return;
        }
        recyclerView.scrollToPosition(0);
        onRefresh();
    }

    @Override
    public void onActorsClick(List<User> users) {
        String title = getResources().getString(R.string.likes_title);
        // The list is copied into an ArrayList before being handed to the dialog.
        UsersDialogFragment.newInstance(new ArrayList<>(users), title).show(getFragmentManager(), "UsersDialog");
    }

    @Override
    public void onFeedViewClick(View view, FeedPage feedItem) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Video movie = (Video) feedItem.entries.get(0);
        if (movie == null) return;

        final ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.ComplaintDialog);
        PopupMenu menu = new PopupMenu(ctw, view);
        Menu pop = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.feed, pop);

        String userId = AccountUtils.getUserId(getContext());
        // The complaint item is hidden when the signed-in user owns the movie or no auth token is
        // stored.
        if (TextUtils.equals(userId, movie.owner != null ? movie.owner.getId() : "") || AccountUtils.hasNoAuthToken(getContext())) {
            pop.findItem(R.id.menu_complaint).setVisible(false);
        }

        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_hide:
                    ((FeedAdapter) adapter).removeFeed(feedItem);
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
            // Every menu item, known or not, reports the click as handled.
            return true;
        });
        menu.show();
    }
}
