/*
 * Shows a paged list of subscribers for either a user or a group, with a button on each row to
 * subscribe to or unsubscribe from that subscriber's live channel. Pages come from
 * SubscribersLoader, and SubscribersAdapter renders them and reports clicks back through a
 * listener. A subscription toggle runs the API call on ThreadUtil.executor. Only after it succeeds
 * does it post to the UI thread, where the row is replaced by a copy with the flag and counter
 * flipped. Both ids are kept in the fragment arguments, and at least one of them must be non-null.
 */
package ru.ok.streamer.ui.profile.subscribers;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiException;
import ru.ok.request.BaseRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Страница подписчиков пользователя или подписчиков группы
 *
 */
public final class ChannelSubscribersFragment extends ScrollPagingFragment<StreamerGroup, SubscribersAdapter> {

    private static final String EXTRA_CHANNEL_ID = "extra_chnnel_id";
    private static final String EXTRA_USER_ID = "extra_user_id";

    /**
     * Either id may be null but not both. checkIds throws IllegalArgumentException before any
     * fragment is created.
     */
    public static ChannelSubscribersFragment newInstance(final String userId, final String groupId) {
        checkIds(userId, groupId);
        ChannelSubscribersFragment fragment = new ChannelSubscribersFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CHANNEL_ID, groupId);
        args.putString(EXTRA_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called both when the fragment is built and again in createLoader, so a fragment whose
     * arguments lack both ids fails when it starts loading.
     */
    private static void checkIds(final String userId, final String groupId) {
        if (userId == null && groupId == null) {
            throw new IllegalArgumentException("one of userId and groupId should be non null");
        }
    }

    /**
     * Reads the arguments written by newInstance, so a fragment built any other way has no
     * arguments bundle to read from.
     */
    public String getUserId() {
        return getArguments().getString(EXTRA_USER_ID);
    }

    public String getChannelId() {
        return getArguments().getString(EXTRA_CHANNEL_ID);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.subscribersEmpty;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        // Inside MainActivity the list gets 112dp of bottom padding, and clipping is turned off so
        // rows still scroll through that padded area.
        if (getActivity() instanceof MainActivity) {
            recyclerView.setPadding(0, 0, 0, UiUtils.dpToPx(getActivity(), 112));
            recyclerView.setClipToPadding(false);
        }
    }

    @Override
    protected Loader<ListResult<StreamerGroup>> createLoader(final Bundle params) {
        final String userId = getUserId();
        final String groupId = getChannelId();
        checkIds(userId, groupId);
        return new SubscribersLoader(getActivity(), userId, groupId);
    }

    @Override
    protected SubscribersAdapter createAdapter() {
        // Click handling from the adapter lands here; profile opens happen on the calling thread,
        // subscription toggles are moved off it.
        return new SubscribersAdapter(getActivity(), new SubscribersAdapter.SubscriberActionListener() {

            @Override
            public void onOpenProfile(final StreamerGroup subscriber) {
                FragmentActivity activity = getActivity();
                // The activity can be gone if the fragment is detached, in which case the click is
                // ignored and nothing is logged.
                if (activity != null) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.subscribers);
                    UserProfileActivity.start(activity, subscriber.getUser().uid, subscriber.getUser());
                }
            }

            private void runSubscriptionChange(final StreamerGroup subscriber) {
                requestSubscriptionChange(subscriber);
            }

            @Override
            public void onToggleSubscription(final StreamerGroup subscriber) {
                // The network request must not block the UI thread, so it runs on the shared
                // executor; the adapter update is posted back later.
                ThreadUtil.executor.execute(() -> runSubscriptionChange(subscriber));
            }

        });
    }

    private void requestSubscriptionChange(final StreamerGroup subscriber) {
        BaseRequest request;
        // The request type follows the flag in the clicked item. For example, a row with
        // subscribed=true sends an unsubscribe for that subscriber's user id.
        if (subscriber.channel.subscribed) {
            request = new UnsubscribeByAlbumOwnerRequest(subscriber.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        } else {
            request = new SubscribeByAlbumOwnerRequest(subscriber.getUser().uid, null, ChannelsByOwnerRequest.ChannelType.LIVE);
        }
        // On failure or an ApiException nothing changes on screen, so the row keeps showing its
        // old state.
        if (execute(request)) {
            ThreadUtil.runOnUiThread(() -> onSubscriptionChanged(subscriber));
        }
    }

    private void onSubscriptionChanged(final StreamerGroup subscriber) {
        updateSubscription(subscriber);
    }

    // Replaces the item with a copy that has the subscription state and counter flipped
    private void updateSubscription(final StreamerGroup oldSubscriber) {

        // Worked example: subscribersCount 10 with subscribed=true becomes 9 with
        // subscribed=false, and an unsubscribe is logged for the channel id.
        int count = oldSubscriber.channel.subscribersCount;
        boolean subscribed = oldSubscriber.channel.subscribed;
        if (!subscribed) {
            SubscriptionStats.logSubscribeUser(oldSubscriber.channel.id);
        } else {
            SubscriptionStats.logUnsubscribeUser(oldSubscriber.channel.id);
        }
        if (subscribed) {
            count--;
        } else {
            count++;
        }
        subscribed = !subscribed;
        // A new Channel2 is built from the old one rather than changing it, and the adapter is
        // handed the new item in place of the old.
        final StreamerGroup newSubscriber = new StreamerGroup(
            oldSubscriber.getUser(), new Channel2(oldSubscriber.channel, count, subscribed)
        );
        // If the list was reloaded between the click and this call, the old item may no longer be
        // found, and the adapter then leaves the list as it is.
        adapter.replaceItem(oldSubscriber, newSubscriber);
    }

    /**
     * Returns true only when the call completes and SuccessUtils accepts the response; an
     * ApiException is logged and counts as failure.
     */
    private boolean execute(BaseRequest request) {
        try {
            return SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        } catch (ApiException e) {
            DebugLog.error(e);
        }
        return false;
    }

}
