/*
 * Group version of the base profile fragment. It reads the group id from its arguments and loads
 * the group and its live channel through GroupProfileLoader. City, country, subscriber count,
 * total movies, subscribed flag and main photo then go to bindProfile. Subscribe and unsubscribe
 * are built as album-owner requests for the live channel type, with stats logged when the state
 * changes, and a counter tap opens GroupProfileActivity for the same group.
 */
package ru.ok.streamer.ui.profile.group;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import ru.ok.model.SimpleUser;
import ru.ok.request.BaseRequest;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest.ChannelType;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.profile.BaseProfileFragment;

public final class GroupProfileFragment extends BaseProfileFragment<GroupProfileData> {

    /**
     * Stores group_id, full_name and online as arguments; only group_id is read in this class.
     */
    public static GroupProfileFragment newInstance(final String groupId, final String fullName, final boolean online) {
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putString("full_name", fullName);
        args.putBoolean("online", online);
        GroupProfileFragment profileFragment = new GroupProfileFragment();
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    protected boolean hasMenu() {
        return false;
    }

    @Override
    protected boolean isOwnProfile() {
        // A group page is never the viewer's own profile.
        return false;
    }

    private String getGroupId() {
        // Relies on arguments set by newInstance; a fragment built with the bare constructor has
        // none.
        return getArguments().getString("group_id");
    }

    @Override
    protected int getPlaceholderRes() {
        return R.drawable.ic_group_empty;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; its state
     * comes only from setArguments.
     */
    public GroupProfileFragment() {
    }

    @Override
    public Loader<GroupProfileData> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored, so every id yields a group loader.
        return new GroupProfileLoader(getActivity(), getGroupId());
    }

    @Override
    public void onLoadFinished(Loader<GroupProfileData> loader, GroupProfileData group) {
        // A null result from a failed load leaves the view unbound.
        if (group == null) {
            return;
        }
        final SimpleUser user = group.group;
        final String mainPhotoUrl = user.mainPhotoUrl;
        final Channel2 channel = group.channel;

        // channel is never null here, because the loader falls back to an empty channel when the
        // group has none.
        bindProfile(user.city, user.country, R.plurals.subscribers_count, channel.subscribersCount, group.channel.totalMovies, group.channel.subscribed, mainPhotoUrl);
    }

    @Override
    protected void onSubscriptionChanged(boolean subscribed) {
        // Logged as user subscribe events with the group id, while GroupProfileActivity logs
        // channel events.
        if (subscribed) SubscriptionStats.logSubscribeUser(getGroupId());
        else SubscriptionStats.logUnsubscribeUser(getGroupId());
    }

    @Override
    protected BaseRequest createSubscribeRequest() {
        return new SubscribeByAlbumOwnerRequest(null, getGroupId(), ChannelType.LIVE);
    }

    @Override
    protected BaseRequest createUnsubscribeRequest() {
        return new UnsubscribeByAlbumOwnerRequest(null, getGroupId(), ChannelType.LIVE);
    }

    @Override
    protected void onCounterClick(boolean openSubscribers) {
        DebugLog.debug("");
        final FragmentActivity activity = getActivity();
        // openSubscribers preselects the subscribers tab.
        if (activity != null) GroupProfileActivity.open(activity, getGroupId(), openSubscribers);
    }


    @Override
    public void onLoaderReset(Loader<GroupProfileData> loader) {
    }
}
