/*
 * Adapts the shared movie grid adapter to small items with titles shown and a footer, and forwards
 * three base-class callbacks to one optional Listener. Every item uses one view type and one
 * layout, and the column count follows the available width.
 */
package ru.ok.streamer.ui.movies.adapters.small;

import android.content.Context;

import ru.ok.api.video.model.Video;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieAdapter;

public final class SmallMovieAdapter extends MovieAdapter {
    private Listener listener;

    public interface Listener {
        void onMovieClick(String feedMovieId);

        void onMovieSelect(String feedMovieId);

        void onMovieMenu(Video movie);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SmallMovieAdapter(Context context) {
        super(context);
        showTitle(true);
    }

    @Override
    public void onStatistic(String feedMovieId) {
        // With no listener set, each of the three forwarding callbacks does nothing.
        if (listener != null) listener.onMovieSelect(feedMovieId);
    }

    @Override
    protected int getSpanCount(int width) {
        // Fits as many fixed-width items as the width allows, never fewer than one: width 1080
        // with item width 300 gives 3, and width 200 gives 1.
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
        return Math.max(1, width / itemWidth);
    }

    @Override
    public void onDelete(String feedMovieId) {
        // onDelete is routed to onMovieClick, and onRename to onMovieMenu.
        if (listener != null) listener.onMovieClick(feedMovieId);
    }

    @Override
    public void onRename(Video movie) {
        if (listener != null) listener.onMovieMenu(movie);
    }

    @Override
    protected boolean hasFooter() {
        return true;
    }

    @Override
    public int getViewType(int position) {
        return R.id.view_type_movie;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.movie_small_item;
    }
}
