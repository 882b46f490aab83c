/*
 * Shows a fixed list of users under a title chosen by the caller, using the users_dialog layout.
 * newInstance stores the users and the title in the arguments, and setupViews feeds the stored
 * users to the adapter the base class has just created.
 */
package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import ru.ok.live.R;
import ru.ok.model.User;

public class UsersListDialog extends BaseUsersDialog implements UsersAdapter.OnUserClickListener {

    public static UsersListDialog newInstance(ArrayList<User> users, String title) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("users", users);
        args.putString("title", title);
        UsersListDialog dialog = new UsersListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void setupViews(View v, Bundle savedInstanceState) {
        super.setupViews(v, savedInstanceState);
        setUsers(getUsers());
    }

    private ArrayList<User> getUsers() {
        // Reads the list under the same key that newInstance stored it with.
        return getArguments().getParcelableArrayList("users");
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.users_dialog;
    }

}
