/*
 * List of top live streamers and groups with subscribe buttons, built on ScrollPagingFragment,
 * which supplies the recycler view, the adapter from createAdapter and the loader from
 * createLoader. A subscribe click runs on ThreadUtil.executor. There the current subscribed flag
 * picks a subscribe or unsubscribe request, and ApiClient executes it. Only on success does the UI
 * thread log the change and swap in a copy of the item with the flag flipped and the count changed
 * by one. Opening a user or group starts its profile activity.
 */
package ru.ok.streamer.ui.top;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.channels.LiveOwnersLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiException;
import ru.ok.request.BaseRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.view.SubscriptionsAdapter;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class TopStreamersFragment extends ScrollPagingFragment {

    /**
     * Static, so one listener, tagged with the top_streamers source, is shared by every instance
     * of this fragment. It is attached per view in onViewCreated and detached in onDestroyView.
     */
    private static final ScrollListener scrollListener =
            new ScrollListener(VideoSource.top_streamers.name());

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createSubscriptionsAdapter();
    }

    public static TopStreamersFragment newInstance() {
        return new TopStreamersFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        // Inside MainActivity the list gets 112 dp of bottom padding. clipToPadding false lets
        // items scroll through that padded area instead of being cut off at its edge.
        if (getActivity() instanceof MainActivity) {
            recyclerView.setPadding(0, 0, 0, UiUtils.dpToPx(getActivity(), 112));
            recyclerView.setClipToPadding(false);
        }
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clearOnScrollListeners removes every scroll listener on the recycler view, not only
        // scrollListener.
        recyclerView.clearOnScrollListeners();
    }

    protected SubscriptionsAdapter createSubscriptionsAdapter() {
        return new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionItemListener() {
            @Override
            public void onUserOpened(StreamerGroup userItem) {
                FragmentActivity activity = getActivity();
                // The click is only logged and the profile only opened when getActivity() returned an
                // activity.
                if (activity != null) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR,
                            ClickStats.ClickParam.open_user_profile_full,
                            VideoSource.top_streamers);
                    UserProfileActivity.startWithoutSubscribers(activity, userItem.getUser().uid, userItem.getUser());
                }
            }

            @Override
            public void onGroupOpened(GroupItem groupItem) {
                GroupProfileActivity.open(getActivity(), groupItem.getGroup().uid);
            }

            @Override
            public void onUserSubscribeClicked(StreamerGroup userItem) {
                // The request runs off the main thread; the lambda captures the clicked item
                // instance.
                ThreadUtil.executor.execute(() -> handleUserClick(userItem));
            }

            @Override
            public void onGroupSubscribeClicked(GroupItem groupItem) {
                ThreadUtil.executor.execute(() -> handleGroupClick(groupItem));
            }

            private void handleUserClick(StreamerGroup userItem) {
                sendUserSubscription(userItem);
            }

            private void handleGroupClick(GroupItem groupItem) {
                sendGroupSubscription(groupItem);
            }
        });
    }

    private void sendUserSubscription(final StreamerGroup streamerGroup) {
        // The request direction comes from the flag at send time: a subscribed item gets an
        // unsubscribe request, any other gets a subscribe request. User requests pass the user uid
        // with a null group id.
        BaseRequest request = streamerGroup.channel.subscribed ?
                new UnsubscribeByAlbumOwnerRequest(streamerGroup.getUser().uid, null,
                        ChannelsByOwnerRequest.ChannelType.LIVE) :
                new SubscribeByAlbumOwnerRequest(streamerGroup.getUser().uid, null,
                        ChannelsByOwnerRequest.ChannelType.LIVE);
        // The item changes only after a successful response. A failed request, or one that throws
        // ApiException, leaves the list as it was, and nothing retries it.
        if (executeRequest(request)) {
            ThreadUtil.runOnUiThread(() -> toggleUser(streamerGroup));
        }
    }

    private void toggleUser(final StreamerGroup streamerGroup) {
        applyUserToggle(streamerGroup);
    }

    private void sendGroupSubscription(final GroupItem groupItem) {
        // Mirrors sendUserSubscription, with the user slot null and the group uid in the second
        // argument.
        BaseRequest request = groupItem.channel.subscribed ?
                new UnsubscribeByAlbumOwnerRequest(null, groupItem.getGroup().uid,
                        ChannelsByOwnerRequest.ChannelType.LIVE) :
                new SubscribeByAlbumOwnerRequest(null, groupItem.getGroup().uid,
                        ChannelsByOwnerRequest.ChannelType.LIVE);
        if (executeRequest(request)) {
            ThreadUtil.runOnUiThread(() -> toggleGroup(groupItem));
        }
    }

    private void toggleGroup(final GroupItem groupItem) {
        applyGroupToggle(groupItem);
    }

    /**
     * Derives the new state from the old item rather than from the response. Example:
     * subscribed=false with 10 subscribers logs a subscribe and yields subscribed=true with 11,
     * and the reverse from 11 gives 10. The old item and a newly built one are then passed to the
     * adapter's replaceItem.
     */
    private void applyUserToggle(final StreamerGroup user) {
        int subscribers = user.channel.subscribersCount;
        boolean subscribed = user.channel.subscribed;
        if (!subscribed) {
            SubscriptionStats.logSubscribeUser(user.channel.ownerId);
        } else {
            SubscriptionStats.logUnsubscribeUser(user.channel.ownerId);
        }
        subscribers = subscribed ? subscribers - 1 : subscribers + 1;
        subscribed = !subscribed;
        StreamerGroup item = new StreamerGroup(user.getUser(),
                new Channel2(user.channel, subscribers, subscribed));
        ((SubscriptionsAdapter) adapter).replaceItem(user, item);
    }

    /**
     * Same toggle as applyUserToggle, but the stats are logged with the group uid instead of the
     * channel owner id.
     */
    private void applyGroupToggle(final GroupItem group) {
        int subscribers = group.channel.subscribersCount;
        boolean subscribed = group.channel.subscribed;
        if (!subscribed) {
            SubscriptionStats.logSubscribeChannel(group.getGroup().uid);
        } else {
            SubscriptionStats.logUnsubscribeChannel(group.getGroup().uid);
        }
        subscribers = subscribed ? subscribers - 1 : subscribers + 1;
        subscribed = !subscribed;
        GroupItem item = new GroupItem(group.getGroup(),
                new Channel2(group.channel, subscribers, subscribed));
        ((SubscriptionsAdapter) adapter).replaceItem(group, item);
    }


    /**
     * Only ApiException is caught and logged, giving false. Any other exception thrown by execute
     * propagates on the executor thread.
     */
    private boolean executeRequest(BaseRequest request) {
        try {
            return SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        } catch (ApiException e) {
            DebugLog.error(e);
        }
        return false;
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<FeedItem>> createLoader(Bundle savedInstanceState) {
        return new LiveOwnersLoader(getActivity(), 100);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.subscriptionUsersEmpty;
    }
}
