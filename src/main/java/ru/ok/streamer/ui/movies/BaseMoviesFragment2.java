/*
 * Shows movies in a list, with an empty view tied to the adapter's item count. On view creation
 * the subclass builds the adapter through createAdapter(), an observer is attached to it, and
 * wrapAdapter() decides what the RecyclerView actually gets, so subclasses can add wrapper rows.
 * Clicks on a preview open PlayerActivity, and clicks on movie info open a group or user profile.
 * getListType() supplies the source name that both paths pass on. The adapter exists only between
 * onViewCreated and onDestroyView.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;

import ok.android.BaseListFragment;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.movies.adapters.MovieViewHolder;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * T is the concrete adapter type the subclass builds, held in the adapter field.
 */
public abstract class BaseMoviesFragment2<T extends RecyclerView.Adapter<MovieViewHolder>> extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, MovieClickListener {
    /**
     * Null until onViewCreated runs; updateEmptyState() and onDestroyView() dereference it, so
     * they depend on the view having been created first.
     */
    protected T adapter;

    /**
     * Only these three notifications refresh the empty state. The observer is registered in onViewCreated(View,
     * Bundle) and removed in onDestroyView().
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }
    };

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        // Default empty view type; subclasses may override it.
        return SmartEmptyViewAnimated.emptyType;
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer watches the unwrapped adapter, so item counts exclude rows a wrapper adds,
        // such as a loading footer; it is registered before the adapter reaches the RecyclerView
        // so the first notification already updates the empty view.
        adapter = createAdapter();
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(wrapAdapter(adapter));

        recyclerView.addItemDecoration(createItemDecoration());
    }

    /**
     * Hook for subclasses to change item spacing; by default it uses the fragment's context.
     */
    protected MovieItemDecoration createItemDecoration() {
        return new MovieItemDecoration(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same observer instance is registered again on the next onViewCreated with the newly
        // created adapter.
        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onMoviePreview(View v, @NonNull List<String> movieIds, @NonNull HashMap<String, MovieTag> movieTags, int playVideoPosition) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // playVideoPosition indexes movieIds, and the tag is looked up by that id, so an id
        // without an entry gives a null tag.
        final String id = movieIds.get(playVideoPosition);
        final MovieTag movieTag = movieTags.get(id);
        Log.d("movies_fragment", "select video: " + id);
        String listType = getListType();

        // Only the list named VideoSource.top, with the PMS flag "verticalswipe" on, hands the
        // player every id and tag plus the position and starts it for result with request code
        // 443. For example, a "top" list with the flag off, or any other list type, starts the
        // player with just the chosen movie's background.
        if (TextUtils.equals(listType, VideoSource.top.name()) && PMS.getBoolean("verticalswipe", false)) {
            new PlayerActivity.Builder(id, listType)
                    .setBackgrounds(movieIds, movieTags, playVideoPosition)
                    .startForResult(activity, 443);
        } else {
            new PlayerActivity.Builder(id, listType)
                    .setMovieBackground(movieTag)
                    .start(v.getContext());
        }
    }

    @Override
    public void onMovieClick(View v, Video movie) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // A null movie or a fragment without an activity ends here with only a log line.
        if (movie == null || activity == null) {
            Log.d("movies_fragment", "error select video content. movie == null");
            return;
        }
        Log.d("movies_fragment", "select video content info: " + movie.getTitle());
        // Group wins: when both group and owner are set, the group profile opens and no click stat
        // is logged; only the owner path logs a COLLECTOR click tagged with the list type.
        if (movie.group != null) {
            GroupProfileActivity.open(activity, movie.group.uid);
        } else if (movie.owner != null) {
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, getListType());
            UserProfileActivity.startWithoutSubscribers(activity, movie.owner.uid, movie.owner);
        } else {
            Log.d("movies_fragment", "error select video content. group==null and owner==null");
        }
    }

    /**
     * Zero items in the unwrapped adapter shows the empty view, and any other count hides it.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            DebugLog.debug("List is empty");
            showEmptyView();
        } else {
            DebugLog.debug("List is not empty");
            hideEmptyView();
        }
    }

    /**
     * Returns the adapter unchanged; it is called from onViewCreated after the base setup, so
     * recyclerView is already available to overrides.
     */
    protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter<MovieViewHolder> baseAdapter) {
        return baseAdapter;
    }

    /**
     * Called once per onViewCreated.
     */
    protected abstract T createAdapter();

    /**
     * Passed to the player and to click stats; onMoviePreview compares it with
     * VideoSource.top.name().
     */
    protected abstract String getListType();
}
