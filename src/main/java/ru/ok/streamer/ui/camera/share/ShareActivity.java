/*
 * Screen where the user picks which apps a stream is shared to. The activity hosts a single
 * ShareFragment in the content area. The fragment builds its toolbar, takes the app-wide
 * SharingHelper and has it add one row per offered target to a container, and it unbinds them when
 * its view goes away. Activity results from a target's sign-in flow arrive at the activity and are
 * passed through the fragment to the helper.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.AppBarActivity;

public class ShareActivity extends AppBarActivity {

    private ShareFragment shareFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the fragment is added; after recreation the framework restores it, so
        // it is only looked up again, which avoids stacking a second copy.
        if (savedInstanceState == null) {
            shareFragment = new ShareFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, shareFragment)
                    .commit();
        } else {
            shareFragment = (ShareFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on the fragment's view having been created, since sharingHelper is only set in
        // onViewCreated.
        shareFragment.sharingHelper.onActivityResult(requestCode, resultCode, data);
    }

    public static class ShareFragment extends Fragment {

        private SharingHelper sharingHelper;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_share, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.sharing_title);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

            // Extra read from the hosting activity's intent; when true, unchecking an already
            // checked row asks for confirmation and then signs out.
            final boolean logoutWhenUnselected = getActivity().getIntent().getBooleanExtra("EXTRA_LOGOUT_WHEN_UNSELECTED", false);
            sharingHelper = MainApplication.getApplication(getContext()).getShareManager();

            final LinearLayout container = view.findViewById(R.id.container);
            UiUtils.prepareContainer(container);
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                sharingHelper.bindTargets(container, activity, logoutWhenUnselected);
            }
        }

        private void onBackClicked(View v) {
            getActivity().onBackPressed();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            sharingHelper.unbindTargets();
        }
    }
}
