/*
 * Binds a list of Video items to MovieViewHolder cards and routes taps to a MovieClickListener.
 * setMovies replaces the list, and addPhotoUrls merges per-movie thumbnail tags and cover URLs
 * that each bind hands to the holder. The update and remove methods find a movie by id and notify
 * only its row. A card tap opens a preview window of neighbouring movies, and an avatar tap
 * reports the bound Video. Subclasses choose the layout, card width, date, avatar and menu
 * behaviour through the protected hooks and the empty action callbacks.
 */
package ru.ok.streamer.ui.movies.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.movies.TopMoviesFragment2;

public abstract class MovieListAdapter extends RecyclerView.Adapter<MovieViewHolder> implements View.OnClickListener, MovieViewHolder.MovieActionListener {
    /**
     * Set only while attached to a RecyclerView and null after detaching; getCardWidth and
     * openMoviePreview read it.
     */
    protected Context context;
    /**
     * Holds the same Video objects passed to setMovies, so the update methods change those objects
     * in place.
     */
    protected final List<Video> movies = new ArrayList<>();
    private final Map<String, List<MovieTag>> photosByMovie = new HashMap<>();
    private final Map<String, String> coverByMovie = new HashMap<>();
    private MovieClickListener clickListener;
    private RequestManager glide;
    private boolean crossFade;
    private boolean durationHidden;

    public MovieListAdapter(Context context) {
        this(false, context);
    }

    public MovieListAdapter(boolean crossFade, Context context) {
        this.glide = com.bumptech.glide.Glide.with(context);
        // Stable ids come from getItemId, which hashes the movie id, so a row keeps its id while
        // other rows are inserted or removed.
        setHasStableIds(true);
        this.crossFade = crossFade;
    }

    protected void setDurationHidden(boolean hidden) {
        this.durationHidden = hidden;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.context = null;
    }

    /** Ties the avatar image requests to the fragment's lifecycle instead of the context's. */
    public void setFragment(androidx.fragment.app.Fragment fragment) {
        this.glide = com.bumptech.glide.Glide.with(fragment);
    }

    public void setClickListener(MovieClickListener clickListener) {
        this.clickListener = clickListener;
    }

