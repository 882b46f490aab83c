/*
 * Lists search videos as small movie cards and opens the player when one is previewed. It narrows
 * MovieListAdapter to one view type, one layout and a fixed card width, and registers itself as
 * the click listener in its constructor.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;

public final class SearchVideosAdapter extends MovieListAdapter implements MovieClickListener {

    public SearchVideosAdapter(Context context) {
        super(context);
        setClickListener(this);
    }

    @Override
    protected int getCardWidth(int spanCount) {
        // The width comes from a dimension resource and ignores spanCount, so cards keep one size
        // whatever the grid's span.
        return context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie;
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return R.layout.movie_small_item;
    }

    @Override
    public void onMovieClick(View itemView, Video video) {

    }

    @Override
    public void onMoviePreview(View itemView, List<String> list, HashMap<String, MovieTag> movies, int position) {
        // position indexes list, and the id found there also keys movies; the player starts with
        // search as its source and whatever tag movies holds for that id as its background.
        String id = list.get(position);
        new PlayerActivity.Builder(id, VideoSource.search.name()).
                setMovieBackground(movies.get(id)).start(itemView.getContext());
    }
}
