/*
 * Groups online and offline GeoNode lists with a flat video list, and stores each as a read-only
 * view of the list passed in.
 */
package ru.ok.video.geo;

import java.util.Collections;
import java.util.List;

import ru.ok.api.video.model.Video;

public final class GeoNodes {
    public final List<GeoNode> onlineNodes;
    public final List<GeoNode> offlineNodes;
    public final List<Video> videos;

    public GeoNodes(List<GeoNode> onlineNodes, List<GeoNode> offlineNodes, List<Video> videos) {
        // A null argument makes unmodifiableList throw NullPointerException, so all three lists
        // must be non-null.
        this.onlineNodes = Collections.unmodifiableList(onlineNodes);
        this.offlineNodes = Collections.unmodifiableList(offlineNodes);
        this.videos = Collections.unmodifiableList(videos);
    }

    @Override
    public String toString() {
        // Only the two node lists are printed; videos is left out.
        return "GeoNodes{" +
            "onlineNodes=" + onlineNodes +
            ", offlineNodes=" + offlineNodes +
            '}';
    }
}
