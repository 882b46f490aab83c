/*
 * Shows a dialog listing the viewers of a video. The viewers arrive as TrackInfo items in the
 * fragment arguments, along with an anonymous-viewer count and a live flag. onCreateDialog builds
 * the list and starts a loader keyed by the viewers' ids. When the loader finishes, the adapter
 * receives both the argument items and the loaded results, and the progress view is hidden.
 * Subscribe and unsubscribe taps send a request on a background task and post the outcome back to
 * the main thread, where the adapter changes only on success. Tapping a viewer opens their
 * profile: as a fragment while live, as a separate activity otherwise.
 */
package ru.ok.streamer.ui.profile.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.request.BaseRequest;
import app.api.ResponseUtils;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.android.util2.ThreadUtil;
import app.core.model.stream.streamer.StreamerInfo;
import app.core.model.user.AvatarSize;
import app.core.model.user.PictureSize;
import ru.ok.model.User;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import app.profile.BaseProfileFragment;
import app.profile.ViewersAdapter;
import app.chat.message.TrackInfo;
import app.network2.NetworkTasks;
import ok.android.client.ApiClient;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;

public class QuickUsersDialog extends DialogFragment
    implements ViewersAdapter.ViewerListener, LoaderManager.LoaderCallbacks<List<StreamerInfo>>{
    /**
     * Set in onCreateDialog and read in onStart, which the fragment lifecycle runs afterwards, so
     * onStart can size the dialog's content.
     */
    private View contentView;
    private ViewersAdapter usersAdapter;
    private View progressBar;

    /**
     * Reads arguments written by newInstance; the keys here and there must match, and the
     * arguments are assumed to be present.
     */
    private int getAnonymCount() {
        return getArguments().getInt("users_anonym");
    }

    /**
     * Ids come out in the same order as getUsers, which is the order the loader receives them.
     */
    private List<String> getUserIds() {
        List<String> ids = new ArrayList<>();
        for (TrackInfo trackInfo : getUsers()) {
            ids.add(trackInfo.id);
        }
        return ids;
    }

    private ArrayList<TrackInfo> getUsers() {
        return getArguments().getParcelableArrayList("users");
    }

    /**
     * Wraps the viewer in a User with one avatar entry built from avatarUrl; the counts are zero
     * and the remaining fields null.
     */
    private User toUserProfile(TrackInfo trackInfo) {
        List<AvatarSize> avatars = new ArrayList<>();
        avatars.add(new AvatarSize(PictureSize.UNABLE, trackInfo.avatarUrl));
        return new User(trackInfo.id, trackInfo.getName(), trackInfo.pictureUrl, trackInfo.bigPictureUrl, 0, avatars, 0, null, null, null);
    }

    @Override
    public void onSubscribe(TrackInfo trackInfo) {
        SubscriptionStats.logSubscribeUser(trackInfo.id);
        // The request itself runs off the main thread; the stats event is logged at once, whether
        // or not the request later succeeds.
        NetworkTasks.execute(() -> sendSubscription(trackInfo.id, true));
    }

    @Override
    public void onUnsubscribe(TrackInfo trackInfo) {
        SubscriptionStats.logUnsubscribeUser(trackInfo.id);
        NetworkTasks.execute(() -> sendSubscription(trackInfo.id, false));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the content view's parent is a FrameLayout; any other parent type
        // throws ClassCastException. The content is centred at the width computed by the shared
        // profile dialog helper.
        FrameLayout.LayoutParams contentLP = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentLP.gravity = Gravity.CENTER;
        contentLP.width = BaseProfileFragment.computeDialogWidth(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog_Background);
        contentView = View.inflate(getContext(), R.layout.quick_users, null);
        progressBar = contentView.findViewById(R.id.progress_bar);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), getResources().getColor(R.color.color_feed_dividers_2)));
        // A grid with one span lays the viewers out in a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        usersAdapter = new ViewersAdapter(this, getAnonymCount(), getActivity());
        recyclerView.setAdapter(usersAdapter);
        ((TextView)contentView.findViewById(R.id.title_view)).setText(
                getArguments().getBoolean("live") ?
                        R.string.users_see_video_title : R.string.users_saw_video_title);
        b.setView(contentView);

        Dialog dialog = b.create();

        // With id 0, a loader the loader manager already keeps is reused rather than restarted, so
        // a recreated dialog gets its earlier result.
        getLoaderManager().initLoader(0, null, this);

        return dialog;
    }

    public static QuickUsersDialog newInstance(ArrayList<TrackInfo> users, int anonymCount, boolean live) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("users", users);
        args.putInt("users_anonym", anonymCount);
        args.putBoolean("live", live);

        QuickUsersDialog instance = new QuickUsersDialog();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Runs on the main thread. A failed request leaves the adapter unchanged, so the row keeps its
     * previous subscription state.
     */
    void updateUser(String id, boolean follow, boolean done) {
        if (done) {
            usersAdapter.updateSubscription(id, follow);
        }
    }

    @Override
    public void onViewerClick(TrackInfo info) {
        FragmentActivity activity = getActivity();
        // nothing to open for the current user's own entry
        if (activity == null || info.id.equals(AccountUtils.getUserId(getContext()))) {
            return;
        }
        ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.usersQuick);
        // While live, the profile fragment is handed the activity's support fragment manager with
        // the tag profile_q, which requires the activity to be an AppCompatActivity. Otherwise a
        // separate profile activity starts with a User built from the viewer.
        if (getArguments().getBoolean("live")) {
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            UserProfileFragment.newInstanceFor(info).a(fm, "profile_q");
        } else {
            UserProfileActivity.start(activity, info.id, toUserProfile(info));
        }
    }

    private void sendSubscription(String id, boolean follow) {
        BaseRequest request;
        if (follow) {
            request = new SubscribeByAlbumOwnerRequest(id, null, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        } else {
            request = new UnsubscribeByAlbumOwnerRequest(id, null, ChannelsByOwnerRequest.ChannelOwnerType.LIVE);
        }
        // Any exception, like a response that is not a success, leaves ok false. Example: follow
        // true with a network error calls updateUser(id, true, false), which changes nothing.
        boolean ok = false;
        try {
            ok = ResponseUtils.isSuccess(ApiClient.getInstance().send(request));
        } catch (Exception ignored) {
        }
        final boolean finalOk = ok;
        // The adapter must be touched on the main thread, and this method runs on a background
        // task.
        ThreadUtil.runOnMainThread(() -> updateUser(id, follow, finalOk));
    }

    @Override
    public Loader<List<StreamerInfo>> onCreateLoader(int id, Bundle bundle) {
        return new UsersLoader(getActivity(), getUserIds());
    }

    @Override
    public void onLoadFinished(Loader<List<StreamerInfo>> loader, List<StreamerInfo> streamers) {
        // Pairs the argument viewers with the loaded results; UsersLoader returns null when its
        // request fails.
        usersAdapter.setData(getUsers(), streamers);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Nothing is released here; the adapter keeps its last data.
     */
    @Override
    public void onLoaderReset(Loader<List<StreamerInfo>> loader) {

    }
}
