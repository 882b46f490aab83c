package ru.ok.streamer.ui.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base for login screens that set the SessionCreateActivity action bar in f() and hand back the
 * earlier value in g().
 */
public abstract class ActionBarFragment extends Fragment {

    private Boolean actionBarState = null;

    @Override
    public void f() {
        super.f();
        final FragmentActivity activity = o();
        if (activity instanceof SessionCreateActivity) {
            actionBarState = ((SessionCreateActivity) activity).toggleActionBar(isActionBarEnabled());
        }
    }

    @Override
    public void g() {
        super.g();
        // Null when the host was not SessionCreateActivity or had no action bar, so nothing is
        // restored.
        if (actionBarState != null) {
            final FragmentActivity activity = o();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).toggleActionBar(actionBarState);
            }
        }
    }

    protected boolean isActionBarEnabled() {
        return true;
    }
}
