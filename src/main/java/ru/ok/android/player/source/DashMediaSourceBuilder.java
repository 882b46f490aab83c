/*
 * Builds a DASH MediaSource from the video source's URI. A DashSourceFactoryBuilder turns the data
 * source factory into a chunk source factory, and an optional ScaleFactorProvider swaps in
 * ScaledDashRepresentationBuilder as the manifest parser. Both setters must run before
 * createMediaSource, which reads the fields at call time.
 */
package ru.ok.android.player.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.VideoSource;
import ru.ok.android.player.util.DashSourceFactoryBuilder;
import ru.ok.android.player.scale.ScaleFactorProvider;
import ru.ok.android.player.scale.ScaledDashRepresentationBuilder;

public final class DashMediaSourceBuilder extends BaseMediaSourceBuilder {

    /**
     * Defaults to a new DashSourceFactoryBuilder; setBuilder(null) would make createMediaSource
     * throw NullPointerException at builder.build.
     */
    private DashSourceFactoryBuilder builder = new DashSourceFactoryBuilder();
    private ScaleFactorProvider scaleProvider;

    public DashMediaSourceBuilder(DataSource.Factory dataSourceFactory, VideoSource videoSource) {
        super(dataSourceFactory, videoSource);
    }

    public DashMediaSourceBuilder setBuilder(DashSourceFactoryBuilder builder) {
        this.builder = builder;
        return this;
    }

    public DashMediaSourceBuilder setScaleProvider(ScaleFactorProvider scaleProvider) {
        this.scaleProvider = scaleProvider;
        return this;
    }

    @Override
    public MediaSource createMediaSource() {
        // check source type only when assertions are enabled
        assert getVideoSource().getType() == VideoType.DASH : "Assertion failed";

        return createDashSource();
    }

    private MediaSource createDashSource() {
        DashChunkSource.Factory chunkSourceFactory = builder.build(getDataSourceFactory());
        // The same data source factory serves both chunk loading and manifest loading.
        final DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(chunkSourceFactory, getDataSourceFactory());
        // Without a provider, the DashMediaSource.Factory keeps its default parser and bitrates
        // stay as the manifest states them.
        if (scaleProvider != null) {
            dashMediaSourceFactory.setManifestParser(new ScaledDashRepresentationBuilder(scaleProvider));
        }
        return dashMediaSourceFactory.createMediaSource(MediaItem.fromUri(getVideoSource().getUri()));
    }

}
