package ru.ok.streamer.ui.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseSessionFragment extends Fragment {
    /**
     * Stays null when the host is not SessionCreateActivity or has no action bar, and onStop() then
     * restores nothing.
     */
    private Boolean savedActionBarState = null;

    // Applies this screen's action bar state and remembers the previous one
    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            savedActionBarState = ((SessionCreateActivity) activity).toggleActionBar(shouldShowActionBar());
        }
    }

    // Restores the remembered action bar state
    @Override
    public void onStop() {
        super.onStop();

        if (savedActionBarState != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).toggleActionBar(savedActionBarState);
            }
        }
    }

    /**
     * Subclasses return false to hide the action bar, which also starts the background video.
     */
    protected boolean shouldShowActionBar() {
        return true;
    }
}
