/*
 * Adapter for the small-card video list of a single MovieSection. showNode or setSection installs
 * a section and displays its items. Later pages go through mergeMovies, which checks that a
 * response still matches the displayed section before it appends to it. hasMore reports whether
 * loading more pages is still worthwhile.
 */
package ru.ok.streamer.ui.movies.list;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoCluster;
import ru.ok.video.geo.GeoNode;
import ru.ok.live.R;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;

public final class MovieSectionAdapter extends MovieListAdapter {

    private MovieSection section;

    public MovieSectionAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getCardWidth(int viewType) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_movie_small_width);
    }

    /**
     * Starts a fresh section from the node's bounds and videos. Its cursor is null, so only a
     * response whose section also has a null cursor passes the cursor check in mergeMovies.
     */
    public void showNode(GeoNode clusterNode, String key) {
        section = new MovieSection(clusterNode.bounds, key);
        section.items.addAll(clusterNode.videos);
        setMovies(section.items);
    }

    public void setSection(MovieSection section) {
        this.section = section;
        setMovies(section.items);
    }

    public MovieSection getSection() {
        return section;
    }

    /**
     * Accepts a page only when newSection matches the current query and cursor. It then moves the
     * cursor to cluster.anchor and appends videos not already present.
     */
    public void mergeMovies(MovieSection newSection, GeoCluster cluster) {
        if (section != null && !section.query.equals(newSection.query)) { // ignore stale result
            return;
        }
        // TextUtils.equals treats two nulls as equal, so a first page requested with no cursor
        // matches a section that has no cursor yet.
        if (section != null && !TextUtils.equals(newSection.cursor, section.cursor)) { // ignore stale response
            return;
        }
        if (cluster == null) {
            return;
        }

        // The cluster's anchor becomes the cursor that the next request must echo back.
        newSection.cursor = cluster.anchor;
        List<Video> newItems = new ArrayList<>(cluster.videos);
        // This is set before duplicates are removed, so a non-empty page made only of videos
        // already shown still leaves hasMore true. Only an empty page ends paging.
        newSection.hasMore = !newItems.isEmpty();
        // removeAll depends on Video equality, so it drops only items that compare equal to ones
        // already present.
        newItems.removeAll(newSection.items); // remove duplicates

        newSection.items.addAll(newItems);
        setMovies(newSection.items);
    }

    public boolean hasMore() {
        // Returns false before any section has been set.
        return section != null && section.hasMore;
    }

    @Override
    protected int getLayoutRes(int viewType) {
        return R.layout.movie_small_item;
    }
}
