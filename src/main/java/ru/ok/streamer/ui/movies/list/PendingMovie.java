/*
 * Immutable holder that pairs a Google Maps marker with its geo node and a title string.
 */
package ru.ok.streamer.ui.movies.list;

import com.google.android.gms.maps.model.Marker;

import ru.ok.video.geo.GeoNode;

public final class PendingMovie {

    public final Marker marker;
    public final GeoNode movie;
    public final String title;

    public PendingMovie(Marker marker, GeoNode movie, String title) {
        this.marker = marker;
        this.movie = movie;
        this.title = title;
    }
}
