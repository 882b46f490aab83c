/*
 * Holds an ordered list of VideoSources and answers the VideoSource methods from it. getSources
 * returns the internal list itself, so callers can add or remove entries.
 */
package ru.ok.android.video.model.source;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;

import ru.ok.android.video.model.VideoType;

/**
 * Describe series of {@link VideoSource}. Uri, type and live flag are taken from the first one.
 */
public final class VideoSourceList implements VideoSource {
    private final ArrayList<VideoSource> sources = new ArrayList<VideoSource>();

    public VideoSourceList(Collection<? extends VideoSource> collection) {
        // A null collection leaves the list empty; the no-argument constructor relies on this.
        if (collection != null) {
            this.getSources().addAll(collection);
        }
    }

    public final ArrayList <VideoSource> getSources() {
        return this.sources;
    }

    @Override
    public Uri getUri() {
        // On an empty list, get(0) throws IndexOutOfBoundsException, as do getType and isLive.
        return this.sources.get(0).getUri();
    }

    @Override
    public VideoType getType() {
        return this.sources.get(0).getType();
    }

    @Override
    public boolean isLive() {
        return this.sources.get(0).isLive();
    }


    public VideoSourceList() {
        this(null);
    }
}