    protected int getCardWidth(int viewType) {
        return UiUtils.getMovieCardWidth(context);
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(getLayoutRes(viewType), parent, false);
        // Big cards are built without rounded corners (the last argument is false) and get a
        // marker as their unkeyed tag, separate from the R.id.tag_movie tag set on bind.
        boolean is_big = viewType == R.id.view_type_movie_big;
        MovieViewHolder holder = new MovieViewHolder(view, crossFade, getCardWidth(viewType), durationHidden, !is_big);
        if (is_big) {
            holder.itemView.setTag(Integer.valueOf(R.id.list_decorator_item_big_tag));
        }
        holder.setActionListener(this);
        holder.setMenuEnabled(isMenuEnabled());
        if (holder.avatarView != null) {
            // The avatar shares the adapter's onClick, which reads the Video tagged on it during
            // bind.
            holder.avatarView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MovieViewHolder holder, int position) {
        Video item = getItem(position);
        holder.bind(item, photosByMovie,coverByMovie, shouldShowDate(position),
                getLayoutRes(getItemViewType(position)), showAvatar());
        holder.itemView.setTag(R.id.tag_movie, item);

        // The movie's index is looked up at click time, since bind-time positions go stale after
        // removals. The holder's adapter position would count the headers of a wrapping adapter.
        holder.itemView.setOnClickListener(v -> {
            int current = indexOfMovie(item.id);
            if (current != -1) {
                this.openMoviePreview(current, v);
            }
        });
        if (holder.avatarView != null) {
            holder.avatarView.setTag(R.id.tag_movie, item);
        }
    }

    private void openMoviePreview(int position, View v) {
        if (clickListener != null && movies.size() - 1 >= position) {
            // Takes up to five movies on each side of the tapped one. With 20 movies and position
            // 10, first is 5 and last is 16, so 11 movies go out and the tapped one is at index 5.
            // At position 2, first clamps to 0 and the index stays 2.
            int first = (Math.max(0, position - 5));
            int last = Math.min(movies.size(), position + 5 + 1);
            List<Video> subList = this.movies.subList(first, last);
            Pair<List<String>, HashMap<String, MovieTag>> data = TopMoviesFragment2.toNamesAndCovers(context, subList);
            clickListener.onMoviePreview(v, data.first, data.second, position - first);
        }
    }

    public Video getItem(int position) {
        return movies.get(position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    @Override
    public long getItemId(int position) {
        return movies.get(position).id.hashCode();
    }

    protected boolean showAvatar() {
        return true;
    }

    protected int getLayoutRes(int viewType) {
        return R.layout.movie_big_item;
    }

    /**
     * A null collection leaves the list empty; thumbnail tags from addPhotoUrls are cleared along
     * with the list.
     */
    public void setMovies(Collection<Video> movies) {
        this.movies.clear();
        if (movies != null) {
            this.movies.addAll(movies);
        }
        this.photosByMovie.clear();
        notifyDataSetChanged();
    }

    protected boolean shouldShowDate(int position) {
        return true;
    }

    protected boolean isMenuEnabled() {
        return false;
    }

    /**
     * Merges into the existing maps: an id already present is overwritten and the others are kept.
     * Every row is rebound because any movie's thumbnail may change.
     */
    public void addPhotoUrls(Map<String, List<MovieTag>> movie_urls, Map<String, String> covers) {
        this.photosByMovie.putAll(movie_urls);
        this.coverByMovie.putAll(covers);
        notifyDataSetChanged();
    }

    /**
     * Menu actions from holders arrive here and do nothing unless a subclass overrides them.
     */
    @Override
    public void onStatistic(String movie_id) {
        //override
    }

    @Override
    public void onDelete(String movie_id) {
        //override
    }

    @Override
    public void onRename(Video video) {
        //override
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            Video video = (Video) v.getTag(R.id.tag_movie);
            if (video != null) {
                clickListener.onMovieClick(v, video);
            }
        }
    }

    /**
     * Linear search that returns the first row whose id matches, or -1 for a null or empty id or
     * when nothing matches; every update method depends on it.
     */
    private int indexOfMovie(String movieId) {
        if (TextUtils.isEmpty(movieId)) {
            return -1;
        }
        int index = 0;
        for (Video video : movies) {
            if (video.id.equals(movieId)) {
                return index;
            }
            index++;
        }
        return -1;
    }


    /**
     * notifyItemRemoved shifts later rows without rebinding them; their click handlers still find
     * the right index because they look the id up again.
     */
    public void removeMovie(String movieId) {
        int index = indexOfMovie(movieId);
        if (index != -1) {
            movies.remove(index);
            notifyItemRemoved(index);
        }
    }

    /** Shows a new title (the text the edit dialog changes) on the movie's card. */
    public void updateDescription(String movieId, String title) {
        int index = indexOfMovie(movieId);
        if (index != -1) {
            movies.get(index).title = title;
            notifyItemChanged(index);
        }
    }

    /**
     * bind uses baseThumbnailUrl only in catalog mode when the movie has no cover URL, so only
     * then does the new URL show.
     */
    public void updateThumbnail(String movieId, String url) {
        int index = indexOfMovie(movieId);
        if (index != -1) {
            Video video = movies.get(index);
            video.baseThumbnailUrl = url;
            notifyItemChanged(index);
        }
    }

    /**
     * Rebinds only when the flag actually changes, so repeated calls with the same state cause no
     * rebind.
     */
    public void setDeleting(String movieId, boolean deleting) {
        int index = indexOfMovie(movieId);
        if (index != -1) {
            Video video = movies.get(index);
            if (video.deleting != deleting) {
                video.deleting = deleting;
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onViewRecycled(MovieViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.avatarView != null) {
            holder.avatarView.setImageDrawable(null);
            glide.clear(holder.avatarView);
        }
        holder.thumbnailLoader.clear();
    }
}
