/*
 * Plain VideoSource value holding a uri, type, container and live flag. Its equality treats two
 * different URIs as the same source when both carry equal "id" query parameters and the other
 * fields match. hashCode hashes that id in place of the uri when it is present.
 */
package ru.ok.android.video.model.source;

import android.net.Uri;

import ru.ok.android.video.model.VideoContainer;
import ru.ok.android.video.model.VideoType;

public class SimpleVideoSource implements VideoSource{
    private final Uri uri;
    private final VideoType type;
    private final VideoContainer container;
    private final boolean live;

    public SimpleVideoSource(Uri uri, VideoType type, VideoContainer container, boolean live) {
        this.uri = uri;
        this.type = type;
        this.container = container;
        this.live = live;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public VideoType getType() {
        return type;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public String toString() {
        return "SimpleVideoSource{" +
                "uri=" + uri +
                ", type=" + type +
                ", container=" + container +
                ", live=" + live +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;

        SimpleVideoSource that = (SimpleVideoSource) o;

        // With uri, type and container null on both sides, the sources are equal whatever their
        // live flags.
        if (this.uri == null && that.uri == null && type == null && that.type == null && container == null && that.container == null) {
            return true;
        }

        // If only one uri is null they differ; if both are, the remaining fields decide.
        if (uri == null || that.uri == null) {
            return uri == that.uri && type == that.type && live == that.live && container == that.container;
        }

        if (uri.equals(that.uri)) {
            return type == that.type && live == that.live && container == that.container;
        } else {
            // if urls differ, compare values of the "id" query parameter
            String thatId = that.uri.getQueryParameter("id");
            // E.g. ".../x?id=5" and ".../y?id=5" are equal when type, live and container match; a
            // missing id on either side makes them unequal.
            String thisId = this.uri.getQueryParameter("id");
            return !(thatId == null || thisId == null)
                    && thatId.equals(thisId) && type == that.type && live == that.live && container == that.container;
        }
    }

    @Override
    public int hashCode() {
        // live is left out of the hash, which only widens collisions; equal objects still hash
        // alike.
        int result = 31 + (uri != null ? hashKey(uri).hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (container != null ? container.hashCode() : 0);
        return result;
    }

    private static Object hashKey(Uri uri) {
        // Opaque URIs have no query to read (Android's getQueryParameter throws on them), so the
        // whole uri is used as the key.
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id != null ? id : uri;
    }
}
