/*
 * Shows a group's uploaded videos. The group id is stored in the fragment arguments, so it
 * survives re-creation. The loader uses the UPLOADED feed type, with its own empty-view preset and
 * list type.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;

import ok.android.api.a.movies.ListResult;
import ok.android.api.a.movies.MoviesGroupLoader;
import ru.ok.a.p.video.VideoFeedType;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public final class UploadedMoviesFragment extends BaseMoviesFragment {

    public static UploadedMoviesFragment newInstance(String groupId) {
        UploadedMoviesFragment fragment = new UploadedMoviesFragment();

        Bundle bundle = new Bundle();
        // Stored under the same key that getGroupId reads.
        bundle.putString("input_param_group_id", groupId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private String getGroupId() {
        return getArguments().getString("input_param_group_id");
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<Video>> createLoader() {
        // Same loader as the live list of a group, but with the UPLOADED feed type.
        return new MoviesGroupLoader(getActivity(), getGroupId(), VideoFeedType.UPLOADED);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.videosGroupEmpty;
    }

    @Override
    protected String getListType() {
        // The list-type string is the name of this VideoSource constant.
        return VideoSource.groupUploaded_videos.name();
    }
}
