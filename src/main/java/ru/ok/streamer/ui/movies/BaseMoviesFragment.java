/*
 * Lists videos in one column, each row offering delete, edit and statistics actions. Delete and
 * edit each start ApiService with arguments that carry an AppResultReceiver. The service reports
 * back through onReceiveResult. On a successful delete the row is dropped from both the adapter
 * and the loader; on a failed one an error toast is shown and the row's deleting state is cleared.
 * The receiver is created in onCreate and its listener is cleared in onDestroy, so commands must
 * not be started outside that span.
 */
package ru.ok.streamer.ui.movies;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.movies.VideoListLoader;
import ok.android.api.video.VideoDeleteProcessor;
import ok.android.api.video.VideoUpdateProcessor;
import ok.android.api.service.ApiService;
import ok.android.ui.dialog.DeleteConfirmDialog;
import ok.android.ui.dialog.EditMovieDialog;
import ok.android.utils.error.ErrorUtils;

import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.movies.adapters.small.MovieSmallAdapter;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.statistics.LargeStatisticFragment;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public abstract class BaseMoviesFragment extends PagedMoviesFragment implements AppResultReceiver.ResultListener, EditMovieDialog.EditListener, DeleteConfirmDialog.DeleteListener {
    /**
     * Carries ApiService results back to onReceiveResult. It is created in onCreate, so it is null
     * before that.
     */
    private AppResultReceiver serviceHelper;

    @Override
    protected final int getSpanCount() {
        // A single span gives one video per row.
        return 1;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // new Handler() binds to the looper of the calling thread, which for onCreate is the main
        // thread, so results are handled there.
        this.serviceHelper = new AppResultReceiver(new Handler());
        this.serviceHelper.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the receiver once it is destroyed.
        this.serviceHelper.clearListener();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createMoviesAdapter();
    }

    /**
     * Routes each row action to a dialog or fragment. Delete and edit come back through
     * onDeleteClicked and onEditVideo.
     */
    protected final MovieSmallAdapter createMoviesAdapter() {
        MovieSmallAdapter out = new MovieSmallAdapter(getActivity());
        out.setListener(new MovieSmallAdapter.Listener() {
            @Override
            public void onDeleteClick(String videoId) {
                DeleteConfirmDialog dialog = DeleteConfirmDialog.newInstance(videoId, BaseMoviesFragment.this);
                // The target outlives a recreation of the screen, where the listener field does not.
                dialog.setTargetFragment(BaseMoviesFragment.this, 0);
                dialog.show(getFragmentManager(), "DeleteMovieFragmentDialog");
            }

            @Override
            public void onEditClick(Video video) {
                EditMovieDialog dialog = EditMovieDialog.newInstance(video, BaseMoviesFragment.this);
                // The target outlives a recreation of the screen, where the listener field does not.
                dialog.setTargetFragment(BaseMoviesFragment.this, 0);
                dialog.show(getFragmentManager(), "EditMovieDialog");
            }

            @Override
            public void onStatisticsClick(String videoId) {
                LargeStatisticFragment.newInstance(videoId).show(getFragmentManager(), "LargeStatisticFragment");
            }
        });
        out.setFragment(this);
        return out;
    }

    @Override
    public void onDeleteClicked(String videoId) {
        deleteMovie(videoId);
    }

    /**
     * The row is only marked as deleting here. It is removed only when a success result reaches
     * onReceiveResult.
     */
    private void deleteMovie(String videoId) {
        // getActivity() is null while the fragment is detached, and the call then does nothing.
        if (getActivity() == null) {
            return;
        }

        ((MovieSmallAdapter) this.adapter).setDeleting(videoId, true);

        // The receiver travels in the arguments, so the service can report the outcome of this
        // delete.
        Bundle deleteArgs = VideoDeleteProcessor.buildArgs(videoId, this.serviceHelper);
        Intent service = new Intent(getActivity(), ApiService.class);
        service.putExtras(deleteArgs);
        getActivity().startService(service);

        // The profile is notified as soon as the request is started, without waiting for its
        // result.
        refreshProfile();

        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.delete_video, VideoSource.profile);
    }

    private void refreshProfile() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Only a UserProfileActivity host is told about the change; under any other host this does
        // nothing.
        if (activity instanceof UserProfileActivity) {
            ((UserProfileActivity) activity).onMoviesChanged(this);
        }
    }

    @Override
    public void onEditVideo(String videoId, String newTitle) {
        updateMovie(videoId, newTitle);
    }

    /**
     * The new text is written into the adapter and the loader before the request is sent.
     * onReceiveResult takes no action for VIDEO_UPDATE on either result.
     */
    private void updateMovie(String videoId, String newDescription) {
        if (getActivity() == null) {
            return;
        }

        ((MovieSmallAdapter) this.adapter).updateDescription(videoId, newDescription);

        // The list's loader is looked up under id 0, and its data is updated to match the adapter.
        androidx.loader.content.Loader loader = getLoaderManager().getLoader(0);
        if (loader instanceof VideoListLoader){
            ((VideoListLoader) loader).updateItem(videoId, newDescription);
        }
        
        Bundle updateArgs = VideoUpdateProcessor.buildArgs(videoId, newDescription, this.serviceHelper);
        Intent service = new Intent(getActivity(), ApiService.class);
        service.putExtras(updateArgs);
        getActivity().startService(service);

        refreshProfile();
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle result) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Results without a command name are ignored.
        String commandName = result.getString("COMMAND_NAME");
        if (commandName == null) {
            return;
        }

        // 0 is a successful result, 2 a failed one
        switch (resultCode) {
            case 0:
                switch (commandName) {
                    case "VIDEO_UPDATE":
                        break;

                    case "VIDEO_DELETE":
                        String videoId = result.getString("VIDEO_ID");
                        ((MovieSmallAdapter) this.adapter).removeMovie(videoId);
                        androidx.loader.content.Loader loader = getLoaderManager().getLoader(0);
                        if (loader instanceof VideoListLoader){
                            ((VideoListLoader) loader).removeItem(videoId);
                        }
                        break;
                }
                break;

            case 2:
                // The toast's content is built from the result bundle.
                ErrorUtils.showErrorToast(activity, result);

                switch (commandName) {
                    case "VIDEO_UPDATE":
                        break;

                    case "VIDEO_DELETE":
                        // Clearing the flag shows the row as a normal item again after the failed
                        // delete.
                        String videoId = result.getString("VIDEO_ID");
                        ((MovieSmallAdapter) this.adapter).setDeleting(videoId, false);
                        break;
                }
        }
    }

    /** Loads the list again from its first page; the profile screen calls it after an upload. */
    public void refresh() {
        onRefresh();
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        // Default empty-view preset; subclasses may return their own.
        return EmptyViewPresets.streamsEmpty;
    }
}
