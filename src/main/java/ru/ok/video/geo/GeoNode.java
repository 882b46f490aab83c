/*
 * Describes one map point by its coordinates, a count and a GeoRectangle bounds. Its video list
 * starts empty and stays mutable, so callers fill it after construction.
 */
package ru.ok.video.geo;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Video;

public final class GeoNode {
    public final double latitude;
    public final double longitude;
    public final int count;
    public final GeoRectangle bounds;

    public final List<Video> videos;

    public GeoNode(double latitude, double longitude, int count, GeoRectangle bounds) {
        videos = new ArrayList<>();
        this.latitude = latitude;
        this.longitude = longitude;
        this.count = count;
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        // The text leaves out bounds but prints the whole video list.
        return "GeoNode{" +
            "latitude=" + latitude +
            ", longitude=" + longitude +
            ", count=" + count +
            ", videos=" + videos +
            '}';
    }
}
