/*
 * On resume, fragments of SessionCreateActivity set the activity's chrome visibility from
 * showsActionBar and keep the value setChromeVisible returns. When paused, they restore that
 * value.
 */
package ru.ok.streamer.ui.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class SessionAwareFragment extends Fragment {
    /**
     * Stays null unless resumed inside SessionCreateActivity; while null, onPause restores
     * nothing.
     */
    private Boolean savedChromeVisible = null;

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            savedChromeVisible = ((SessionCreateActivity) activity).setChromeVisible(showsActionBar());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (savedChromeVisible != null) {
            final FragmentActivity activity = getActivity();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).setChromeVisible(savedChromeVisible);
            }
        }
    }

    /**
     * Subclasses override this to return false and hide the chrome while they are resumed.
     */
    protected boolean showsActionBar() {
        return true;
    }
}
