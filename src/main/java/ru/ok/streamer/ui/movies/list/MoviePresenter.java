package ru.ok.streamer.ui.movies.list;

import android.view.View;

import ru.ok.video.geo.GeoCluster;
import ru.ok.video.geo.GeoRectangle;

/**
 * Loads the map's streams: the clusters of a visible region, and further pages of a cluster's or
 * the region's list. Results come back on the main thread through the Callback.
 */
public interface MoviePresenter {

    interface Callback {
        /** The clusters of a region; visibleRegion is the region that was asked for. */
        void onIndexLoaded(MovieIndex index, GeoRectangle visibleRegion);

        /** A further page of a selected cluster's list. */
        void onSectionLoaded(MovieSection section, GeoCluster result);

        /** A further page of the region's top list. */
        void onSectionMerged(MovieSection section, GeoCluster result);
    }

    void setCallback(Callback callback);

    /** Shown while a region loads; may be null. */
    void setProgressView(View progressView);

    void loadAround(GeoRectangle region);

    void loadMore(MovieSection section);

    void loadMoreTop(MovieSection section);
}
