/*
 * Lists one user's live-app playlist as a profile movie list. newInstance stores the user id in
 * the arguments, and both the loader and the empty-view choice read it back from there.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import ok.android.api.a.movies.ListResult;
import ok.android.api.a.movies.PlaylistLoader;

import ru.ok.api.video.model.Video;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;
import ru.ok.video.source.VideoSource;
import ru.ok.a.p.video.VideoFeedType;

public final class UserMoviesFragment extends BaseMoviesFragment {

    public static UserMoviesFragment newInstance(String userId) {
        UserMoviesFragment frag = new UserMoviesFragment();
        Bundle args = new Bundle();
        args.putString("input_param_user_id", userId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            // Adds 112dp of bottom padding only under MainActivity. Turning off clipToPadding lets
            // items scroll into that padded area.
            recyclerView.setPadding(0, 0, 0, UiUtils.dpToPx(getActivity(), 112));
            recyclerView.setClipToPadding(false);
        }
    }

    protected boolean isProfileList() {
        return true;
    }

    private String refreshProfile() {
        // Reads the id stored by newInstance. A fragment created another way has no arguments
        // here.
        return getArguments().getString("input_param_user_id");
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        return  new PlaylistLoader(getActivity(), refreshProfile(), VideoFeedType.LIVE_APP, "movies_user");
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        // Compares with the signed-in user's id so the owner sees a different empty state than
        // visitors.
        if(refreshProfile().equals(AccountUtils.getUserId(getContext()))) {
            return EmptyViewPresets.streamsEmpty;
        } else {
            return EmptyViewPresets.streamsUserEmpty;
        }
    }

    @Override
    protected String getListType() {
        return VideoSource.userUploaded.name();
    }
}
