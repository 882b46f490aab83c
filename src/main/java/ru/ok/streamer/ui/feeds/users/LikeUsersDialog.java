package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ResponseUtils;
import app.channel.ChannelParser;
import ru.ok.android.util2.ThreadUtil;
import ok.android.client.ApiClient;
import ru.ok.request.BaseRequest;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import app.subscriptions.SubscriptionsAdapter;
import ok.android.api.a.movies.ListResult;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.net.error.ApiException;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.like.model.LikeInfo;
import core.client.model.video.channel.ChannelItem;
import core.client.model.video.channel.StreamerInfo;
import core.client.model.video.channel.StreamerItem;
import core.client.model.video.channel.UserItem;
import ui.list.ScrollListFragment;

import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;
import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Lists the users who liked an item, each with their live channel info. Users and group channels
 * can be subscribed to or unsubscribed from here.
 */
public class LikeUsersDialog extends ScrollListFragment<StreamerItem, SubscriptionsAdapter> {

    /**
     * Static, so one listener instance is shared by every instance of this fragment.
     */
    private static final ScrollListener scrollListener3 = new ScrollListener(VideoSource.like_users);

    private LikeInfo getLikeSummary() {
        Bundle arguments = getArguments();
        // The key must match the one written in newInstance.
        return arguments.getParcelable("likeSummary");
    }

    public static LikeUsersDialog newInstance(LikeInfo likeSummary) {
        LikeUsersDialog fragment = new LikeUsersDialog();
        Bundle args = new Bundle();
        args.putParcelable("likeSummary", likeSummary);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on ThreadUtil.executor. The blocking request is sent there, and the list changes only
     * on success and only on the main thread. The group owner id goes in the second argument.
     */
    private void onLikeClicked(final ChannelItem channelItem) {
        BaseRequest r;
        if (channelItem.info.subscribed) {
            r = new UnsubscribeByAlbumOwnerRequest(null, channelItem.getOwner().id, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        } else {
            r = new SubscribeByAlbumOwnerRequest(null, channelItem.getOwner().id, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        }

        boolean isSuccess = executeRequest(r);

        if (isSuccess) {
            ThreadUtil.runOnMainThread(() -> toggleLike(channelItem));
        }
    }

    /**
     * Changes the adapter, so it must run on the main thread. It flips subscribed and moves the
     * count by one. For example, 10 subscribers while not subscribed becomes 11 and subscribed.
     */
    private void toggleLike(ChannelItem item) {
        // Missing info counts as 0 subscribers and not subscribed, so a first subscribe shows 1.
        int subscribers = item.info != null ? item.info.subscribersCount : 0;
        boolean isLiked = item.info != null && item.info.subscribed;

        if (!isLiked) {
            SubscriptionStats.logSubscribeChannel(item.getOwner().id);
        } else {
            SubscriptionStats.logUnsubscribeChannel(item.getOwner().id);
        }

        if (isLiked) {
            subscribers--;
        } else {
            subscribers++;
        }

        ChannelItem newItem = new ChannelItem(item.getOwner(),
                new StreamerInfo(item.info, subscribers, !isLiked));
        adapter.replaceItem(item, newItem);
    }

    /**
     * Runs on the executor. The user's owner id goes in the first argument. After success, fresh
     * channel info is fetched from the server instead of adjusting counts locally.
     */
    private void loadChannel(final UserItem userItem) {
        BaseRequest r;

        if (userItem.info != null && userItem.info.subscribed) {
            r = new UnsubscribeByAlbumOwnerRequest(userItem.getOwner().id, null, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        } else {
            r = new SubscribeByAlbumOwnerRequest(userItem.getOwner().id, null, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        }

        boolean isSuccess = executeRequest(r);

        if (isSuccess) {
            final ChannelsByOwnerRequest req = new ChannelsByOwnerRequest(userItem.getOwner().id,
                    ChannelsByOwnerRequest.ChannelOwnerType.LIVE, ChannelField.values());

            try {
                JSONObject obj = ApiClient.getInstance().send(req).getObject();
                final JSONArray channelsJSON = obj.optJSONArray("channels");
                // Only the first returned channel is used. A missing or empty array, or an API or
                // JSON error, leaves the row unchanged.
                if (channelsJSON != null && channelsJSON.length() > 0) {
                    final JSONObject ch = channelsJSON.getJSONObject(0);
                    final StreamerInfo channelInfo = new ChannelParser(ch).parseChannel();
                    ThreadUtil.runOnMainThread(() -> applyChannel(userItem, channelInfo));
                }
            } catch (ApiException | JSONException e) {
            }
        }
    }

    private void applyChannel(UserItem userItem, StreamerInfo channelInfo) {
        // The local subscription cache is toggled from the state the item had before the request.
        boolean isLiked = userItem.info != null && userItem.info.subscribed;

        if (!isLiked) {
            SubscriptionStats.logSubscribeUser(userItem.getOwner().id);
        } else {
            SubscriptionStats.logUnsubscribeUser(userItem.getOwner().id);
        }

        // The row is replaced only when the old item carried info.
        if (userItem.info != null) {
            UserItem newItem = new UserItem(userItem.getOwner(), channelInfo);
            adapter.replaceItem(userItem, newItem);
        }
    }

    /**
     * Returns false on ApiException instead of throwing, so callers simply skip the update.
     */
    private boolean executeRequest(BaseRequest r) {
        boolean isSuccess = false;
        try {
            isSuccess = ResponseUtils.isSuccess(ApiClient.getInstance().send(r));
        } catch (ApiException e) {
        }
        return isSuccess;
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyType() {
        return EmptyStates.likesUsers;
    }

    @Override
    protected void showLoading() {
        super.showLoading();
    }

    @Override
    public void d0() {
        super.d0();
        recyclerView.clearOnScrollListeners();
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<StreamerItem>> createLoader(Bundle extra) {
        // Likers are requested in pages of 30.
        return new LikeUsersLoader(getActivity(), getLikeSummary(), 30);
    }

    @Override
    protected SubscriptionsAdapter createAdapter() {
        return new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionsCallback() {
            @Override
            public void onProfileClick(UserItem userItem) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.top_streamers);
                    UserProfileActivity.start(activity, userItem.getOwner().id, userItem.getOwner());
                }
            }

            @Override
            public void onSubscribeClick(final UserItem userItem) {
                // The network work runs on the executor, off the main thread.
                ThreadUtil.executor.execute(() -> loadChannel(userItem));
            }

            @Override
            public void onGroupSubscribeClick(ChannelItem channelItem) {
                ThreadUtil.executor.execute(() -> onLikeClicked(channelItem));
            }

            @Override
            public void onGroupProfileClick(ChannelItem item) {
                GroupProfileActivity.start(getActivity(), item.getOwner().id);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity()));
        recyclerView.addOnScrollListener(scrollListener3);
    }
}
