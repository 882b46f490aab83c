/*
 * Shows video search results as small movie cards through the shared movie list adapter, and
 * registers itself as the click listener. Plain movie clicks do nothing. A preview request looks
 * up the chosen movie's id and author tag, then starts the player with search as the source. Every
 * item uses the same layout and view type.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import ru.ok.live.R;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.MovieTag;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;
import ru.ok.streamer.ui.player.PlayerActivity;

public final class VideoSearchAdapter extends MovieListAdapter implements MovieClickListener {
    public VideoSearchAdapter(Context context) {
        super(context);
        setClickListener(this);
    }

    @Override
    protected int getCardWidth(int width) {
        // The incoming width is ignored, and every card takes the fixed small-movie width from
        // resources.
        return context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    public void onMovieClick(View v, Video movie) {
    }

    @Override
    public void onMoviePreview(View view, List<String> movieIds, HashMap<String, MovieTag> authors, int position) {
        // position indexes movieIds. The thumbnail lookup by movie id may return null, which is
        // passed to setMovieBackground as is.
        String movieId = movieIds.get(position);
        MovieTag author = authors.get(movieId);
        new PlayerActivity.Builder(movieId, VideoSource.search.name()).setMovieBackground(author).start(view.getContext());
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return R.layout.movie_small_item;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie;
    }
}
