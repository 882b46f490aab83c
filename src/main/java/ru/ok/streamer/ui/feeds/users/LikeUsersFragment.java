/*
 * Pages through the users and groups that liked an item and shows each with a subscribe button.
 * The LikeInfo given to newInstance is kept in the fragment arguments and passed to
 * LikeUsersLoader. A tap on a row opens the user or group profile. A tap on a subscribe button
 * sends a subscribe or unsubscribe request on ThreadUtil.executor, then posts a row update to the
 * UI thread, which swaps the adapter row for a new item with the changed channel state. A user's
 * new state is refetched from the server, while a group's is computed locally.
 */
package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.net.error.ApiException;
import ru.ok.request.BaseRequest;
import ru.ok.json.JsonBody;
import ru.ok.app.channel.ChannelParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.log.Logger;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.view.SubscriptionsAdapter;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerItemDecoration;
import ru.ok.streamer.ui.widget.EmptyViewTypes;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class LikeUsersFragment extends ScrollPagingFragment {

    /**
     * Static, so one listener object is shared by every instance of this fragment, and it tags
     * scroll stats with the like_users source.
     */
    private static final ScrollListener statsSource = new ScrollListener(VideoSource.like_users);

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createProfileAdapter();
    }

    public static LikeUsersFragment newInstance(LikeInfo likeSummary) {
        final LikeUsersFragment instance = new LikeUsersFragment();
        final Bundle args = new Bundle();
        // The key must match the one getLikeSummary reads back.
        args.putParcelable("likeSummary", likeSummary);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // onDestroyView removes this listener together with every other scroll listener on the
        // list.
        recyclerView.addOnScrollListener(statsSource);
    }

    protected SubscriptionsAdapter createProfileAdapter() {
        return new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionItemListener() {
            @Override
            public void onUserOpened(StreamerGroup item) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR,
                            ClickStats.ClickParam.open_user_profile_full,
                            VideoSource.like_users);
                    UserProfileActivity.startWithoutSubscribers(activity, item.getUser().uid, item.getUser());
                }
            }

            @Override
            public void onGroupOpened(GroupItem item) {
                GroupProfileActivity.open(getActivity(), item.getGroup().uid);
            }


            @Override
            public void onUserSubscribeClicked(final StreamerGroup item) {
                // The request and refetch block on the network, so they run off the UI thread.
                // item is the row as it was when tapped, and the task chooses subscribe or
                // unsubscribe from its state.
                ThreadUtil.executor.execute(() -> toggleUserLike(item));
            }

            @Override
            public void onGroupSubscribeClicked(final GroupItem item) {
                ThreadUtil.executor.execute(() -> toggleGroupLike(item));
            }


        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.clearOnScrollListeners();
    }

    @Override
    protected Loader<ListResult<FeedItem>> createLoader(Bundle args) {
        return new LikeUsersLoader(getActivity(), getLikeSummary(), 30);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewTypes.likesUsers;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    private LikeInfo getLikeSummary() {
        return getArguments().getParcelable("likeSummary");
    }

    // Runs on a background thread; the adapter is updated on the UI thread afterwards.
    private void toggleUserLike(StreamerGroup item) {
        // A row with no channel counts as not subscribed, so the first tap on it subscribes.
        boolean subscribed = item.channel != null && item.channel.subscribed;
        BaseRequest request = subscribed ?
                new UnsubscribeByAlbumOwnerRequest(item.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE) :
                new SubscribeByAlbumOwnerRequest(item.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);

        // The user's LIVE channel is refetched only after the server reports success, and its
        // first entry becomes the new row state. An absent or empty channels array leaves both the
        // row and the stats unchanged.
        if (executeRequest(request)) {
            ChannelsByOwnerRequest req = new ChannelsByOwnerRequest(item.getUser().uid, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.values());
            try {
                JSONObject jresp = ApiClient.getInstance().execute(req).getJsonObject();
                JSONArray jchannels = jresp.optJSONArray("channels");
                if (jchannels != null && jchannels.length() > 0) {
                    JSONObject jchannel = jchannels.getJSONObject(0);
                    Channel2 channelInfo = new ChannelParser(jchannel).parse();
                    ThreadUtil.runOnUiThread(()->applyUserLike(item, channelInfo));
                }
            } catch (ApiException | JSONException e) {
                // Failures are only logged, and the row keeps its old state.
                Logger.error(e);
            }
        }
    }

    private void applyUserLike(StreamerGroup user, Channel2 newInfo) {
        updateUserItem(user, newInfo);
    }

    /**
     * The stats are logged against the state before the change: a row that was not subscribed has
     * just been subscribed, and a subscribed row has just been unsubscribed.
     */
    private void updateUserItem(StreamerGroup item, Channel2 channelInfo) {
        boolean subscribed = item.channel != null && item.channel.subscribed;
        if (!subscribed )
            SubscriptionStats.logSubscribeUser(item.getUser().uid);
        else
            SubscriptionStats.logUnsubscribeUser(item.getUser().uid);

        // The row is replaced with the fresh channel info, whether or not it had a channel before.
        if (channelInfo != null) {
            StreamerGroup newItem = new StreamerGroup(item.getUser(), channelInfo);
            ((SubscriptionsAdapter) adapter).replaceItem(item, newItem);
        }
    }

    private void toggleGroupLike(GroupItem item) {
        boolean subscribed = item.channel != null && item.channel.subscribed;
        BaseRequest request = subscribed ?
                new UnsubscribeByAlbumOwnerRequest(null, item.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE) :
                new SubscribeByAlbumOwnerRequest(null, item.getGroup().uid, ChannelsByOwnerRequest.ChannelType.LIVE);

        if (executeRequest(request)) {
            // Groups are not refetched; applyGroupLike derives the new state from the old one.
            ThreadUtil.runOnUiThread(()->runGroupLike(item));
        }
    }

    private void runGroupLike(GroupItem item) {
        applyGroupLike(item);
    }

    private void applyGroupLike(GroupItem item) {
        // For example, with subscribersCount 10 and subscribed true, the new Channel2 gets 9 and
        // false; with subscribed false it gets 11 and true. A missing channel starts from 0 and
        // false, which gives 1 and true.
        final int videoCount = item.channel != null ? item.channel.subscribersCount : 0;
        final boolean subscribed = item.channel != null && item.channel.subscribed;
        if (!subscribed )
            SubscriptionStats.logSubscribeChannel(item.getGroup().uid);
        else
            SubscriptionStats.logUnsubscribeChannel(item.getGroup().uid);

        Channel2 newInfo = new Channel2(item.channel,
                subscribed ? videoCount -1 : videoCount + 1,
                !subscribed);
        GroupItem newItem = new GroupItem(item.getGroup(), newInfo);
        ((SubscriptionsAdapter) adapter).replaceItem(item, newItem);
    }

    /**
     * Returns true only if the call completes and SuccessUtils accepts the response. An
     * ApiException is logged and gives false, and any other exception propagates to the caller.
     */
    private boolean executeRequest(BaseRequest request) {
        try {
            JsonBody response = ApiClient.getInstance().execute(request);
            return SuccessUtils.isSuccess(response);
        } catch (ApiException e) {
            Logger.error(e);
        }
        return false;
    }


}
