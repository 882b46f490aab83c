/*
 * Single-column paged list of videos with rename, delete and statistics actions. The adapter
 * listener opens a dialog for each action. A confirmed rename or delete updates the adapter and
 * the loader's data, then sends a request to ApiService that carries the videoUpdater receiver.
 * The service reports back through onResult on the handler's thread. Result code 0 removes a
 * deleted video, and code 2 shows an error and clears the deleting mark. Subclasses choose the
 * loader, source and empty view.
 */
package ru.ok.streamer.ui.movies;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import ok.android.api.service.ApiService;

import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ui.statistics.StatisticsDialogFragment;
import ru.ok.api.video.model.Video;
import app.video.action.VideoDeleteAction;
import app.video.action.VideoUpdateAction;
import app.video.lists.VideoListBase;
import movie.dialog.DeleteVideoDialog;
import movie.dialog.RenameMovieDialog;
import ui.common.error.ErrorMessages;

import ru.ok.streamer.app.ResultCallbackReceiver;
import ru.ok.streamer.ui.movies.adapters.small.SmallMovieAdapter;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

abstract class MovieListFragment extends PagedVideoListFragment<SmallMovieAdapter> implements ResultCallbackReceiver.ResultListener {

    /**
     * Passed in every service request so that results come back to onResult; null until
     * onActivityCreated runs.
     */
    private ResultCallbackReceiver videoUpdater;

    @Override
    protected final int getColumnCount() {
        return 1;
    }

    /**
     * Clearing the listener here stops later service results from reaching this fragment.
     * videoUpdater is created in onActivityCreated(Bundle).
     */
    @Override
    public void b0() {
        super.b0();
        videoUpdater.clearListener();
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // The Handler binds to the thread running onActivityCreated, so results are delivered on
        // that thread.
        videoUpdater = new ResultCallbackReceiver(new Handler());
        videoUpdater.setListener(this);
    }

    @Override
    protected final SmallMovieAdapter createAdapter() {
        final SmallMovieAdapter adapter = new SmallMovieAdapter(getActivity());
        // Select opens statistics, menu opens the rename dialog, and click opens the delete
        // confirmation.
        adapter.setListener(new SmallMovieAdapter.Listener() {
            @Override
            public void onMovieSelect(String videoId) {
                StatisticsDialogFragment.newInstance(videoId)
                        .show(MovieListFragment.this.getFragmentManager(), "LargeStatisticFragment");
            }

            @Override
            public void onMovieMenu(Video movie) {
             RenameMovieDialog.newInstance(movie, (videoId, description) -> updateVideo(videoId, description))
                   .show(MovieListFragment.this.getFragmentManager(), "EditMovieDialog");
            }

            @Override
            public void onMovieClick(String videoId) {
                DeleteVideoDialog
                        .newInstance(videoId, MovieListFragment.this::deleteVideo)
                        .show(MovieListFragment.this.getFragmentManager(), "DeleteMovieFragmentDialog");
            }
        });
        adapter.setFragment(this);
        return adapter;
    }

    @Override
    public final void onResult(int i, Bundle bundle) {
        FragmentActivity activity = getActivity();
        // Results that arrive after the fragment has left its activity are dropped.
        if (activity == null) return;

        final String command = bundle.getString("COMMAND_NAME");
        if (command == null) return;

        switch (i) {
            case 0:
                switch (command) {
                    // Nothing to do here, because updateVideo already changed the adapter and
                    // loader before sending the request.
                    case "VIDEO_UPDATE": {
                        break;
                    }
                    case "VIDEO_DELETE": {
                        final String vid = bundle.getString("VIDEO_ID");
                        adapter.removeMovie(vid); // UI
                        // The loader with id 0 holds the list data and is kept in step with the
                        // adapter.
                        final Loader<?> loader = getLoaderManager().getLoader(0);
                        if (loader instanceof VideoListBase) ((VideoListBase)loader).removeVideo(vid);
                        break;
                    }
                }
                break;
            case 2:
                ErrorMessages.showToast(activity, bundle);
                switch (command) {
                    case "VIDEO_DELETE": {
                        final String vid = bundle.getString("VIDEO_ID");
                        // Clears the deleting mark that deleteVideo set before its request.
                        adapter.setDeleting(vid, false);
                        break;
                    }
                }
                break;
        }
    }

    private void updateVideo(String videoId, String description) {
        if (getActivity() == null) return;

        // The adapter and loader change before the service replies.
        adapter.updateDescription(videoId, description); // UI
        Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader instanceof VideoListBase) ((VideoListBase)loader).setVideoField(videoId, description);
        // The bundle carries videoUpdater so that the service's result reaches onResult.
        Bundle bundle = VideoUpdateAction.createBundle(videoId, description, videoUpdater);
        Intent intent = new Intent(getActivity(), ApiService.class);
        intent.putExtras(bundle);
        getActivity().startService(intent);
        registerProfileListener();
    }

    private void deleteVideo(final String videoId) {
        if (getActivity() == null) return;

        // Marks the row as deleting until onResult either removes it or clears the mark.
        adapter.setDeleting(videoId, true); // UI
        Bundle bundle = VideoDeleteAction.createBundle(videoId, videoUpdater);
        Intent intent = new Intent(getActivity(), ApiService.class);
        intent.putExtras(bundle);
        getActivity().startService(intent);
        registerProfileListener();

        // Logged with VideoSource.profile whatever getSource returns.
        ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.delete_video, VideoSource.profile);
    }

    /**
     * Only a UserProfileActivity host gets this fragment registered; other hosts are left
     * unchanged.
     */
    private void registerProfileListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UserProfileActivity) {
            UserProfileActivity profileActivity = (UserProfileActivity) activity;
            profileActivity.registerFragment(this);
        }

    }
}
