/*
 * Adapter for a horizontal strip of streams. setMovies replaces the list, and each item binds to a
 * MovieHorizontalViewHolder. A tap builds a window of neighbouring streams, converts it to ids and
 * previews through ChannelListFragment.buildVideoMap, and hands it to the listener's
 * onMoviePreview with the tapped index relative to that window. Only one view type exists, and any
 * other type throws in both create and bind.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.streamer.ui.channels.ChannelListFragment;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;

public class HorizontalMovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Context context;

    /**
     * Changing this list directly skips notifyDataSetChanged; setMovies is the path that refreshes
     * the views.
     */
    public final List<Stream> movies = new ArrayList<>();

    protected MovieClickListener movieListener;
    private String source;

    public HorizontalMovieAdapter(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    public void setMovieListener(MovieClickListener movieListener) {
        this.movieListener = movieListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        if (viewType == R.id.view_type_movies) {
            v = inflater.inflate(getLayoutRes() , parent, false);
            return new MovieHorizontalViewHolder(v, source);
        }
        throw new RuntimeException("unimplemented view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == R.id.view_type_movies) {
            Stream movie = getMovie(position);
            MovieHorizontalViewHolder movieViewHolder = (MovieHorizontalViewHolder) holder;
            movieViewHolder.bind(movie, source);
            // The lambda captures the bind-time position, and a later bind replaces it;
            // onMovieClick rechecks that index against the current list.
            movieViewHolder.itemView.setOnClickListener(v -> onMovieClick(position, v));
            return;
        }
        throw new RuntimeException("not implemented");
    }

    // Hands the clicked movie to the listener together with up to five neighbours on each side
    private void onMovieClick(int position, View view) {
        MovieClickListener listener = this.movieListener;
        // Drops a click whose captured position no longer exists after the list shrank.
        if (listener != null && movies.size() - 1 >= position) {
            int left  = Math.max(0, position - 5);
            // For position 2 in 20 movies: left = max(0, -3) = 0 and right = min(20, 8) = 8, so
            // the window holds indices 0–7 and the reported index is 2. For position 10: left = 5
            // and right = 16, so the reported index is 5.
            int right = Math.min(movies.size(), position + 5 + 1);
            // subList is a view of movies; buildVideoMap copies the ids and previews into new
            // containers before returning.
            List<Stream> list = movies.subList(left, right);
            Pair<List<String>, HashMap<String, MovieTag>> pair = ChannelListFragment.buildVideoMap(context, list);
            listener.onMoviePreview(view, pair.first, pair.second, position - left);
        }
    }

    protected Stream getMovie(int position) {
        return movies.get(position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    public void setMovies(List<Stream> items) {
        // A null list keeps the current movies but still notifies.
        if (items != null) {
            movies.clear();
            movies.addAll(items);
        }
        notifyDataSetChanged();
    }

    public int getLayoutRes() {
        return R.layout.movie_ln_item_horizontal;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.view_type_movies;
    }

}
