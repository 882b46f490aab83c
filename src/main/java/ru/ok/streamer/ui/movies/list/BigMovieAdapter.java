/*
 * Movie list adapter that shows every item as a big card. getItemViewType always returns the big
 * type, so each item gets the base class card width, the movie_small_new_item layout and no date.
 */
package ru.ok.streamer.ui.movies.list;

import android.content.Context;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

public class BigMovieAdapter extends MovieListAdapter {

    public BigMovieAdapter(Context context) {
        super(true, context);
    }

    @Override
    protected int getCardWidth(int viewType) {
        // The small-width branch runs only for a view type other than big, and this class's
        // getItemViewType never returns one.
        return viewType == R.id.view_type_movie_big
                ? super.getCardWidth(viewType) :
                context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie_big;
    }

    @Override
    protected boolean shouldShowDate(int viewType) {
        return viewType != R.id.view_type_movie_big;
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return viewType == R.id.view_type_movie_big ? R.layout.movie_small_new_item :
                R.layout.movie_small_item;
    }
}
