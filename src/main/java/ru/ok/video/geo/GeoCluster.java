/*
 * Pairs an anchor string with a read-only view of its videos; changes made later to the list
 * passed in still show through that view.
 */
package ru.ok.video.geo;

import java.util.Collections;
import java.util.List;

import ru.ok.api.video.model.Video;

public class GeoCluster {
    public final String anchor;
    public final List<Video> videos;

    public GeoCluster(String anchor, List<Video> videos) {
        this.anchor = anchor;
        this.videos = Collections.unmodifiableList(videos);
    }
}
