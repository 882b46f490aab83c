/*
 * Base for single-column movie lists that let the user rename a video, delete it or view its
 * statistics. The rename and delete dialogs call back into editMovie and deleteMovie. These update
 * the SmallMovieAdapter at once and then send VideoUpdateRequest or VideoDeleteRequest to
 * ApiService with a shared result receiver. onReceiveResult shows errors, removes a deleted row on
 * success and undoes the deleting mark on failure. The receiver's listener is set in onCreate and
 * cleared in onDestroy.
 */
package ru.ok.streamer.ui.movies;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.movies.LoadedVideoList;
import ok.android.api.service.ApiService;
import ok.android.utils.errors.ErrorHandler;
import ok.android.api.commands.video.VideoDeleteRequest;
import ok.android.api.commands.video.VideoUpdateRequest;
import ok.android.dialog.DeleteVideoDialog;
import ok.android.dialog.EditVideoDialog;

import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.movies.adapters.small.SmallMovieAdapter;
import ru.ok.streamer.ui.statistics.StatisticFragmentFactory;
import ru.ok.streamer.ui.widget.EmptyViewTypes;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;
import ru.ok.api.video.model.Video;

abstract class BaseMovieListFragment extends LoaderMovieListFragment
        implements AppResultReceiver.ResultListener {

    /**
     * Passed with both kinds of request, so replies for renames and deletes from this fragment all
     * arrive at onReceiveResult.
     */
    private AppResultReceiver resultReceiver;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // createMoviesAdapter builds the list adapter and wires the rename, delete and statistics
        // callbacks.
        return createMoviesAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps replies that land after destruction from touching the
        // adapter.
        resultReceiver.clearListener();
    }

    /**
     * Each callback opens its dialog or fragment on getActivity() under a fixed tag; renames and
     * deletes come back through the method references to editMovie and deleteMovie.
     */
    protected final SmallMovieAdapter createMoviesAdapter() {
        SmallMovieAdapter adapter = new SmallMovieAdapter(getActivity());
        adapter.setListener(new SmallMovieAdapter.SmallMovieListener() {
            @Override
            public void onRename(Video movie) {
                EditVideoDialog dialog = EditVideoDialog.newInstance(movie, 
                        BaseMovieListFragment.this::editMovie);
                dialog.a(getActivity(), "EditMovieDialog");
            }

            @Override
            public void onDelete(String movieId) {
                DeleteVideoDialog dialog = DeleteVideoDialog.newInstance(movieId, 
                        BaseMovieListFragment.this::deleteMovie);
                dialog.a(getActivity(), "DeleteMovieFragmentDialog");
            }

            @Override
            public void onStatistic(String movieId) {
                StatisticFragmentFactory.create(movieId).a(getActivity(), "LargeStatisticFragment");
            }
        });

        adapter.setFragment(this);
        return adapter;
    }

    private void deleteMovie(String movieId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ((SmallMovieAdapter) adapter).setMovieDeleting(movieId, true);

        // The row is marked as deleting before the request is sent. onReceiveResult clears the
        // mark on failure or removes the row on success.
        Bundle commandArgs = VideoDeleteRequest.buildArgs(movieId, resultReceiver);

        Intent intent = new Intent(getActivity(), ApiService.class);
        intent.putExtras(commandArgs);
        getActivity().startService(intent);
        //logger
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.delete_video, VideoSource.profile);
    }

    /**
     * The rename is applied to the adapter and the loader before the request is sent.
     * onReceiveResult has no case for the update command, so a failed update only shows the error.
     */
    private void editMovie(String movieId, String movieTitle) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ((SmallMovieAdapter) adapter).setMovieName(movieId, movieTitle);

        // Loader 0 gets the same title, so its data matches what the adapter shows.
        Loader rawLoader = getLoaderManager().getLoader(0);
        if (rawLoader instanceof LoadedVideoList) {
            ((LoadedVideoList) rawLoader).updateItem(movieId, movieTitle);
        }

        Bundle commandArgs = VideoUpdateRequest.buildArgs(movieId, movieTitle, resultReceiver);

        Intent intent = new Intent(getActivity(), ApiService.class);
        intent.putExtras(commandArgs);
        getActivity().startService(intent);
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Replies without a COMMAND_NAME are ignored, which also keeps null out of the string
        // switches below.
        String commandName = resultData.getString("COMMAND_NAME");
        if (commandName == null) {
            return;
        }

        // Code 2 is failure and 0 is success; other codes do nothing.
        switch (resultCode) {
            case 2:
                // The error is shown for every failed command; only VIDEO_DELETE also needs its
                // row's deleting mark undone.
                ErrorHandler.showError(activity, resultData);

                switch (commandName) {
                    case "VIDEO_DELETE":
                        String movieId = resultData.getString("VIDEO_ID");
                        ((SmallMovieAdapter) adapter).setMovieDeleting(movieId, false);
                        break;
                }
                break;

            case 0:
                switch (commandName) {
                    case "VIDEO_DELETE":
                        // The row is dropped from both the adapter and loader 0, so the two stay
                        // consistent.
                        String videoId = resultData.getString("VIDEO_ID");
                        ((SmallMovieAdapter) adapter).removeMovie(videoId);

                        Loader rawLoader = getLoaderManager().getLoader(0);
                        if (rawLoader instanceof LoadedVideoList) {
                            ((LoadedVideoList) rawLoader).removeById(videoId);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected final int getSpanCount() {
        return 1;
    }

    @Override
    protected SmartEmptyViewAnimated.EmptyViewType getEmptyViewMode() {
        return EmptyViewTypes.movies;
    }

}
