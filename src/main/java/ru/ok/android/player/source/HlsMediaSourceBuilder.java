/*
 * Builds an HLS MediaSource by giving the base class's data source factory to
 * HlsMediaSource.Factory and creating a source from the video source's URI with default settings.
 */
package ru.ok.android.player.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.VideoSource;

public final class HlsMediaSourceBuilder extends BaseMediaSourceBuilder {

    public HlsMediaSourceBuilder(DataSource.Factory dataSourceFactory, VideoSource videoSource) {
        super(dataSourceFactory, videoSource);
    }

    @Override
    public MediaSource createMediaSource() {
        // check source type only when assertions are enabled
        assert getVideoSource().getType() == VideoType.HLS : "Assertion failed";

        // With assertions off, a non-HLS VideoSource still reaches this line and its URI is loaded
        // as HLS.
        return new HlsMediaSource.Factory(getDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(getVideoSource().getUri()));
    }
}
