/*
 * Builds a dialog that lists users in a single column and opens a user's profile on click.
 * onCreateDialog inflates the subclass's layout, runs setupViews on it to create the list,
 * divider, title and adapter, then wraps the view in an AlertDialog. Subclasses supply the layout
 * id and title and pass data in through showUsers. onStart later centers the content view and
 * sizes its width from the screen.
 */
package ru.ok.streamer.ui.feeds.users;

import android.app.Dialog;
import android.content.Context;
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

import ru.ok.live.R;
import ru.ok.model.User;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerDecoration;

public abstract class BaseUsersDialogFragment extends DialogFragment implements UsersAdapter.OnUserClickListener {

    protected TextView titleView;
    protected RecyclerView recyclerView;
    protected UsersAdapter adapter;
    protected View contentView;



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog_Background);
        contentView = View.inflate(context, getLayoutId(), null);
        // setupViews runs before the dialog is built, so adapter and recyclerView are set by the
        // time showUsers or onStart uses them.
        setupViews(contentView, savedInstanceState);
        builder.setView(contentView);
        return builder.create();
    }

    protected void setupViews(final View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        DividerDecoration dividerDecoration = new DividerDecoration(getActivity(),getResources().getColor(R.color.color_feed_dividers_2));
        recyclerView.addItemDecoration(dividerDecoration);
        // A GridLayoutManager with a span count of 1 lays the rows out as a single column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        titleView = view.findViewById(R.id.title_view);
        titleView.setText(getTitle());

        adapter = new UsersAdapter(this, getActivity());

        recyclerView.setAdapter(adapter);
    }

    protected abstract int getLayoutId();

    protected abstract String getTitle();

    protected void showUsers(List<User> users) {
        adapter.setUsers(users);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the content view's params to be FrameLayout.LayoutParams; centering
        // and width are set on that same object.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = calculateDialogWidth(getActivity());
    }

    public static int calculateDialogWidth(FragmentActivity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // Width is the shorter screen side minus 32 dp on each side; for a 1080 by 1920 display
        // where dpToPx gives 96, that is 1080 minus 192, or 888 px.
        return Math.min(display.getWidth(), display.getHeight()) - UiUtils.dpToPx(activity, 32) * 2;
    }

    @Override
    public void onUserClick(User user) {
        final FragmentActivity activity = getActivity();
        // A click on the signed-in user's own entry does nothing; any other user's click is logged
        // and opens that user's profile.
        if (activity != null && !user.uid.equals(AccountUtils.getUserId(getContext()))) {
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.usersQuick);
            UserProfileActivity.startWithoutSubscribers(activity, user.uid, user);
        }
    }
}
