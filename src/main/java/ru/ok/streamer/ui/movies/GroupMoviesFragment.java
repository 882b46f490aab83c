/*
 * Shows a group's live videos. The group id is stored in the fragment arguments, so it survives
 * re-creation. createLoader reads it back to build a MoviesGroupLoader with the LIVE_APP feed
 * type.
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

public final class GroupMoviesFragment extends BaseMoviesFragment {

    public static GroupMoviesFragment newInstance(String groupId) {
        GroupMoviesFragment fragment = new GroupMoviesFragment();

        Bundle bundle = new Bundle();
        // Stored under the same key that getGroupId reads.
        bundle.putString("input_param_group_id", groupId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private String getGroupId() {
        // Arguments exist only when the fragment was built through newInstance.
        return getArguments().getString("input_param_group_id");
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<Video>> createLoader() {
        return new MoviesGroupLoader(getActivity(), getGroupId(), VideoFeedType.LIVE_APP);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.streamsGroupEmpty;
    }

    @Override
    protected String getListType() {
        // The list-type string is the name of the VideoSource constant.
        return VideoSource.groupUploaded.name();
    }
}
