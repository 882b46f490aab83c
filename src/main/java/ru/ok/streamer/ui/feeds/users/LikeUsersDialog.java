/*
 * Lists the users and groups behind a like summary and lets the viewer subscribe to or unsubscribe
 * from their live channels. The LikeInfo travels in the fragment arguments from newInstance to
 * createLoader, which hands it to LikeUsersLoader. Taps on subscribe buttons move to
 * ThreadUtil.executor, send the request through ApiClient, and only on success post back to the
 * main thread to replace the row in the SubscriptionsAdapter. Failed requests leave the row as it
 * was.
 */
package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.response.SuccessUtils;
import ru.ok.app.channel.ChannelParser;
import ru.ok.android.util2.ThreadUtil;
import ok.android.client.ApiClient;
import ru.ok.request.BaseRequest;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.ui.profile.view.SubscriptionsAdapter;
import ok.android.api.a.movies.ListResult;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.net.error.ApiException;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ui.list.ScrollListFragment;

import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;
import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class LikeUsersDialog extends ScrollListFragment<FeedItem, SubscriptionsAdapter> {

    /**
     * Static, so one listener is shared by every instance; onDestroyView detaches it from the old
     * list.
     */
    private static final ScrollListener statsScrollListener = new ScrollListener(VideoSource.like_users);

    private LikeInfo getLikeSummary() {
        Bundle arguments = getArguments();
        // Relies on the arguments set by newInstance.
        return arguments.getParcelable("likeSummary");
    }

    public static LikeUsersDialog newInstance(LikeInfo likeSummary) {
        LikeUsersDialog fragment = new LikeUsersDialog();
        Bundle args = new Bundle();
        args.putParcelable("likeSummary", likeSummary);
        fragment.setArguments(args);
        return fragment;
    }

    private void toggleGroupSubscription(final GroupItem channelItem) {
        // Runs on a background thread: the current subscribed flag decides between unsubscribe and
        // subscribe, and a missing channel is treated as not subscribed.
        BaseRequest r;
        if (channelItem.channel != null && channelItem.channel.subscribed) {
            r = new UnsubscribeByAlbumOwnerRequest(null, channelItem.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE);
        } else {
            r = new SubscribeByAlbumOwnerRequest(null, channelItem.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        boolean isSuccess = executeRequest(r);

        if (isSuccess) {
            ThreadUtil.runOnMainThread(() -> applyGroupToggle(channelItem));
        }
    }

    private void applyGroupToggle(GroupItem item) {
        // Builds the new row locally from the old one instead of refetching: the count moves by
        // one and the flag flips. Example: subscribed with 10 subscribers gives 9 and
        // unsubscribed; unsubscribed with 10 gives 11 and subscribed.
        int subscribers = item.channel != null ? item.channel.subscribersCount : 0;
        boolean subscribed = item.channel != null && item.channel.subscribed;

        // The stat is chosen from the state before the toggle, so not subscribed logs a subscribe.
        if (!subscribed) {
            SubscriptionStats.logSubscribeChannel(item.getGroup().uid);
        } else {
            SubscriptionStats.logUnsubscribeChannel(item.getGroup().uid);
        }

        if (subscribed) {
            subscribers--;
        } else {
            subscribers++;
        }

        GroupItem newItem = new GroupItem(item.getGroup(),
                new Channel2(item.channel, subscribers, !subscribed));
        // replaceItem swaps the old row object for the new one in the adapter.
        adapter.replaceItem(item, newItem);
    }

    private void toggleUserSubscription(final StreamerGroup userItem) {
        BaseRequest r;

        if (userItem.channel != null && userItem.channel.subscribed) {
            r = new UnsubscribeByAlbumOwnerRequest(userItem.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        } else {
            r = new SubscribeByAlbumOwnerRequest(userItem.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        }

        boolean isSuccess = executeRequest(r);

        if (isSuccess) {
            // After the change succeeds, the user's live channels are fetched again and only the
            // first one is used to rebuild the row.
            final ChannelsByOwnerRequest req = new ChannelsByOwnerRequest(userItem.getUser().uid,
                    ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.values());

            try {
                JSONObject obj = ApiClient.getInstance().send(req).getJsonObject();
                final JSONArray channelsJSON = obj.optJSONArray("channels");
                // A missing or empty channels array, or a failed fetch or parse, leaves the row
                // unchanged.
                if (channelsJSON != null && channelsJSON.length() > 0) {
                    final JSONObject ch = channelsJSON.getJSONObject(0);
                    final Channel2 channelInfo = new ChannelParser(ch).parse();
                    ThreadUtil.runOnMainThread(() -> applyChannel(userItem, channelInfo));
                }
            } catch (ApiException | JSONException e) {
            }
        }
    }

    private void applyChannel(StreamerGroup userItem, Channel2 channelInfo) {
        // subscribed still reflects the row before the change, so it selects which stat to log.
        boolean subscribed = userItem.channel != null && userItem.channel.subscribed;

        if (!subscribed) {
            SubscriptionStats.logSubscribeUser(userItem.getUser().uid);
        } else {
            SubscriptionStats.logUnsubscribeUser(userItem.getUser().uid);
        }

        // The row is replaced with the fresh info, whether or not the old item carried info.
        StreamerGroup newItem = new StreamerGroup(userItem.getUser(), channelInfo);
        adapter.replaceItem(userItem, newItem);
    }

    private boolean executeRequest(BaseRequest r) {
        // Any ApiException counts as failure, so callers just skip the UI update.
        boolean isSuccess = false;
        try {
            isSuccess = SuccessUtils.isSuccess(ApiClient.getInstance().send(r));
        } catch (ApiException e) {
        }
        return isSuccess;
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyStates.likesUsers;
    }

    @Override
    protected void showLoading() {
        super.showLoading();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.clearOnScrollListeners();
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<FeedItem>> createLoader(Bundle extra) {
        // Passes the like summary from the arguments and 30 to the loader.
        return new LikeUsersLoader(getActivity(), getLikeSummary(), 30);
    }

    @Override
    protected SubscriptionsAdapter createAdapter() {
        return new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionItemListener() {
            @Override
            public void onUserOpened(StreamerGroup userItem) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Logs the profile open under the like_users source before starting the
                    // profile screen.
                    ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.like_users);
                    UserProfileActivity.startWithoutSubscribers(activity, userItem.getUser().uid, userItem.getUser());
                }
            }

            @Override
            public void onUserSubscribeClicked(final StreamerGroup userItem) {
                // Network work stays off the main thread; the executor runs the toggle and any UI
                // change is posted back from there.
                ThreadUtil.executor.execute(() -> toggleUserSubscription(userItem));
            }

            @Override
            public void onGroupSubscribeClicked(GroupItem channelItem) {
                ThreadUtil.executor.execute(() -> toggleGroupSubscription(channelItem));
            }

            @Override
            public void onGroupOpened(GroupItem item) {
                GroupProfileActivity.open(getActivity(), item.getGroup().uid);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a color divider and the shared stats scroll listener to the freshly created list.
        recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity()));
        recyclerView.addOnScrollListener(statsScrollListener);
    }
}
