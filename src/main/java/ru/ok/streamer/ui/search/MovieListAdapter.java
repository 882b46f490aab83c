/*
 * Narrows the shared movie list adapter to one small card layout for search results and handles
 * its own card clicks. A preview opens the player on the chosen id, tagged with the search video
 * source and carrying that id's background.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.MovieTag;
import ru.ok.video.source.VideoSource;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.player.PlayerActivity;

public final class MovieListAdapter extends ru.ok.streamer.ui.movies.adapters.MovieListAdapter implements MovieClickListener {

    public MovieListAdapter(Context context) {
        super(context);
        // The adapter registers itself as the click listener, so previews come back to
        // onMoviePreview below.
        setClickListener(this);
    }


    @Override
    protected int getCardWidth(int position) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return R.layout.movie_small_item;
    }

    /**
     * Every position reports the same view type, so one layout and one card width serve all rows.
     */
    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movie;
    }

    @Override
    public void onMovieClick(View view, Video movie) {

    }

    @Override
    public void onMoviePreview(View view, List<String> livesIds, HashMap<String, MovieTag> backgroundsStrings, int position) {
        // position indexes livesIds, and the same id keys backgroundsStrings; an id with no entry
        // there passes null to setMovieBackground.
        String movieId = livesIds.get(position);
        PlayerActivity.Builder playerLauncher = new PlayerActivity.Builder(movieId, VideoSource.search.name());
        playerLauncher.setMovieBackground(backgroundsStrings.get(movieId));
        playerLauncher.start(view.getContext());
    }
}
