/*
 * Shows the user's live-chat block list as a paged list with pull-to-refresh, where each entry can
 * be unblocked or opened as a profile. onCreateView wires the RecyclerView through a
 * LoadMoreAdapter wrapper, and onActivityCreated starts the first loadUsers call. loadUsers runs a
 * batched request on NetworkExecutor and posts the parsed page to onUsersLoaded. That callback
 * appends to or replaces entries in the shared users list and stores the next cursor. Row clicks
 * reach onClick through view tags, unblocking runs on NetworkExecutor, and onUserUnblocked then
 * removes the entry.
 */
package ru.ok.streamer.ui.blacklist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ok.android.client.ApiClient;
import ok.android.utils.LoadMoreAdapter;
import ok.android.utils.ReachEndScrollListener;

import java.util.ArrayList;
import java.util.List;

import ru.ok.request.impl.SupplierRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.streamer.utils.FlagRequest;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.video.source.VideoSource;
import shared.core.app.ui.EmptyViewBinder;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.api.donation.parser.LiveChatBlockParser;
import ru.ok.video.chat.LiveChatBlockListRequest;
import ru.ok.model.common.PageResult;
import ru.ok.model.User;

import ru.ok.live.R;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.EmptyViewTypes;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.ui.widget.DividerItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Fragment displaying black list
 */

