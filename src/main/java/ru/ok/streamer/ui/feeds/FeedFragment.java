/*
 * Shows a paged feed of video cards in a vertical list and turns each card action into navigation,
 * stats logging or an API request. The base paging fragment takes its adapter, layout manager,
 * loader and empty view type from the overrides here. createFeedAdapter sets this fragment as the
 * adapter's listener, so every card callback lands in one of the on...Click methods, which treat a
 * page's first entry as a Video. Hiding a card removes it from the adapter and from the loader
 * with id 0, then queues a delete request through ApiService when the page has a deleteId.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.a.feeds.FeedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.api.feed.DeleteFeedOperation;
import ok.android.api.service.ApiService;
import ok.android.counters.Counter;
import ok.android.counters.CounterManager;
import ok.android.counters.CounterType;
import ok.android.utils.ShareUtils;

import ru.ok.live.R;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.comments.comments.CommentsActivity;
import ru.ok.streamer.ui.feeds.users.LikeUsersActivity;
import ru.ok.streamer.ui.feeds.users.UsersDialogFragment;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ComplaintMovieDialog;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class FeedFragment extends ScrollPagingFragment implements FeedRefreshListener, FeedAdapter.FeedAdapterListener {


    /**
     * Delegates to createFeedAdapter, the hook that returns the FeedAdapter with this fragment set
     * as its listener.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createFeedAdapter();
    }

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getContext();
        // Every row gets a 7 dp gap below it, and FeedItemDecoration also paints its divider into
        // that gap.
        recyclerView.addItemDecoration(new FeedItemDecoration(ctx, UiUtils.dpToPx(ctx, 7)));
        // The bottom padding equals the bottom bar height, as on the Top tab: the last row rises above the bar.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_full_height));
        // With clipping to padding turned off, rows scroll through the padded strip instead of
        // being cut off at its edge.
        recyclerView.setClipToPadding(false);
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
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every scroll listener on the list, whoever added it, so none stays attached once
        // the view is gone.
        recyclerView.clearOnScrollListeners();
    }

    /**
     * Each call builds a fresh FeedAdapter and registers this fragment for its card callbacks.
     */
    protected FeedAdapter createFeedAdapter() {
        FeedAdapter adapter = new FeedAdapter();
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }


    @Override
    protected androidx.loader.content.Loader<ListResult<FeedPage>> createLoader(Bundle args) {
        // Null args or a missing "ARG_REFRESH" flag give false, so only an explicit refresh
        // request sets the loader's pull flag.
        final boolean pull = args != null && args.getBoolean("ARG_REFRESH");
        return new FeedLoader(getActivity(), pull);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.feedNotFound;
    }

    @Override
    public void onUserClick(User entry, FeedPage feed) {
        FragmentActivity activity = getActivity();
        // getActivity() returns null once the fragment is detached, and the click is then dropped.
        if (activity != null) {
            UserProfileActivity.startWithoutSubscribers(activity, entry.uid, entry);
        }
    }

    @Override
    public void onGroupClick(SimpleUser group, FeedPage feed) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            GroupProfileActivity.open(activity, group.uid);
        }
    }

    @Override
    public void onMovieClick(FeedPage feed) {
        FragmentActivity activity = getActivity();
        Video video = (Video) feed.entries.get(0);
        if (video != null && activity != null) {
            Log.d("FeedsFragment", "select video: " + video.getTitle());
            // The play click is logged with the page's statInfo and the video id before the
            // player opens.
            ClickStats.logFeedClick("content.video.play", feed.statInfo, video.id);
            // The player is tagged with the feed source and gets as its background what
            // video.getTag returns for the current screen width.
            new PlayerActivity.Builder(video.id, VideoSource.feed.name())
                    .setMovieBackground(video.getTag(UiUtils.getScreenWidth(getContext())))
                    .start(activity);
        } else
            Log.d("FeedsFragment", "error select video");
    }

    @Override
    public void onLikesClick(LikeInfo like) {
        FragmentActivity activity = getActivity();
        // The likers screen opens only for a non-null LikeInfo with at least one like; a count of
        // zero does nothing.
        if(activity != null && like != null && like.count > 0){
            LikeUsersActivity.start(activity,like);
        }
    }


    @Override
    public void onCommentClick(FeedPage<Video> feed) {
        DiscussionInfo discussion = feed.discussion;

        List<Video> list = feed.entries;
        // An ONLINE first video opens in the player with the keyboard enabled and source
        // feed_comment, and the method returns there; any other status, or an empty page, falls
        // through to the discussion screen.
        if (list.size() > 0) {
            Video video = list.get(0);
            if (video.status == MovieStatus.ONLINE) {
                new PlayerActivity.Builder(video.id, VideoSource.feed_comment.name())
                        .setMovieBackground(video.getTag(UiUtils.getScreenWidth(getContext())))
                        .enableKeyboard()
                        .start(getActivity());
                return;
            }
        }
        // With no discussion and no online video, the click does nothing.
        if (discussion != null) {
            CommentsActivity.start(getActivity(), discussion.id, discussion.type);
        }
    }

    @Override
    public void onShareClick(FeedPage feed) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Video video = (Video) feed.entries.get(0);
            // Sharing needs a permalink; the permalink is shared with the title passed alongside
            // it, and the reshare click is logged after the share is started.
            if (video != null && video.permalink != null) {
                ShareUtils.shareText(activity, video.permalink, video.title);
                ClickStats.logFeedClick("reshare", feed.statInfo, video.id);
            }
        }
    }

    @Override
    public void onLikeClick(FeedPage feed) {
        // Liking is skipped without an activity, with a null or empty entry list, or when the
        // stored auth token is empty.
        if (getActivity() == null || feed.entries == null || feed.entries.size() <= 0 || AccountUtils.isAuthTokenEmpty(getContext())) {
            return;
        }
        Video video = (Video) feed.entries.get(0);
        // The like request uses likeInfo.likeId, while the stats lines log the video id.
        String vid = video.likeInfo.likeId;

        // A true likeInfo.self sends unlike and false sends like; the same flag picks the logged
        // action name.
        if (video.likeInfo.self) {
            ClickStats.logFeedClick("unlike", feed.statInfo, video.id);
            LikeActionManager.getInstance().unlike(vid);
        } else {
            ClickStats.logFeedClick("like", feed.statInfo, video.id);
            LikeActionManager.getInstance().like(vid);
        }
    }

    @Override
    public void onRefresh() {
        // Scrolls to the top and reloads only when isVisible() holds or the Feed counter shows pending
        // items. Otherwise the refresh request is dropped.
        if (recyclerView != null && (isVisible() || hasPendingFeed())) {
            // The list is put back at the top before super.onRefresh() runs.
            recyclerView.scrollToPosition(0);
            super.onRefresh();
        }
    }

    private boolean hasPendingFeed() {
        // A missing Feed counter counts as no pending items, and so does a value of zero or below.
        Counter feed = CounterManager.getInstance().getCounter(CounterType.Feed);
        return feed != null && feed.value > 0;
    }

    @Override
    public void onActorsClick(List<User> users) {
        // The users are copied into a new ArrayList for the dialog, which gets the likes title and
        // is shown under the tag "UsersDialog".
        UsersDialogFragment.newInstance(new ArrayList<User>(users), getResources().getString(R.string.likes_title)).show(getFragmentManager(), "UsersDialog");
    }

    @Override
    public void onFeedViewClick(View view, final FeedPage feed) {
        final Activity activity = getActivity();
        if (activity != null) {
            final Video video = (Video) feed.entries.get(0);
            if (video != null) {
                // The popup takes the ComplaintDialog style through a ContextThemeWrapper around
                // the activity.
                ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.ComplaintDialog);
                PopupMenu popup = new PopupMenu(ctw, view);
                Menu menu = popup.getMenu();
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.feed, menu);
                // The complaint item is hidden when the signed-in user id equals the video owner's
                // id, or when the auth token is empty. For example, a user id "123" and an owner
                // id "123" hide it. A null owner is compared as an empty string.
                if (TextUtils.equals(AccountUtils.getUserId(getContext()), video.owner != null ? video.owner.getId() : "") || AccountUtils.isAuthTokenEmpty(getContext())) {
                    menu.findItem(R.id.menu_complaint).setVisible(false);
                }
                // The lambda captures video, feed and activity, so the selection handler acts on
                // the card that opened this menu.
                popup.setOnMenuItemClickListener(item -> onFeedMenuItemSelected(video, feed, activity, item));
                popup.show();
            }
        }
    }

    private boolean onFeedMenuItemSelected(Video video, FeedPage feed, Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_complaint:
                // The complaint dialog is built for this card's video id.
                ComplaintMovieDialog.newInstance(video.id).show(getFragmentManager(), "ComplainMovieDialog");
                break;
            // Hiding removes the page from both the adapter and the loader with id 0 so the two
            // hold the same list; the cast expects that loader to be a FeedLoader.
            case R.id.menu_hide:
                ((FeedAdapter) adapter).removeFeed(feed);
                ((FeedLoader) getLoaderManager().<ListResult<FeedPage>>getLoader(0)).remove(feed);
                // The server-side delete is requested only when the page has a deleteId; otherwise
                // the card disappears only on this device.
                if (!TextUtils.isEmpty(feed.deleteId)) {
                    Bundle args = DeleteFeedOperation.buildArgs(feed.deleteId, null);
                    // The request reaches ApiService as an Intent carrying DeleteFeedOperation's
                    // arguments, built with null as their second value.
                    Intent intent = new Intent(activity, ApiService.class);
                    intent.putExtras(args);
                    activity.startService(intent);
                }
                break;
        }
        // Returns true for every item, so the menu click always counts as handled.
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_base_recycle_empty_match_parent;
    }
}
