package ru.ok.streamer.ui.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base for login screens that set the SessionCreateActivity action bar in onStart() and hand back the
 * earlier value in onStop().
 */
public abstract class ActionBarFragment extends Fragment {

    private Boolean actionBarState = null;

    @Override
    public void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            actionBarState = ((SessionCreateActivity) activity).toggleActionBar(isActionBarEnabled());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when the host was not SessionCreateActivity or had no action bar, so nothing is
        // restored.
        if (actionBarState != null) {
            final FragmentActivity activity = getActivity();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).toggleActionBar(actionBarState);
            }
        }
    }

    protected boolean isActionBarEnabled() {
        return true;
    }
}
