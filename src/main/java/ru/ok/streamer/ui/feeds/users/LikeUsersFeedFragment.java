/*
 * Shows a paged list of the users who liked an item and lets the viewer subscribe to or
 * unsubscribe from each user's or group's live channel. The list comes from LikeUsersLoader, built
 * from the LikeInfo kept in the fragment arguments. A subscribe click from the
 * SubscriptionsAdapter runs on ThreadUtil.executor. There the subscribe or unsubscribe request is
 * sent, and for users the channel is fetched again. The row update is then posted to the UI
 * thread, where stats are logged and the adapter item is replaced. The update reads the old item's
 * subscribed flag, so it must run before the replacement.
 */
package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.net.error.ApiException;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.request.BaseRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.app.channel.ChannelParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.profile.view.SubscriptionsAdapter;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class LikeUsersFeedFragment extends ScrollPagingFragment {

    /**
     * A single static listener, tagged with the like_users source name, shared by every instance;
     * it is attached in onViewCreated and removed in onDestroyView.
     */
    private final static ScrollListener likeUsersScrollListener = new ScrollListener(VideoSource.like_users.name());

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createProfileAdapter();
    }

    /**
     * The LikeInfo is stored under "likeSummary" and read back by getLikeSummary when the loader
     * is created.
     */
    public static LikeUsersFeedFragment newInstance(LikeInfo likeSummary) {
        LikeUsersFeedFragment result = new LikeUsersFeedFragment();
        Bundle args = new Bundle();
        args.putParcelable("likeSummary", likeSummary);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        recyclerView.addOnScrollListener(likeUsersScrollListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every scroll listener from the view being destroyed, including the shared static
        // one, so it is not left attached to this view.
        recyclerView.clearOnScrollListeners();
    }

    protected SubscriptionsAdapter createProfileAdapter() {
        return new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionItemListener() {
            @Override
            public void onUserOpened(StreamerGroup userItem) {

                FragmentActivity activity = getActivity();
                // The fragment may already be detached; in that case the click is ignored and
                // nothing is logged.
                if(activity != null) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.like_users);

                    UserProfileActivity.startWithoutSubscribers(activity, userItem.getUser().uid, userItem.getUser());
                }
            }

            @Override
            public void onGroupOpened(GroupItem groupItem) {
                GroupProfileActivity.open(getActivity(), groupItem.getGroup().uid);
            }

            private void applyUserLike(StreamerGroup userItem) {
                loadLiveChannel(userItem);
            }

            @Override
            public void onUserSubscribeClicked(final StreamerGroup userItem) {
                // The subscription and channel requests block, so they run on the executor instead
                // of the UI thread.
                ThreadUtil.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyUserLike(userItem);
                    }
                });
            }

            private void applyGroupLike(GroupItem groupItem) {
                loadGroupChannel(groupItem);
            }

            @Override
            public void onGroupSubscribeClicked(final GroupItem groupItem) {
                ThreadUtil.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyGroupLike(groupItem);
                    }
                });
            }
        });
    }

    private LikeInfo getLikeSummary() {
        return getArguments().getParcelable("likeSummary");
    }

    /**
     * Runs on the executor thread. It sends an unsubscribe when the user's live channel is
     * currently subscribed, otherwise a subscribe, including when the row has no channel. Only
     * after success does it fetch the user's live channels with all fields and use the first one.
     * If the request fails, returns no channels or throws, the method returns early, so neither
     * the row nor the stats are updated.
     */
    private void loadLiveChannel(final StreamerGroup userItem) {
        BaseRequest subscription;

        if(userItem.channel != null && userItem.channel.subscribed) {
            subscription = new UnsubscribeByAlbumOwnerRequest(userItem.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        } else {
            subscription = new SubscribeByAlbumOwnerRequest(userItem.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        // False on an ApiException or when the response is not reported as a success; the row then
        // keeps its old state.
        boolean execute = execute(subscription);

        if(!execute) {
            return;
        }

        ChannelsByOwnerRequest channelsRequest = new ChannelsByOwnerRequest(userItem.getUser().uid, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.values());
        Channel2 channel;
        try {
            JSONObject response = ApiClient.getInstance().execute(channelsRequest).getJsonObject();
            JSONArray channels = response.optJSONArray("channels");
            if(channels == null || channels.length() <= 0) {
                return;
            }
            // Only the first channel is used; the request asks for LIVE channels of this one user.
            JSONObject json = channels.getJSONObject(0);
            channel = new ChannelParser(json).parse();

        } catch (ApiException e) {
            DebugLog.error(e);
            return;
        } catch (JSONException e) {
            DebugLog.error(e);
            return;
        }

        // The channel variable is assigned exactly once, because every catch returns, which lets
        // the lambda capture it; the adapter is only touched on the UI thread.
        ThreadUtil.runOnUiThread(() -> onChannelLoaded(userItem, channel));
    }

    private void onChannelLoaded(StreamerGroup userItem, Channel2 channel) {
        updateUserLike(userItem, channel);
    }

    /**
     * Same subscribe or unsubscribe choice as for users, but with the group id as owner and no
     * channel fetch afterwards. The row is updated locally in updateGroupLike.
     */
    private void loadGroupChannel(final GroupItem groupItem) {
        BaseRequest subscription;

        if(groupItem.channel != null && groupItem.channel.subscribed) {
            subscription = new UnsubscribeByAlbumOwnerRequest(null, groupItem.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE);
        } else {
            subscription = new SubscribeByAlbumOwnerRequest(null, groupItem.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        boolean execute = execute(subscription);

        if(!execute) {
            return;
        }

        ThreadUtil.runOnUiThread(() -> toggleGroupLike(groupItem));
    }

    private void toggleGroupLike(GroupItem groupItem) {
        updateGroupLike(groupItem);
    }

    /**
     * Stats are logged from the state before the toggle, so no channel or a channel that is not
     * self means a subscribe just happened. The row is replaced whenever a channel was fetched.
     */
    private void updateUserLike(StreamerGroup userItem, Channel2 channel) {
        if(userItem.channel == null || !userItem.channel.subscribed) {
            SubscriptionStats.logSubscribeUser(userItem.getUser().uid);
        } else {
            SubscriptionStats.logUnsubscribeUser(userItem.getUser().uid);
        }
        if(channel != null) {
            // Pairs the same user with the freshly fetched channel, so the row shows the server's
            // subscription state and counts.
            StreamerGroup newUser = new StreamerGroup(userItem.getUser(), channel);
            ((SubscriptionsAdapter) adapter).replaceItem(userItem, newUser);
        }
    }

    /**
     * Computes the new state from the old one. For example, with 10 subscribers and a subscribed
     * channel it logs an unsubscribe and builds a channel with 9 and subscribed false. With 10 and
     * not subscribed it gives 11 and true. With no channel it starts from 0, gives 1 and true, and
     * passes null as the source channel.
     */
    private void updateGroupLike(GroupItem groupItem) {
        int likeCount = 0;

        if(groupItem.channel != null)
            likeCount = groupItem.channel.subscribersCount;

        // True when the group's channel is currently subscribed, before the toggle.
        boolean self = groupItem.channel != null && groupItem.channel.subscribed;

        if(!self) {
            SubscriptionStats.logSubscribeChannel(groupItem.getGroup().uid);
        } else {
            SubscriptionStats.logUnsubscribeChannel(groupItem.getGroup().uid);
        }

        likeCount = self ? likeCount - 1 : likeCount + 1;
        GroupItem newGroup = new GroupItem(groupItem.getGroup(), new Channel2(groupItem.channel, likeCount, !self));

        ((SubscriptionsAdapter) adapter).replaceItem(groupItem, newGroup);
    }

    /**
     * Blocking call used only from the executor thread; true only when SuccessUtils reports
     * success, and any ApiException is logged and turned into false.
     */
    private boolean execute(BaseRequest request) {
        try {
            return SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        } catch (ApiException e) {
            DebugLog.error(e);
            return false;
        }
    }

    @Override
    protected Loader<ListResult<FeedItem>> createLoader(Bundle args) {
        // Pages of 30 users are requested.
        return new LikeUsersLoader(getActivity(), getLikeSummary(), 30);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.likesUsersEmpty;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }
}
