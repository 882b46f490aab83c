/*
 * Single-column list of the videos uploaded to a group, loaded with VideoCategory.UPLOADED under
 * its own source tag and empty state. The group id travels through the fragment arguments from
 * newInstance to createLoader, so it is still there when Android recreates the fragment from its
 * arguments.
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

public final class GroupUploadedVideosFragment extends MovieListFragment {

    /**
     * Throws if the fragment was created without the arguments newInstance sets.
     */
    private String getGroupId() {
        return getArguments().getString("input_param_group_id");
    }

    public static GroupUploadedVideosFragment newInstance(String groupId) {
        GroupUploadedVideosFragment fragment = new GroupUploadedVideosFragment();
        Bundle args = new Bundle();
        // The key must match the one read in getGroupId.
        args.putString("input_param_group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected VideoSource getSource() {
        return VideoSource.groupUploaded_videos;
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        return new MoviesGroupLoader(getContext(), getGroupId(), VideoCategory.UPLOADED);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyStates.videosGroup;
    }
}
