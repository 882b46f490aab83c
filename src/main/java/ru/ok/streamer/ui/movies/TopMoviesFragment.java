package ru.ok.streamer.ui.movies;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.movies.ListResult;
import ok.android.api.channels.TopVideosLoader;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.movies.adapters.MovieViewHolder;
import ru.ok.streamer.ui.movies.list.BigMovieAdapter;

/**
 * Top movies list with TopVideosLoader pages and BigMovieAdapter rows. Its list type is
 * top_movies, not top, so the vertical-swipe branch in BaseMoviesFragment2 never applies.
 */
public class TopMoviesFragment extends PagedMoviesFragment {
    public static TopMoviesFragment newInstance() {
        return new TopMoviesFragment();
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        return new TopVideosLoader(getActivity());
    }

    @Override
    protected RecyclerView.Adapter<MovieViewHolder> createAdapter() {
        BigMovieAdapter bigMovieAdapter = new BigMovieAdapter(getContext());
        bigMovieAdapter.setClickListener(this);
        return bigMovieAdapter;
    }

    @Override
    protected String getListType() {
        return VideoSource.top_movies.name();
    }
}
