/*
 * Adapts the shared movie list adapter to compact cards. Every item uses one layout and one view
 * type, and card width comes from a fixed dimension whatever the position. Durations are hidden
 * from construction and the item menu is on. Rename, delete and statistics actions from the base
 * class are passed on to a single Listener.
 */
package ru.ok.streamer.ui.movies.adapters.small;

import android.content.Context;

import ru.ok.api.video.model.Video;
import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

public final class MovieSmallAdapter extends MovieListAdapter {
    private Listener listener;

    public MovieSmallAdapter(Context context) {
        super(context);
        setDurationHidden(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected int getCardWidth(int i) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    public void onRename(Video item) {
        // Menu actions are dropped while no listener is set, and delete and statistics pass only
        // the video id.
        if (listener != null)
            listener.onEditClick(item);
    }

    @Override
    public void onDelete(String i) {
        if (listener != null)
            listener.onDeleteClick(i);
    }

    @Override
    public void onStatistic(String i) {
        if (listener != null)
            listener.onStatisticsClick(i);
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return R.layout.movie_small_item;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie;
    }

    @Override
    protected boolean isMenuEnabled() {
        return true;
    }

    public interface Listener {
        void onEditClick(Video video);

        void onDeleteClick(String videoId);

        void onStatisticsClick(String videoId);
    }
}
