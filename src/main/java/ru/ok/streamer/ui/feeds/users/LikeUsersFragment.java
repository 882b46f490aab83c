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
import ru.ok.android.threads.BackgroundDispatcher;
import ru.ok.api.exceptions.TransportException;
import ru.ok.api.request.ApiCall;
import ru.ok.json.JsonBody;
import ru.ok.api.video.parsers.channel.ChannelInfoParser;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.api.video.requests.channel.LiveChannelRequest;
import ru.ok.api.video.requests.subscription.ChannelInfoRequest;
import ru.ok.api.video.requests.subscription.ChannelListRequest;
import ru.ok.core.api.base.responses.RegistrationApi;
import ru.ok.logging.Logger;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.model.video.channel.GroupLikeItem;
import ru.ok.model.video.channel.LikeInfoPage;
import ru.ok.model.video.channel.UserLikeItem;
import ru.ok.streamer.analytics.stats.OneLogHelper;
import ru.ok.streamer.analytics.stats.ScrollListener;
import ru.ok.streamer.analytics.stats.StatsEvents;
import ru.ok.streamer.analytics.stats.StatsPlace;
import ru.ok.streamer.analytics.stats.SubscriptionStats;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.subscriptions.ProfileAdapter;
import ru.ok.streamer.ui.profile.subscriptions.base.LoadMoreListFragment;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerItemDecoration;
import ru.ok.streamer.ui.widget.EmptyViewTypes;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Paged list of users who liked something. A row opens a profile, and its like button sends a
 * channel subscription request for that user or group.
 */
public class LikeUsersFragment extends LoadMoreListFragment {

