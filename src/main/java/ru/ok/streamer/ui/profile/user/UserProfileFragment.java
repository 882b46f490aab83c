/*
 * Quick profile for the user named by the user_id argument, built on BaseProfileFragment.
 * ProfileLoader supplies ProfileData, and onLoadFinished keeps the user and the block state and
 * binds location, counters, subscription state and photo. The popup menu's block item goes through
 * the chat's PlayerDataManager inside the player or camera screens. There, the result receivers
 * later call applyBlockState; elsewhere a flag request runs on the network executor and sets
 * blocked on success. A null user_id makes the profile anonymous, which hides the subscribe row
 * and counters, while hasMenu hides the menu on one's own profile or when signed out.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ru.ok.android.emoji.cache.EmojiExecutors;
import ru.ok.request.BaseRequest;
import ru.ok.model.User;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.video.source.VideoSource;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.comments.CommentsView;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.BaseProfileFragment;
import ru.ok.streamer.utils.FlagRequest;

public final class UserProfileFragment
        extends BaseProfileFragment<ProfileData> implements PopupMenu.OnMenuItemClickListener {
    /**
     * Null until a profile has loaded. While null, the menu keeps its default block title and a
     * block click is not handled.
     */
    private Boolean blocked;
    /**
     * Kept from the last load so the full profile screen can open with it.
     */
    private User user;

    /**
     * Profiles opened from chat user info are always marked not online.
     */
    public static UserProfileFragment newInstanceFrom(final UserInfo user) {
        return UserProfileFragment.newInstance(user.userId, user.getFullName(), false);
    }

    /**
     * No id means an anonymous profile.
     */
    public static UserProfileFragment newInstance() {
        return newInstance(null, null, false);
    }

    public static UserProfileFragment newInstance(String id, String name, boolean isOnline) {
        final Bundle args = new Bundle();
        args.putString("user_id", id);
        args.putString("full_name", name);
        args.putBoolean("online", isOnline);
        final UserProfileFragment f = new UserProfileFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public androidx.loader.content.Loader<ProfileData> onCreateLoader(int id, Bundle args) {
        // getUserId returns the user_id argument, not a name.
        return new ProfileLoader(getActivity(), getUserId());
    }

    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<ProfileData> loader) {

    }

    @Override
    public void onLoadFinished(final androidx.loader.content.Loader<ProfileData> loader, final ProfileData data) {
        // Null comes from a failed load and leaves the view and state as they were.
        if (data == null) {
            return;
        }
        this.user = data.user;
        blocked = data.blocked;
        final String place;
        final String city;
        // Location is optional; without it country and city are bound as null.
        if (data.user.location != null) {
            place = data.user.location.country;
            city = data.user.location.city;
        } else {
            place = null;
            city = null;
        }
        // Counters come from the channel, which is a stub with its default values when the user
        // has no live channel.
        bindProfile(place,
                city,
                R.plurals.subscribers_count,
                data.channel.channel.subscribersCount,
                data.channel.channel.totalMovies,
                data.channel.channel.subscribed, data.user.getPhotoUrl());
    }

    private String getUserId() {
        // The arguments are always set by newInstance; user_id is null only for anonymous
        // profiles.
        return getArguments().getString("user_id");
    }

    @Override
    protected BaseRequest createSubscribeRequest() {
        return new SubscribeByAlbumOwnerRequest(getUserId(), null, ChannelsByOwnerRequest.ChannelType.LIVE);
    }

    @Override
    protected BaseRequest createUnsubscribeRequest() {
        return new UnsubscribeByAlbumOwnerRequest(getUserId(), null, ChannelsByOwnerRequest.ChannelType.LIVE);
    }

    @Override
    protected void onCounterClick(final boolean openSubscribers) {
        DebugLog.debug("");
        final FragmentActivity fragmentActivity = this.getActivity();
        final String userId = getUserId();
        // Nothing happens when detached, without an id, or for an anonymous profile.
        if (fragmentActivity == null ||
                userId == null ||
                isAnonymous()) {
            return;
        }
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.profileQuick);

        UserProfileActivity.start(
                fragmentActivity,
                userId,
                user,
                openSubscribers);
    }

    @Override
    protected void onSubscriptionChanged(boolean subscribed) {
        if (subscribed) {
            SubscriptionStats.logSubscribeUser(getUserId());
        } else {
            SubscriptionStats.logUnsubscribeUser(getUserId());
        }
    }

    @Override
    protected void onMenuClick(final View anchor) {
        super.onMenuClick(anchor);
        DebugLog.debug("");
        final Context wrapper =
                new ContextThemeWrapper(anchor.getContext(), R.style.ComplaintDialog);
        final PopupMenu popupMenu = new PopupMenu(wrapper, anchor, Gravity.END);
        popupMenu.setOnMenuItemClickListener(this);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.user_popup, menu);
        // The block item shows unblock or block only once the state is known.
        if (blocked != null) {
            MenuItem blockItem = menu.findItem(R.id.block);
            blockItem.setTitle(this.blocked ? R.string.unblock_user_short : R.string.block_user_short);
        }
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.block:
                // Before the profile has loaded, the block state is unknown and the click is not
                // consumed.
                if (this.blocked == null) {
                    return false;
                }

                if(this.blocked) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.unblock_user, VideoSource.profileQuick);
                } else {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.block_user, VideoSource.profileQuick);
                }

                // Inside a player or camera screen, the block goes through the chat's data
                // manager; elsewhere it goes through the flag request.
                final PlayerDataManager playerData = getPlayerData();
                if (playerData != null) {
                    dispatchBlock(this.blocked, playerData);
                } else {
                    // toFlag is the target state: currently blocked gives false, an unblock. The
                    // callback runs on the main thread only on success.
                    final boolean toFlag = !this.blocked;
                    blockUserInBackground(getContext(), this.getUserId(), toFlag, () -> this.blocked = toFlag);
                }
                // Set once the request succeeds: by applyBlockState in the chat, by
                // the flag request's onSuccess otherwise.
                return true;
        }
        return false;
    }

    /**
     * Only the camera capture and player activities carry chat data; anywhere else this returns
     * null and the flag path is used.
     */
    private PlayerDataManager getPlayerData() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof CameraCaptureActivity) {
            return ((CameraCaptureActivity) activity).playerData;
        } else if(activity instanceof PlayerActivity) {
            return ((PlayerActivity) activity).getCurrentPlayerState();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasMenu() {
        // The menu is hidden on one's own profile and when there is no auth token.
        return !(TextUtils.equals(getUserId(), AccountUtils.getUserId(getContext())) || AccountUtils.isAuthTokenEmpty(getContext()));
    }

    /**
     * Keeps three places in step: the referenced chat message's flagged mark, the player's
     * blocked-user record and this fragment's blocked field. Called by both result receivers.
     */
    void applyBlockState(PlayerDataManager playerData, boolean isBlock) {
        if (profileRef != null) {
            TextMessage textMessage = profileRef.get();
            if (textMessage != null) {
                textMessage.flagged = isBlock;
            }
        }
        // Only the user id is filled in this UserInfo.
        playerData.setUserBlocked(new UserInfo(getUserId(), "", "", "", 0), isBlock);
        this.blocked = isBlock;
    }

    private void dispatchBlock(final boolean currentlyBlocked, final PlayerDataManager playerData) {
        final Context context = getContext();
        final boolean isModerator;
        if (context == null) {
            // Without a context the user is treated as a moderator, matching the preference's
            // default of true.
            isModerator = true;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isModerator = prefs.getBoolean(context.getString(R.string.pref_block_users_as_moderator), true);
        }

        // The preference is read on the calling thread and the request is sent on the network
        // thread.
        NetworkExecutor.execute(() -> sendBlockRequest(currentlyBlocked, playerData, isModerator));
    }

    // currentlyBlocked carries the current blocked state: true sends an unblock, false sends a block
    private void sendBlockRequest(boolean currentlyBlocked, PlayerDataManager playerData, boolean asModerator) {
        if (currentlyBlocked) {
            // Both receivers use a main-looper handler, so their toasts and applyBlockState run on
            // the UI thread whatever thread the data manager replies on.
            playerData.unblockUser(new UserInfo(getUserId(), "", "", "", 0), CommentsView.isBlockAllowed(playerData, asModerator, true),
                    new UnblockResultReceiver(this, new Handler(Looper.getMainLooper()), playerData));
        } else {
            playerData.blockUser(new UserInfo(getUserId(), "", "", "", 0), false, CommentsView.isBlockAllowed(playerData, asModerator, true),
                    new BlockResultReceiver(this, new Handler(Looper.getMainLooper()), playerData));
        }
    }

    /**
     * Used outside the player. toFlag true blocks and false unblocks, and the outcome is shown as
     * a toast on the main thread; onSuccess then runs there too.
     */
    public static void blockUserInBackground(Context context, String userId, boolean toFlag, Runnable onSuccess) {
        NetworkExecutor.execute(() -> performBlock(userId, toFlag, context, onSuccess));
    }

    private static void performBlock(String userId, boolean toFlag, Context context, Runnable onSuccess) {
        // Blocking call on the executor thread that reports success as a boolean.
        boolean success = FlagRequest.blockLiveChatUser(userId, toFlag);
        // The toast and callback are posted to the main thread, and onSuccess runs only after a
        // successful request.
        EmojiExecutors.runOnMainThread(() -> {
            showBlockResult(toFlag, context, success);
            if (success) {
                onSuccess.run();
            }
        });
    }

    private static void showBlockResult(boolean toFlag, Context context, boolean success) {
        // toFlag picks between the block and unblock messages; success picks between the success
        // and failure text of each.
        if (toFlag) {
            Toast.makeText(context, success ? R.string.block_user_success : R.string.block_user_failed , Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, success ? R.string.unblock_user_success : R.string.unblock_user_failed , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isOwnProfile is true on your own profile, so the subscribe row is hidden there and for
        // anonymous profiles.
        if (isOwnProfile() || isAnonymous()) {
            ((View) subscribeText.getParent()).setVisibility(View.GONE);
        }
        // Anonymous profiles also hide the friends and video counters.
        if (isAnonymous()) {
            friendsCountView.setVisibility(View.GONE);
            videoCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isOwnProfile() {
        final String userId = AccountUtils.getUserId(getContext());
        // With no signed-in user id, no profile counts as one's own.
        if (userId == null) {
            return false;
        }
        return TextUtils.equals(getUserId(), userId);
    }

    @Override
    public boolean isAnonymous() {
        // Anonymous means no user_id argument, as from the no-argument newInstance.
        return getUserId() == null;
    }

    @Override
    protected int getPlaceholderRes() {
        return R.drawable.ic_profile_empty;
    }
}
