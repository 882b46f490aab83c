package ru.ok.streamer.ui.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseLoginFragment extends Fragment {
    /**
     * Holds the value toggleActionBar returned in onStart. It stays null when the host is another
     * activity or has no action bar, and then onStop restores nothing.
     */
    private Boolean savedToggle = null;

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            boolean pauseVideo = shouldPauseVideo();
            savedToggle = ((SessionCreateActivity)activity).toggleActionBar(pauseVideo);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (savedToggle != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity)activity).toggleActionBar(savedToggle);
            }
        }
    }

    /**
     * Return false to keep the video playing while this screen shows.
     */
    protected boolean shouldPauseVideo() {
        return true;
    }
}
