/*
 * MovieListAdapter variant for channel movie grids. Every item uses one view type and shows no
 * avatar and no date. The layout switches between a small card and a big card depending on a
 * boolean flag, which is read from PMS each time a layout is requested.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.content.Context;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

public class ChannelMovieAdapter extends MovieListAdapter {

    public ChannelMovieAdapter(Context context) {
        super(true, context);
    }

    @Override
    protected int getLayoutRes(int viewType) {
        // The flag defaults to false when unset, which selects the big card with text below.
        if (PMS.from(context).getBooleanValue("top.movies.enabled", false))
            return R.layout.movie_small_new_item;
        return R.layout.movie_big_text_below_item;
    }

    @Override
    protected int getCardWidth(int spanSize) {
        return super.getCardWidth(spanSize);
    }

    @Override
    protected boolean showAvatar() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie_big;

    }

    @Override
    protected boolean shouldShowDate(int position) {
        return false;
    }

}
