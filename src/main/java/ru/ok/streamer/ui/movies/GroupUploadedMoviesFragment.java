/*
 * Single-column list of a group's live-app videos. newInstance stores the group id in the fragment
 * arguments, and createLoader reads it back to build a MoviesGroupLoader limited to
 * VideoCategory.LIVE_APP. The base class uses the source tag and empty-state type returned here.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;

import androidx.loader.content.Loader;

import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.Video;
import app.video.request.VideoCategory;
import ok.android.api.a.movies.ListResult;
import app.video.lists.MoviesGroupLoader;

import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public final class GroupUploadedMoviesFragment extends MovieListFragment {

    /**
     * Needs the arguments set by newInstance; a fragment built any other way has no arguments, and
     * this call throws.
     */
    private String getGroupId() {
        return getArguments().getString("input_param_group_id");
    }

    public static GroupUploadedMoviesFragment newInstance(String groupId) {
        GroupUploadedMoviesFragment fragment = new GroupUploadedMoviesFragment();
        Bundle args = new Bundle();
        // The key must match the one read in getGroupId.
        args.putString("input_param_group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected VideoSource getSource() {
        return VideoSource.groupUploaded;
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        return new MoviesGroupLoader(getContext(), getGroupId(), VideoCategory.LIVE_APP);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyStates.streamsGroup;
    }
}
