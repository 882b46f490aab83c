/*
 * Shows a dialog listing the viewers passed in through the arguments bundle, then loads their
 * live-channel data in the background and fills the list when it arrives. newInstance stores the
 * users, an anonymCount and a live flag. onCreateDialog builds the list and starts loader 0, whose
 * UsersInfoLoader receives the user ids; onLoadFinished then merges its result with the same
 * users. Row actions come back through the adapter's listener methods. A click opens a profile,
 * while subscribe and unsubscribe run a network request on NetworkExecutor and post the outcome
 * back to the UI thread, where the adapter is updated only on success.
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

import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.request.BaseRequest;
import ru.ok.json.JsonBody;
import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.User;
import ru.ok.response.SuccessUtils;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.a.p.c.subscription.UnsubscribeByAlbumOwnerRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.ui.profile.BaseProfileFragment;
import ru.ok.streamer.ui.profile.ViewersAdapter;
import ru.ok.streamer.ui.widget.DividerDecoration;

/**
 * Acts both as the loader callback for the channel list and as the adapter's action listener, so
 * the loader and the adapter both call back into this fragment.
 */
public class QuickUsersDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Channel2>>, ViewersAdapter.ViewerActionListener {

    /**
     * Created in onCreateDialog; onLoadFinished and updateSubscription use it, so they rely on the
     * dialog having been built first.
     */
    private ViewersAdapter adapter;