public final class BlackListFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static BlackListFragment newInstance() {
        return new BlackListFragment();
    }

    /**
     * Backing data for UserAdapter; it is changed only in callbacks posted through ThreadUtil.post
     * (onUserUnblocked, onUsersLoaded), alongside the adapter notifications.
     */
    private final List<User> users = new ArrayList<>();
    private UserAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cursor for the next page, where null means the first page; onUsersLoaded also compares it
     * with a response's anchor to recognise responses to a superseded request.
     */
    private String currentAnchor;
    /**
     * Taken from each successful page result; onReachEnd asks for further pages only while it is
     * true.
     */
    private boolean hasMore;

    private SmartEmptyViewAnimated emptyView;

    private LoadMoreAdapter loadMoreAdapter;

    @Override
    public void onClick(View v) {
        // onBindViewHolder attached the User to both the row and its kick button, so either
        // clicked view yields it here.
        User user = (User) v.getTag(R.id.tag_user);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        final String userId = user.uid;

        // The kick button unblocks the user; any other view with this listener, which is the row
        // itself, opens the profile instead.
        if (v.getId() == R.id.kick_user) {
            ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.unblock_user, VideoSource.blackList);
            // Runs the network call on NetworkExecutor rather than in the click handler;
            // unblockUser posts its outcome back through ThreadUtil.post.
            NetworkExecutor.execute(() -> unblockUser(userId));
        } else {
            ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.blackList);
            UserProfileActivity.start(activity, userId, user);
        }
    }

    void unblockUser(final String userId) {
        // The false argument requests an unblock, and the returned boolean decides whether the
        // list changes.
        boolean success = FlagRequest.blockLiveChatUser(userId, false);
        ThreadUtil.post(() -> onUserUnblocked(userId, success));
    }

    void onUserUnblocked(final String userId, boolean success) {
        // A failed unblock leaves the list untouched, so the user stays visible.
        if (!success) return; // TODO nice to show user that we failed

        // Removes only the first entry whose uid matches, then refreshes the whole adapter.
        for (int i = 0; i < users.size(); i++) {
            if (TextUtils.equals(users.get(i).uid, userId)) {
                users.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the cursor makes loadUsers fetch the first page and makes onUsersLoaded replace
        // the list rather than append to it. It also makes any in-flight request for a later page
        // stale, because that request's anchor no longer matches.
        currentAnchor = null;
        hasMore = false;
        loadUsers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so emptyView and the adapters used by loadUsers and
        // onUsersLoaded already exist.
        loadUsers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_black_list, container, false);
        final Context context = getContext();

        refreshLayout = root.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView list = refreshLayout.findViewById(R.id.list);
        adapter = new UserAdapter();
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(context));

        // The wrapper can show a loading row besides the user rows; the wrapper, not UserAdapter,
        // is set on the list.
        loadMoreAdapter = new LoadMoreAdapter(adapter);
        list.addOnScrollListener(new ReachEndScrollListener() {
            @Override
            public void onReachEnd() {
                // Skips the load when the loading row is already shown or the last result reported
                // no more pages, which avoids duplicate requests for the same cursor.
                if (loadMoreAdapter.isLoadingShown() || !hasMore) {
                    return;
                }
                loadMoreAdapter.showLoading();
                loadUsers();
            }
        });
        list.setAdapter(loadMoreAdapter);

        emptyView = refreshLayout.findViewById(R.id.empty_view);
        emptyView.setType(EmptyViewTypes.blackList);
        emptyView.setState(SmartEmptyViewAnimated.State.LOADING);

        EmptyViewBinder.bind(list, emptyView);

        return root;
    }

    private void loadUsers() {
        emptyView.setState(SmartEmptyViewAnimated.State.LOADING);

        // Captured before the work leaves this thread, so the callback can tell whether
        // currentAnchor changed while the request ran.
        final String anchor = currentAnchor;

        NetworkExecutor.execute(() -> {
            // creating block list data
            LiveChatBlockListRequest request = new LiveChatBlockListRequest(anchor, 20);
            // The user-info request gets its uids through a param writer over this supplier. The
            // block-list page and its users' names and 190x190 pictures are therefore fetched in
            // one batch call.
            SupplierRequest uidsRequest = new SupplierRequest("video.getLiveChatBlockList.uids");
            RequestParamWriter blocklist = new RequestParamWriter(uidsRequest);

            UserInfoRequest infoRequest = new UserInfoRequest(blocklist, false,
                    new UserField[]{UserField.NAME, UserField.PIC_190x190});
            BatchRequests batch = new BatchRequests();
            batch.add(request);
            batch.add(infoRequest);

            ApiBatch info = new ApiBatch(batch, "block-list");

            try {
                // Any exception, whether from the network or from parsing, is passed on as a null
                // result so the UI still leaves its loading state.
                PageResult result = LiveChatBlockParser.parseLiveChatBlockList(ApiClient.getInstance().execute(info).getJsonObject());

                ThreadUtil.post(() -> onUsersLoaded(anchor, result));
            } catch (Exception ex) {
                ThreadUtil.post(() -> onUsersLoaded(anchor, null));
            }
        });
    }

    /**
     * Example: a page for anchor "A" is in flight when the user pulls to refresh, which sets
     * currentAnchor to null. The late "A" response then fails the equality check and is dropped.
     */
    void onUsersLoaded(String lastAnchor, PageResult result) {
        // old data
        if (!TextUtils.equals(lastAnchor, currentAnchor)) {
            return;
        }

        refreshLayout.setRefreshing(false);
        loadMoreAdapter.hideLoading();
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        // On failure the refresh and loading indicators are cleared but the existing users, cursor
        // and hasMore are kept, and the empty view switches to its default type.
        if (result == null) {
            emptyView.setType(SmartEmptyViewAnimated.defaultType);
            return;
        }

        // An empty anchor means this is the first page, so it replaces the list; later pages are
        // appended.
        if (TextUtils.isEmpty(lastAnchor)) {
            users.clear();
        }
        currentAnchor = result.cursor;
        hasMore = result.hasMore;

        users.addAll(result.items);

        adapter.notifyDataSetChanged();
    }

    final class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {
        UserAdapter() {
            // Stable ids let RecyclerView keep row views across notifyDataSetChanged; getItemId
            // derives them from each user's uid.
            setHasStableIds(true);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.item_black_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            User user = users.get(position);
            holder.name.setText(user.getName());
            holder.avatar.loadUrl(user.getPicUrl(), R.drawable.ic_profile_empty);
            holder.itemView.setTag(R.id.tag_user, user);
            holder.kickButton.setTag(R.id.tag_user, user);
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the uid string.
            return users.get(position).uid.hashCode();
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        final class UserViewHolder extends RecyclerView.ViewHolder {
            private final ImageGlideUrlView avatar;
            private final TextView name;
            private final ImageButton kickButton;

            public UserViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
                kickButton = itemView.findViewById(R.id.kick_user);
                // Both listeners are the fragment, and onClick tells the two views apart by view
                // id.
                itemView.setOnClickListener(BlackListFragment.this);
                kickButton.setOnClickListener(BlackListFragment.this);
            }

            @Override
            public String toString() {
                return "STRM-467 blacklist " + super.toString();
            }
        }
    }
}
