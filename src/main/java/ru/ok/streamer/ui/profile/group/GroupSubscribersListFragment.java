package ru.ok.streamer.ui.profile.group;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.ok.request.BaseRequest;
import app.video.request.channels.ChannelsByOwnerRequest.ChannelOwnerType;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import app.stats.ChannelSubscriptions;
import app.profile.BaseProfileFragment;
import app.lib.model.group.Group;
import app.lib.model.video.channel.StreamerInfo;
import androidx.loader.content.Loader;

import ru.ok.live.R;

/**
 * Group profile fragment. Subscribing from here is turned off and it has no menu.
 */
public final class GroupSubscribersListFragment extends BaseProfileFragment<GroupProfileData> {

    @Override
    protected BaseRequest getSubscribeRequest() {
        return new SubscribeByAlbumOwnerRequest(null, getFullName(), ChannelOwnerType.LIVE);
    }

    @Override
    protected BaseRequest getUnsubscribeRequest() {
        return new UnsubscribeByAlbumOwnerRequest(null, getFullName(), ChannelOwnerType.LIVE);
    }

    @Override
    protected void onSubscriptionChanged(boolean subscribed) {
        if (subscribed) {
            ChannelSubscriptions.subscribeUser(getFullName());
        }
        else {
            ChannelSubscriptions.unsubscribeUser(getFullName());
        }
    }

    @Override
    protected void onCounterClick(boolean online) {
        // When getActivity() returns null, the tap does nothing.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The online flag is passed as openSubscribers, which selects pager position 1 on the
            // profile screen.
            GroupProfileActivity.start(activity, getFullName(), online);
        }
    }

    @Override
    protected boolean canSubscribe() {
        return false;
    }

    @Override
    protected boolean hasMenu() {
        return false;
    }


    @Override
    protected int getAvatarFallbackRes() {
        return R.drawable.ic_group_empty;
    }

    /**
     * Returns the "group_id" argument, not "full_name". Every request, stat and navigation in this
     * fragment keys on the group id.
     */
    private String getFullName() {
        return getArguments().getString("group_id");
    }

    public static GroupSubscribersListFragment newInstance(
            String groupId, String fullName, boolean online) {
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putString("full_name", fullName);
        args.putBoolean("online", online);
        GroupSubscribersListFragment fragment = new GroupSubscribersListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<GroupProfileData> onCreateLoader(int id, Bundle args) {
        return new GroupProfileLoader(getActivity(), getFullName());
    }

    @Override
    public void onLoadFinished(Loader<GroupProfileData> loader, GroupProfileData data) {
        // A failed load leaves the view unbound. When data is present, data.channel is non-null
        // because the loader supplies a placeholder.
        if (data == null) {
            return;
        }
        Group group = data.group;
        String avatar = group.avatarUrl;
        StreamerInfo streamerInfo = data.channel;
        bindProfile(group.country, group.city, R.plurals.subscribers_count,
                streamerInfo.subscribersCount, streamerInfo.moviesCount, streamerInfo.subscribed, avatar);
    }

    @Override
    public void onLoaderReset(Loader<GroupProfileData> loader) {

    }


}
