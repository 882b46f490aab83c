/*
 * One paged list of videos for a geographic query. It holds the items collected so far, the cursor
 * used to ask for the next page, and whether more pages remain.
 */
package ru.ok.streamer.ui.movies.list;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoRectangle;

public final class MovieSection {

    public final GeoRectangle query;
    public final List<Video> items = new ArrayList<>();
    public final String key;
    public String cursor;
    /**
     * Starts true and is changed only by code in this package, such as mergeMovies.
     */
    boolean hasMore = true;

    public MovieSection(GeoRectangle query, String key) {
        this.query = query;
        this.key = key;
    }
}
