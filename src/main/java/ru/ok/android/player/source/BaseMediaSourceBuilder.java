/*
 * Base for builders that turn a VideoSource into an ExoPlayer MediaSource. The data source factory
 * and video source are fixed at construction, exposed to subclasses through final getters, and
 * read by each subclass's createMediaSource.
 */
package ru.ok.android.player.source;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import ru.ok.android.video.model.source.VideoSource;

public abstract class BaseMediaSourceBuilder {

    private final DataSource.Factory dataSourceFactory;
    private final VideoSource videoSource;

    public BaseMediaSourceBuilder(DataSource.Factory dataSourceFactory, VideoSource videoSource) {
        this.dataSourceFactory = dataSourceFactory;
        this.videoSource = videoSource;
    }

    protected final DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    protected final VideoSource getVideoSource() {
        return videoSource;
    }

    /**
     * Create MediaSource based on passed "dataSourceFactory" and "videoSource"
     *
     * @return MediaSource
     */
    public abstract MediaSource createMediaSource();
}