    /**
     * Static, so every instance of this fragment shares one listener.
     */
    private static final ScrollListener statsSource = new ScrollListener(StatsPlace.like_users);

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return updateEmptyState();
    }

    /**
     * Kept in the fragment arguments so it survives recreation; getLikeSummary reads the same key.
     */
    public static LikeUsersFragment newInstance(LikeInfo likeSummary) {
        final LikeUsersFragment instance = new LikeUsersFragment();
        final Bundle args = new Bundle();
        args.putParcelable("likeSummary", likeSummary);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.a(new DividerItemDecoration(getActivity()));
        recyclerView.a(statsSource);
    }

    protected ProfileAdapter updateEmptyState() {
        return new ProfileAdapter(getActivity(), new ProfileAdapter.ProfileAdapterListener() {
            @Override
            public void onUserClick(UserLikeItem item) {
                // The activity is null if the click arrives after the fragment has detached.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    StatsEvents.uiClick(OneLogHelper.LogCategory.COLLECTOR,
                            StatsEvents.ClickEvent.open_user_profile_full,
                            StatsPlace.top_streamers);
                    UserProfileActivity.start(activity, item.getUser().id, item.getUser());
                }
            }

            @Override
            public void onGroupClick(GroupLikeItem item) {
                GroupProfileActivity.start(getActivity(), item.getGroup().id);
            }


            @Override
            public void onUserLikeClick(final UserLikeItem item) {
                // Network calls must stay off the UI thread; results come back through
                // runOnUiThread.
                BackgroundDispatcher.executor.execute(() -> toggleUserLike(item));
            }

            @Override
            public void onGroupLikeClick(final GroupLikeItem item) {
                BackgroundDispatcher.executor.execute(() -> toggleGroupLike(item));
            }


        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.d();
    }

    @Override
    protected Loader<ListResult<LikeInfoPage>> createLoader(Bundle args) {
        // Pages of 30 entries.
        return new LikeUsersLoader(getActivity(), getLikeSummary(), 30);
    }

    @Override
    protected SmartEmptyViewAnimated.Type getEmptyState() {
        return EmptyViewTypes.NO_LIKES;
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
    }

    private LikeInfo getLikeSummary() {
        return getArguments().getParcelable("likeSummary");
    }

    // Runs on a background thread; the adapter is updated on the UI thread afterwards.
    private void toggleUserLike(UserLikeItem item) {
        // A row with no channel counts as not subscribed.
        boolean subscribed = item.channel != null && item.channel.subscribed;
        ApiCall request = subscribed ?
                new ChannelListRequest(item.getUser().id, null, LiveChannelRequest.ChannelType.LIVE) :
                new ChannelInfoRequest(item.getUser().id, null, LiveChannelRequest.ChannelType.LIVE);

        // The channel is fetched again only after a successful request. An empty or missing
        // "channels" array, or an error, leaves the row unchanged.
        if (executeRequest(request)) {
            LiveChannelRequest req = new LiveChannelRequest(item.getUser().id, LiveChannelRequest.ChannelType.LIVE, ChannelField.values());
            try {
                JSONObject jresp = ApiClient.getInstance().executeWithTransport(req).getJsonObject();
                JSONArray jchannels = jresp.optJSONArray("channels");
                if (jchannels != null && jchannels.length() > 0) {
                    JSONObject jchannel = jchannels.getJSONObject(0);
                    Channel2 channelInfo = new ChannelInfoParser(jchannel).parse();
                    // The adapter is touched only on the UI thread.
                    BackgroundDispatcher.runOnUiThread(()->applyUserLike(item, channelInfo));
                }
            } catch (TransportException | JSONException e) {
                Logger.error(e);
            }
        }
    }

    private void applyUserLike(UserLikeItem user, Channel2 newInfo) {
        updateUserItem(user, newInfo);
    }

    private void updateUserItem(UserLikeItem item, Channel2 channelInfo) {
        // The state is read from the old item, so the stats record the direction of the toggle
        // just made.
        boolean subscribed = item.channel != null && item.channel.subscribed;
        if (!subscribed )
            SubscriptionStats.subscribe(item.getUser().id);
        else
            SubscriptionStats.unsubscribe(item.getUser().id);

        // Only rows that already had a channel are replaced with the fresh channel info; rows
        // without one stay as they were.
        if (item.channel != null) {
            UserLikeItem newItem = new UserLikeItem(item.getUser(), channelInfo);
            ((ProfileAdapter) adapter).replaceItem(item, newItem);
        }
    }

    private void toggleGroupLike(GroupLikeItem item) {
        // Requires item.channel to be non-null.
        boolean subscribed = item.channel.subscribed;
        ApiCall request = subscribed ?
                new ChannelListRequest(null, item.getGroup().id, LiveChannelRequest.ChannelType.LIVE) :
                new ChannelInfoRequest(null, item.getGroup().id, LiveChannelRequest.ChannelType.LIVE);

        // No fetch again here; the row is updated locally from its old state in applyGroupLike.
        if (executeRequest(request)) {
            BackgroundDispatcher.runOnUiThread(()->runGroupLike(item));
        }
    }

    private void runGroupLike(GroupLikeItem item) {
        applyGroupLike(item);
    }

    private void applyGroupLike(GroupLikeItem item) {
        // Updates the row locally. With 10 subscribers and subscribed, the new info has 9 and not
        // subscribed. If not subscribed, it has 11 and subscribed. With no channel, the count
        // starts from 0 and becomes 1.
        final int videoCount = item.channel != null ? item.channel.subscribersCount : 0;
        final boolean subscribed = item.channel != null && item.channel.subscribed;
        if (!subscribed )
            SubscriptionStats.subscribeVideo(item.getGroup().id);
        else
            SubscriptionStats.unsubscribeVideo(item.getGroup().id);

        Channel2 newInfo = new ChannelInfo(item.channel,
                subscribed ? videoCount -1 : videoCount + 1,
                !subscribed);
        GroupLikeItem newItem = new GroupLikeItem(item.getGroup(), newInfo);
        ((ProfileAdapter) adapter).replaceItem(item, newItem);
    }

    /**
     * True only if the transport succeeds and RegistrationApi.isSuccess accepts the response.
     * Transport errors are logged and yield false.
     */
    private boolean executeRequest(ApiCall request) {
        try {
            JsonBody response = ApiClient.getInstance().executeWithTransport(request);
            return RegistrationApi.isSuccess(response);
        } catch (TransportException e) {
            Logger.error(e);
        }
        return false;
    }


}
