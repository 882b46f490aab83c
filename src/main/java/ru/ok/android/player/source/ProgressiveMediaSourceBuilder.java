/*
 * Builds a ProgressiveMediaSource for a single-file video from the video source's URI, using the
 * base class's data source factory.
 */
package ru.ok.android.player.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import ru.ok.android.video.model.source.VideoSource;

public final class ProgressiveMediaSourceBuilder extends BaseMediaSourceBuilder {

    public ProgressiveMediaSourceBuilder(DataSource.Factory dataSourceFactory, VideoSource videoSource) {
        super(dataSourceFactory, videoSource);
    }

    @Override
    public MediaSource createMediaSource() {
        // Unlike the DASH and HLS builders, no type check is made, so any VideoSource URI is
        // accepted.
        return new ProgressiveMediaSource.Factory(getDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(getVideoSource().getUri()));
    }
}
