/*
 * Horizontal movie strip used inside each channel row. It reuses HorizontalMovieAdapter and only
 * names the layout resource it inflates.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.content.Context;

import ru.ok.live.R;

public class ChannelHorizontalAdapter extends HorizontalMovieAdapter {

    public ChannelHorizontalAdapter(Context context, String source) {
        super(context, source);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.movie_ln_item_horizontal;
    }

}