    /**
     * Arguments go into a Bundle so they are kept when the fragment is re-created; the keys
     * "users", "users_anonym" and "live" must match the getters and the reads in onCreateDialog
     * and onViewerClick.
     */
    public static QuickUsersDialogFragment newInstance(ArrayList<UserInfo> users, int anonymCount, boolean isLive) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("users", users);
        args.putInt("users_anonym", anonymCount);
        args.putBoolean("live", isLive);
        QuickUsersDialogFragment f = new QuickUsersDialogFragment();
        f.setArguments(args);
        return f;
    }


    private ArrayList<UserInfo> getUsers() {
        return getArguments().getParcelableArrayList("users");
    }

    private int getAnonymCount() {
        return getArguments().getInt("users_anonym");
    }

    /**
     * Both views are assigned in onCreateDialog, and onStart and onLoadFinished depend on that
     * having run.
     */
    private View rootView;
    private View progressView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses its own background theme and a custom view instead of the builder's
        // title and buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ru.ok.live.R.style.Theme_Dialog_Background);

        rootView = View.inflate(getContext(), ru.ok.live.R.layout.quick_users, null);

        progressView = rootView.findViewById(ru.ok.live.R.id.progress_bar);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(ru.ok.live.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        final DividerDecoration decoration = new DividerDecoration(getActivity(), getResources().getColor(ru.ok.live.R.color.color_feed_dividers_2));
        recyclerView.addItemDecoration(decoration);
        // A grid with a span count of 1 lays the rows out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // The adapter gets this fragment as its action listener, plus the anonymous count read
        // from the arguments.
        adapter = new ViewersAdapter(this, getAnonymCount(), getActivity());
        recyclerView.setAdapter(adapter);

        final TextView titleView = (TextView) rootView.findViewById(ru.ok.live.R.id.title_view);
        // The title follows the "live" flag: one string while the stream is running, another for a
        // finished video.
        titleView.setText(getArguments().getBoolean("live") ? ru.ok.live.R.string.users_see_video_title : ru.ok.live.R.string.users_saw_video_title);
        builder.setView(rootView);

        AlertDialog result = builder.create();

        // Loader id 0 with no args; onCreateLoader ignores both and builds the request from the
        // argument users. initLoader reuses an existing loader with the same id, so a re-created
        // dialog gets the already loaded result.
        getLoaderManager().initLoader(0, null, this);
        return result;
    }

    /**
     * Centres the content and sets its width from BaseProfileFragment's helper; the params object
     * is changed in place, without a further setLayoutParams call.
     */
    @Override
    public void onStart() {
        super.onStart();
        final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        p.gravity = Gravity.CENTER;
        p.width =  BaseProfileFragment.calculateDialogWidth(getActivity());
    }


    @Override
    public void onViewerClick(UserInfo userInfo) {
        FragmentActivity activity = getActivity();
        // Nothing happens if the fragment is detached or if the tapped row is the signed-in user's
        // own entry.
        if (activity == null || userInfo.userId.equals(AccountUtils.getUserId(getContext()))) {
            return;
        }
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.usersQuick);
        // During a live stream the profile opens as a dialog fragment on top, tagged "profile_q";
        // otherwise a full profile activity is started with a User built from the row data.
        if (getArguments().getBoolean("live")) {
            // This cast requires the host activity to be an AppCompatActivity.
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            UserProfileFragment.newInstanceFrom(userInfo).show(fm, "profile_q");
        } else {
            UserProfileActivity.start(activity, userInfo.userId, toUser(userInfo));
        }
    }

    @Override
    public void onSubscribe(UserInfo userInfo) {
        // The stat is logged before the request runs, so it records the tap whatever the server
        // answers.
        SubscriptionStats.logSubscribeUser(userInfo.userId);
        // The request runs off the UI thread, and its result returns through changeSubscription.
        NetworkExecutor.execute(() -> subscribe(userInfo));
    }

    private void subscribe(UserInfo userInfo) {
        changeSubscription(userInfo.userId, true);
    }

    @Override
    public void onUnsubscribe(UserInfo userInfo) {
        SubscriptionStats.logUnsubscribeUser(userInfo.userId);
        NetworkExecutor.execute(() -> unsubscribe(userInfo));
    }

    private void unsubscribe(UserInfo userInfo) {
        changeSubscription(userInfo.userId, false);
    }

    /**
     * Runs on the NetworkExecutor thread. Both requests target the user's LIVE channel type and
     * pass null as the second argument. Any exception is logged and counted as a failure, so
     * response stays false and the adapter row is left unchanged.
     */
    private void changeSubscription(String userId, boolean subscribe) {
        BaseRequest r = subscribe ?
                new SubscribeByAlbumOwnerRequest(userId, null, ChannelsByOwnerRequest.ChannelType.LIVE) :
                new UnsubscribeByAlbumOwnerRequest(userId, null, ChannelsByOwnerRequest.ChannelType.LIVE);

        boolean response = false;
        try {
            JsonBody json = ApiClient.getInstance().execute(r);
            response = SuccessUtils.isSuccess(json);
            DebugLog.debugFormat("Response: %s", response);
        } catch (Exception e) {
            DebugLog.error(e);
        }

        // Copied into a final local so the UI-thread lambda can capture it.
        final boolean subscribeResult = response;
        // Adapter changes have to happen on the UI thread, so the result is posted there instead
        // of being applied here.
        ThreadUtil.runOnUiThread(() -> notifySubscriptionChanged(userId, subscribe, subscribeResult));
    }

    private void notifySubscriptionChanged(String userId, boolean subscribe, boolean response) {
        updateSubscription(userId, subscribe, response);
    }

    /**
     * Package-private. Only a successful response changes the row's subscribed state; a failed one
     * just logs the three values.
     */
    void updateSubscription(String userId, boolean subscribe, boolean response) {
        DebugLog.debugFormat("%s - %s - %s", userId, subscribe, response);
        if (response) {
            adapter.updateSubscription(userId, subscribe);
        }
    }


    /**
     * Builds a minimal User for UserProfileActivity from the row data: one photo of size UNABLE
     * holding the avatar URL, zeros for the numeric fields and null for the rest.
     */
    private User toUser(UserInfo userInfo) {
        final List<PhotoInfo> photos = new ArrayList<>();
        photos.add(new PhotoInfo(PhotoSize.UNABLE, userInfo.avatarUrl));
        return new User(userInfo.userId, userInfo.getFullName(), userInfo.firstName, userInfo.lastName, 0, photos, 0, null, null, null);
    }

    /**
     * Ignores id and args and fetches channel data for every user id in the arguments.
     */
    @Override
    public Loader<List<Channel2>> onCreateLoader(int id, Bundle args) {
        return new UsersInfoLoader(getActivity(), getUserIds());
    }

    /**
     * Keeps the order of the argument list, and duplicate ids are passed on as they are.
     */
    private List<String> getUserIds() {
        List<String> ids = new ArrayList<>();
        for (UserInfo uInfo : getUsers()) {
            ids.add(uInfo.userId);
        }
        return ids;
    }

    /**
     * The adapter pairs the original users with the loaded channels. data is null when loadUsers
     * caught an exception, and the progress view is hidden in both cases.
     */
    @Override
    public void onLoadFinished(Loader<List<Channel2>> loader, List<Channel2> data) {
        adapter.setData(getUsers(), data);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Left empty; the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<List<Channel2>> loader) {
    }


}
