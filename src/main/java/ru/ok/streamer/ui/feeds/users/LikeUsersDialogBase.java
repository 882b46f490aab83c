/*
 * Base dialog that shows a list of users in a centered window sized to the screen's shorter side.
 * onCreateDialog inflates the subclass layout into rootView, wires the list, title and
 * UsersAdapter through setupViews, and wraps it in an AlertDialog; onStart then centers the root
 * and sets its width. Subclasses supply the layout and title and fill the list through showUsers,
 * which needs setupViews to have created the adapter first. Taps on a user open that user's
 * profile.
 */
package ru.ok.streamer.ui.feeds.users;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ok.streamer.account.AccountUtils;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ru.ok.model.User;

import ru.ok.live.R;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;

public abstract class LikeUsersDialogBase extends DialogFragment implements UsersAdapter.OnUserClickListener {

    protected RecyclerView recyclerView;
    protected UsersAdapter adapter;
    protected TextView titleView;
    protected View rootView;

    public static int computeDialogWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Shorter screen side minus a 32dp margin on each side; for example, a 1080 by 1920 screen
        // where 32dp is 96 px gives 1080 - 192 = 888 px.
        return Math.min(display.getWidth(), display.getHeight()) - ViewUtils.dpToPxInt(activity,32) * 2;
    }

    abstract protected int getLayoutResId();
    abstract protected String getTitle();

    protected void setupViews(View view, Bundle savedInstanceState) {
        // The layout must contain views with the recyclerView and title_view ids, or the calls
        // below fail with a NullPointerException.
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ColorDividerDecoration(getActivity(), getResources().getColor(R.color.color_feed_dividers_2)));

        // A grid with one span lays out users as a single column.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        titleView = (TextView) view.findViewById(R.id.title_view);
        titleView.setText(getTitle());

        adapter = new UsersAdapter(this, getActivity());
        recyclerView.setAdapter(adapter);
    }

    protected void showUsers(List<User> items) {
        adapter.setUsers(items);
    }

    @Override
    public void onStart() {
        super.onStart();
        // rootView is only assigned while building the dialog in getContext(). This cast expects
        // FrameLayout parameters on it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = computeDialogWidth(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog_Background);
        rootView = View.inflate(getContext(), getLayoutResId(), null);
        builder.setView(rootView);
        setupViews(rootView, savedInstanceState);
        return builder.create();
    }

    @Override
    public void onUserClick(User user) {
        FragmentActivity activity = getActivity();
        // Tapping the signed-in user's own entry does nothing; other users open their profile with
        // the usersQuick stat.
        if (activity != null && !user.uid.equals(AccountUtils.getUserId(getContext()))) {
            ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.usersQuick);
            UserProfileActivity.startWithoutSubscribers(activity, user.uid, user);
        }
    }
}
