/*
 * Lists top movies. TopVideosLoader loads the pages, a BigMovieAdapter with this fragment as its
 * click listener displays them, and the list type is "top_movies". Since that is not
 * VideoSource.top, previews always open the player with the single-background path, and extra
 * bottom padding lets the last row scroll above the bottom bar.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.movies.ListResult;
import ok.android.api.channels.TopVideosLoader;
import ru.ok.live.R;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.movies.adapters.MovieViewHolder;
import ru.ok.streamer.ui.movies.list.BigMovieAdapter;

public class TopMoviesFragment extends PagedMoviesFragment {
    public static TopMoviesFragment newInstance() {
        return new TopMoviesFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom padding equals the bottom bar height, as on the Top tab: the last row rises above the bar.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_full_height));
        recyclerView.setClipToPadding(false);
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        // onRefresh's restartLoader builds a fresh loader through this method each time.
        return new TopVideosLoader(getActivity());
    }

    @Override
    protected RecyclerView.Adapter<MovieViewHolder> createAdapter() {
        // PagedMoviesFragment casts the adapter to MovieListAdapter, so whatever is returned here
        // has to be one.
        BigMovieAdapter bigMovieAdapter = new BigMovieAdapter(getContext());
        bigMovieAdapter.setClickListener(this);
        return bigMovieAdapter;
    }

    @Override
    protected String getListType() {
        // Used for player starts and click stats.
        return VideoSource.top_movies.name();
    }
}
