/*
 * Shows a list of users in a centered alert dialog whose layout, title and users come from
 * subclasses. onCreateDialog inflates the subclass layout and calls setupViews. setupViews wires a
 * single-column RecyclerView to a UsersAdapter and sets the title, so an override must call super
 * before it calls setUsers. onStart later centers the content and sets its width. A tap on a user
 * row comes back to onUserClick.
 */
package ru.ok.streamer.ui.feeds.users;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ru.ok.live.R;
import ru.ok.model.User;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerItemDecoration;

public abstract class BaseUsersDialog extends DialogFragment implements UsersAdapter.OnUserClickListener {

    protected UsersAdapter adapter;
    protected View contentView;
    protected RecyclerView recyclerView;
    protected TextView titleView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        int theme = R.style.Theme_Dialog_Background;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);

        // Inflated with no parent, so the layout params only exist once the dialog has attached
        // the view; onStart() depends on that.
        contentView = View.inflate(getContext(), getLayoutRes(), null);

        builder.setView(contentView);

        // setupViews runs before the dialog is created, so it and any override may only touch
        // views found inside contentView.
        setupViews(contentView, savedInstanceState);

        return builder.create();
    }

    protected abstract int getLayoutRes();

    /**
     * adapter stays null until this method has run, so setUsers called earlier would throw a
     * NullPointerException.
     */
    protected void setupViews(View v, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), -2039584));

        // A grid with a span count of 1 lays the rows out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        titleView = (TextView) v.findViewById(R.id.title_view);
        titleView.setText(getTitle());

        adapter = new UsersAdapter(this, getActivity());
        recyclerView.setAdapter(adapter);
    }

    protected void setUsers(List<User> users) {
        adapter.setUsers(users);
    }

    protected abstract String getTitle();

    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the parent the dialog attached contentView to is a FrameLayout.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        p.gravity = Gravity.CENTER;
        p.width = getDialogWidth(getActivity());
    }

    /**
     * Takes the shorter screen side minus 32dp on each side, so the width is the same in portrait
     * and landscape. For example, on a 1080x1920 display where dpToPx(activity, 32) returns 96,
     * the result is 1080 - 192 = 888 pixels.
     */
    public static int getDialogWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point dimensions = new Point(display.getWidth(), display.getHeight());
        return Math.min(dimensions.x, dimensions.y) - UiUtils.dpToPx(activity, 32) * 2;
    }

    @Override
    public void onUserClick(User user) {
        // The tap is ignored once the fragment is detached and getActivity is null. A tap on the
        // signed-in user's own row opens nothing.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!user.uid.equals(AccountUtils.getCurrentUserId(getContext()))) {
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.usersQuick);
                UserProfileActivity.startWithoutSubscribers(activity, user.uid, user);
            }
        }
    }

}
