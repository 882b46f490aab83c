/*
 * Wraps an ExoPlayer engine behind the app's player interface. The constructor builds one track
 * selector, shares it with the quality collector, the subtitle selector and the DASH caching data
 * source, and attaches listeners that turn engine callbacks into the base class's events.
 * setSource in the base class drives playback: a new source goes through onSourceChanged, which
 * builds a media source with createMediaSource, and prepare then hands it to the engine. An equal
 * source is only rewound if it has ended. play and pause start or stop the base scheduler and set
 * the engine's play flag.
 */
package ru.ok.android.player.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;

import java.util.Iterator;

import app.offline.DownloadTracker;
import app.offline.OfflineHelper;
import ru.ok.android.player.cache.CacheLookup;
import ru.ok.android.player.cache.dash.AdaptiveOverrideTrackSelector;
import ru.ok.android.video.model.FrameSize;
import ru.ok.android.video.model.SubtitleTrack;
import ru.ok.android.video.model.VideoQuality;
import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.ClippedVideoSource;
import ru.ok.android.video.model.source.VideoSource;
import ru.ok.android.video.model.source.VideoSourceList;
import ru.ok.android.video.model.source.offline.OfflineVideoSource;
import ru.ok.android.video.player.BaseVideoPlayer;
import ru.ok.android.video.player.PlaybackControl;
import ru.ok.android.video.player.PlaybackControlAdapter;
import ru.ok.android.video.player.RepeatMode;
import ru.ok.android.player.audio.VolumeAudioProcessor;
import ru.ok.android.player.bandwidth.BandwidthMeterProvider;
import ru.ok.android.player.bandwidth.ListeningBandwidthMeter;
import ru.ok.android.video.player.exo.datasource.CachingDataSourceFactory;
import ru.ok.android.video.player.exo.datasource.builder.CachingDataSourceBuilder;
import ru.ok.android.player.legacy.LegacyDataSource;
import ru.ok.android.player.legacy.LegacyDataSourceApi;
import ru.ok.android.player.quality.QualityAdaptiveTrackSelection;
import ru.ok.android.player.quality.QualityOptionsCollector;
import ru.ok.android.player.scale.ScaleFactorProvider;
import ru.ok.android.player.source.BaseMediaSourceBuilder;
import ru.ok.android.player.source.DashMediaSourceBuilder;
import ru.ok.android.player.source.HlsMediaSourceBuilder;
import ru.ok.android.player.source.ProgressiveMediaSourceBuilder;
import ru.ok.android.player.subtitle.SubtitleTrackSelector;
import ru.ok.android.player.surface.SurfaceNotifier;

public class ExoVideoPlayer extends BaseVideoPlayer implements SurfaceNotifier.SurfaceListener {
    private static final float[] PLAYBACK_SPEEDS = new float[]{0.25F, 0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 1.75F, 2.0F};
    @NonNull
    private final Context appContext;
    /**
     * One selector instance is shared. The quality collector and the subtitle selector read and
     * change its tracks, and createMediaSource hands it to the DASH caching data source builder.
     */
    @NonNull
    private final com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    @NonNull
    private final QualityOptionsCollector qualityOptionsCollector;
    @NonNull
    private final SubtitleTrackSelector subtitleTrackSelector;
    @NonNull
    private final ListeningBandwidthMeter bandwidthMeter;
    @NonNull
    private final SimpleExoPlayer exoPlayer;
    @NonNull
    private final PlaybackControl playerControl;
    @NonNull
    private final LegacyDataSourceApi legacyDataSource;
    /**
     * Handed to PlayerUtils.createRenderersFactory when the engine is built.
     */
    private final VolumeAudioProcessor volumeProcessor = new VolumeAudioProcessor();
    /**
     * Cache store for DASH chunks. While it is null, DASH chunks load straight from the data
     * source factory.
     */
    @Nullable
    private com.google.android.exoplayer2.upstream.cache.Cache cache;
    /**
     * Upstream factory that createDataSourceFactory wraps together with the caching listener. It
     * may be null.
     */
    @Deprecated
    @Nullable
    private DataSource.Factory dataSourceFactory;
    /**
     * Written by onSourceChanged and read by prepare. While it is null, prepare only logs.
     */
    @Nullable
    private MediaSource mediaSource;
    @Nullable
    private ScaleFactorProvider scaleProvider;
    /**
     * When set, it is passed to the DASH caching data source, and it also turns off the cached
     * DASH chunk path.
     */
    @Nullable
    private CacheLookup cacheLookup;
    /**
     * Cleared by prepare, so notifyReady fires once per prepared source, on its first rendered
     * frame.
     */
    private boolean firstFrameRendered;
    /**
     * Affects only DASH. When it is true, there is no cacheLookup and the cache is non-null, the
     * cached chunk factory is selected.
     */
    private boolean playWhenReadyFlag = false;
    /**
     * The notifier this player is currently registered with for surface changes.
     */
    @Nullable
    private SurfaceNotifier subtitleOutput;
    /**
     * Added as an engine listener in the constructor. prepare resets its stored program date time.
     */
    private PlaybackTimeTracker dashTimeTracker;
    /**
     * Receives events from the caching data source made in createDataSourceFactory. Position
     * changes go to every listener along with the stream type, and buffering goes through
     * notifyBuffering.
     */
    private final CachingDataSourceFactory.Listener cacheListener = new CachingDataSourceFactory.Listener() {
        public void onPositionChanged(long time, @NonNull VideoType type) {
            Iterator iterator = ExoVideoPlayer.this.listeners.iterator();

            while(iterator.hasNext()) {
                Listener listener = (Listener)iterator.next();
                listener.onPositionChanged(ExoVideoPlayer.this, time, type);
            }

        }

        public void onBuffering() {
            ExoVideoPlayer.this.notifyBuffering();
        }
    };

    /**
     * Registered in the constructor and cleared in release, so the subtitle selector keeps no
     * callback into a released player.
     */
    private final SubtitleTrackSelector.OnSubtitleSelectedListener subtitleSelectedListener = (subtitle, manifestSelect) -> {
        onSubtitleChange(subtitle, manifestSelect);
    };

    private void onSubtitleChange(@Nullable SubtitleTrack subtitle, boolean manifestSelect) {
        Log.d("ExoPlayer", "onSubtitleChange");

        for (Listener listener : listeners) {
            listener.onSubtitleChanged(this, subtitle, manifestSelect);
        }
    }

    private final com.google.android.exoplayer2.analytics.AnalyticsListener analyticsListener = new com.google.android.exoplayer2.analytics.AnalyticsListener() {
        public void onVideoInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
            // Each new input format is reported to listeners as a VideoQuality built from its
            // resolution, bitrate and frame rate.
            FrameSize frameSize = PlayerUtils.getResolution(format);
            ExoVideoPlayer.this.notifyTrackChanged(new VideoQuality(frameSize, format.bitrate, format.frameRate));
        }

        public void onPositionDiscontinuity(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime stamp, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only seeks count as completed here. The state listener separately forwards every
            // discontinuity with its mapped reason.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                ExoVideoPlayer.this.notifySeekCompleted();
            }
        }

        public void a(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime stamp, int timelineChangeReason, long mediaTimeOffsetMs, long realTimeOffsetMs) {
            ExoVideoPlayer.this.notifyProgress(timelineChangeReason, mediaTimeOffsetMs, realTimeOffsetMs);
        }
    };

    private final Player.Listener playerEventListener = new Player.Listener() {
        public void onVideoSizeChanged(VideoSize videoSize) {
            ExoVideoPlayer.this.notifyVideoSizeChanged(videoSize);
        }

        public void onRenderedFirstFrame() {
            Log.d("ExoPlayer", "player first frame rendered");
            // The guard limits onReady to one call per prepare, even if the engine reports a first
            // frame again.
            if (!ExoVideoPlayer.this.firstFrameRendered) {
                ExoVideoPlayer.this.firstFrameRendered = true;
                ExoVideoPlayer.this.notifyReady();
            }
        }
    };

    private final Player.Listener playerStateListener = new Player.Listener() {
        public void onIsLoadingChanged(boolean active) {
            // Loading turning on is reported as the source being set, and loading turning off as
            // the source being cleared. Both pass the base class's current source.
            if (active) {
                ExoVideoPlayer.this.notifySourceSet();
            } else {
                ExoVideoPlayer.this.notifySourceCleared();
            }
        }

        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    Log.d("ExoPlayer", ">>> state change to IDLE");
                    ExoVideoPlayer.this.notifyIdle();
                    break;
                case Player.STATE_BUFFERING:
                    Log.d("ExoPlayer", ">>> state change to buffering");
                    ExoVideoPlayer.this.notifyBufferingStarted();
                    break;
                case Player.STATE_READY:
                    Log.d("ExoPlayer", ">>> state change to ready");
                    ExoVideoPlayer.this.notifyPlayerAttached();
                    break;
                // ENDED goes through notifyPlaybackEnded, which may seek back to the start instead
                // of reporting the end.
                case Player.STATE_ENDED:
                    Log.d("ExoPlayer", ">>> state change to ended");
                    ExoVideoPlayer.this.notifyPlaybackEnded();
            }

        }

        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady) {
                ExoVideoPlayer.this.notifyResumed();
            } else {
                ExoVideoPlayer.this.notifyPaused();
            }

        }

        public void onPlayerError(PlaybackException exception) {
            Log.d("ExoPlayer", "player on exception:" + exception);
            // Clearing source makes the next setSource call with the same source take the changed
            // path. The media source is then rebuilt and prepared again, rather than listeners
            // only getting onReady.
            ExoVideoPlayer.this.source = null;
            ExoVideoPlayer.this.notifyError(exception);
        }

        public void onPositionDiscontinuity(final Player.PositionInfo oldPosition, final Player.PositionInfo newPosition, final int reason) {
            Log.d("ExoPlayer", "onPositionDiscontinuity");
            // Unlike the analytics listener, this handler fires for every reason, not only for
            // seeks.
            Iterator iterator = ExoVideoPlayer.this.listeners.iterator();

            while(iterator.hasNext()) {
                Listener listener = (Listener)iterator.next();
                listener.onPositionDiscontinuity(ExoVideoPlayer.this, DiscontinuityReason.fromValue(reason));
            }

        }
    };

    /**
     * Passes nulls, so the engine gets the shared bandwidth meter, a default load control and no
     * explicit looper.
     */
    public ExoVideoPlayer(@NonNull Context context) {
        this(context, null, null, null);
    }

    public ExoVideoPlayer(@NonNull Context context, Handler handler, LoadControl loadControl, ListeningBandwidthMeter bandwidthMeter) {
        this(context, handler, loadControl, bandwidthMeter, PlayerUtils.getDefaultOptions());
    }

    /**
     * Order matters here. The track selector must exist before the collector and the subtitle
     * selector that take it. The bandwidth meter must be resolved before the engine and the legacy
     * data source, which both receive it.
     */
    public ExoVideoPlayer(@NonNull Context context, Handler handler, LoadControl loadControl, ListeningBandwidthMeter bandwidthMeter, @NonNull RendererOptions options) {
        Log.d("ExoPlayer", ">>> create  player");
        this.appContext = context;
        this.trackSelector = new AdaptiveOverrideTrackSelector(context, new QualityAdaptiveTrackSelection.Factory(context));
        this.qualityOptionsCollector = new QualityOptionsCollector(context, this.trackSelector);
        this.subtitleTrackSelector = new SubtitleTrackSelector(this.trackSelector);
        this.subtitleTrackSelector.setListener(subtitleSelectedListener);
        this.bandwidthMeter = bandwidthMeter != null ? bandwidthMeter : BandwidthMeterProvider.getInstance(context);
        this.exoPlayer = createExoPlayer(context, options, this.trackSelector, this.volumeProcessor, handler, loadControl, this.bandwidthMeter);
        // With EXACT, seeks land on the requested position rather than snapping to a nearby sync
        // frame.
        this.exoPlayer.setSeekParameters(SeekParameters.EXACT);
        this.exoPlayer.addListener(this.playerEventListener);
        this.exoPlayer.addAnalyticsListener(this.analyticsListener);
        this.exoPlayer.addListener(this.playerStateListener);
        this.exoPlayer.addListener(this.qualityOptionsCollector);
        this.exoPlayer.addListener(this.subtitleTrackSelector);
        this.legacyDataSource = new LegacyDataSource(this.exoPlayer, this.bandwidthMeter);
        this.playerControl = new PlaybackControlAdapter(this);
        // The tracker keeps a reference to the engine so it can read the current manifest on each
        // refresh.
        this.dashTimeTracker = new PlaybackTimeTracker(this.exoPlayer);
        this.exoPlayer.addListener(this.dashTimeTracker);
    }

    public void release() {
        // super.release first unsubscribes from the base time scheduler and releases it.
        super.release();
        Log.d("ExoPlayer", ">>> release player");
        this.subtitleTrackSelector.setListener(null);
        this.exoPlayer.removeListener(this.dashTimeTracker);
        this.exoPlayer.removeListener(this.playerEventListener);
        this.exoPlayer.removeAnalyticsListener(this.analyticsListener);
        this.exoPlayer.removeListener(this.playerStateListener);
        this.exoPlayer.removeListener(this.qualityOptionsCollector);
        this.exoPlayer.clearVideoSurface();
        this.exoPlayer.release();
    }

    @NonNull
    private static SimpleExoPlayer createExoPlayer(@NonNull Context context, @NonNull RendererOptions options, @NonNull com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector, @NonNull VolumeAudioProcessor volumeProcessor, Handler handler, LoadControl loadControl, @NonNull ListeningBandwidthMeter bandwidthMeter) {

        RenderersFactory renderersFactory = PlayerUtils.createRenderersFactory(context, options, volumeProcessor);
        SimpleExoPlayer.Builder builder = (new SimpleExoPlayer.Builder(context, renderersFactory)).setTrackSelector(trackSelector);
        builder.setLoadControl((new com.google.android.exoplayer2.DefaultLoadControl.Builder()).build());
        builder.setBandwidthMeter(bandwidthMeter);
        // With a handler, the engine uses that handler's looper as its application thread for
        // calls and callbacks. Without one, the builder's default applies.
        if (handler != null) {
            builder.setLooper(handler.getLooper());
        }

        if (loadControl != null) {
            builder.setLoadControl(loadControl);
        } else {
            builder.setLoadControl((new com.google.android.exoplayer2.DefaultLoadControl.Builder()).build());
        }

        return builder.build();
    }

    public void prepare(boolean clearState, long resumePosition) {
        if (mediaSource != null) {
            // The stored program date time belongs to the previous source, so it is cleared first.
            dashTimeTracker.resetProgramDateTime();

            PlaybackParameters param = this.exoPlayer.getPlaybackParameters();
            // Each prepare restores normal speed and keeps the pitch. For example, speed 1.5 with
            // pitch 1.0 becomes speed 1.0 with pitch 1.0.
            if (param.speed != 1.0F) {
                this.exoPlayer.setPlaybackParameters(new PlaybackParameters(1.0F, param.pitch));
            }

            Log.d("ExoPlayer", ">>>> on prepare start");
            // Cleared before the new media source is set, so the first frame of this source
            // triggers notifyReady.
            this.firstFrameRendered = false;
            // true resets to the default start position and ignores resumePosition. false starts
            // at resumePosition in milliseconds, so 30000 resumes 30 seconds in.
            if (clearState) {
                this.exoPlayer.setMediaSource(mediaSource, true);
            } else {
                this.exoPlayer.setMediaSource(mediaSource, resumePosition);
            }

            // Listeners hear onPaused here. Playback begins when play, which setSource
            // calls in its finally block, passes true to the engine.
            this.exoPlayer.prepare();
            notifyPaused();
        } else {
            Log.d("ExoPlayer", ">>>> do not prepare start");
        }

    }

    protected void onSourceChanged(@NonNull VideoSource source, long resumePosition) {
        super.onSourceChanged(source, resumePosition);
        // Live sources always start fresh, so resumePosition is ignored for them.
        boolean clearState = source.isLive();
        mediaSource = createMediaSource(source);
        // Subtitle selection is reset after the new media source is built and before prepare hands
        // it to the engine.
        subtitleTrackSelector.reset();
        this.prepare(clearState, resumePosition);
    }

    protected void onSourceNotChanged() {
        super.onSourceNotChanged();
        // A finished video is rewound, so the play call that setSource makes next restarts it.
        // Listeners then get onReady directly, because no prepare happens on this path.
        if (this.exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
            this.seekTo(0L);
        }

        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            Listener listener = (Listener) iterator.next();
            listener.onReady(this);
        }

    }

    /**
     * Builds a new wrapper on each call, so every leaf media source gets its own caching data
     * source factory that reports to cacheListener.
     */
    @NonNull
    public DataSource.Factory createDataSourceFactory() {
        return PlayerUtils.createCachingDataSourceFactory(this.appContext, this.dataSourceFactory, this.cacheListener);
    }

    @NonNull
    private MediaSource createMediaSource(@NonNull VideoSource source) {
        // Recurses through the source tree. A clipped source wraps the media source of its inner
        // source between the start and end positions it reports.
        if (source instanceof ClippedVideoSource) {
            VideoSource baseSource = ((ClippedVideoSource) source).getSource();
            return new com.google.android.exoplayer2.source.ClippingMediaSource(this.createMediaSource(baseSource), ((ClippedVideoSource) source).getStartPosition(), ((ClippedVideoSource) source).getEndPosition());
        } else if (source instanceof VideoSourceList) {
            // Children are built and appended in list order. An empty list gives an empty
            // concatenation.
            ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource();
            Iterator<VideoSource> sourceIterator = ((VideoSourceList) source).getSources().iterator();

            while (sourceIterator.hasNext()) {
                VideoSource src = sourceIterator.next();
                mediaSource.addMediaSource(this.createMediaSource(src));
            }

            return mediaSource;
        } else {
            // Leaf sources pick their data source by type. DASH wraps it with the caching builder,
            // using the cache lookup and the shared track selector. OFFLINE wraps it with the
            // offline cache factory. Other types use it as is.
            DataSource.Factory factory = this.createDataSourceFactory();

            if (source.getType() == VideoType.DASH) {
                factory = (new CachingDataSourceBuilder(factory, source)).setCacheLookup(this.cacheLookup).setTrackSelector(this.trackSelector).build();
            } else if (source.getType() == VideoType.OFFLINE) {
                factory = OfflineHelper.getCacheDataSourceFactory(this.appContext, factory);
            }

            VideoType type = source.getType();
            BaseMediaSourceBuilder mediaBuilder;
            switch (type) {
                case HLS:
                    mediaBuilder = new HlsMediaSourceBuilder(factory, source);
                    break;
                case DASH:
                    // The cached chunk path needs playWhenReadyFlag to be true and no cache
                    // lookup. For example, a true flag with a lookup set passes false, so chunks
                    // load without the cache store.
                    boolean hasCacheLookup = this.cacheLookup != null;
                    DashSourceFactoryBuilder dashSourceFactoryBuilder = (new DashSourceFactoryBuilder()).setPlayWhenReadyFlag(this.playWhenReadyFlag && !hasCacheLookup).setCacheStore(this.cache);
                    mediaBuilder = (new DashMediaSourceBuilder(factory, source)).setBuilder(dashSourceFactoryBuilder).setScaleProvider(this.scaleProvider);
                    break;
                case OFFLINE:
                    // The path field serves as the download id.
                    String id = ((OfflineVideoSource) source).path;
                    DownloadTracker downloadTracker = OfflineHelper.getDownloadTracker(this.appContext);
                    MediaItem download = downloadTracker.getDownload(id);
                    if (download != null) {
                        return (new DefaultMediaSourceFactory(factory)).createMediaSource(download);
                    } else {
                        Log.e("ExoPlayer", "Failed to find cache entry for OfflineVideoSource, performing fallback to online. id=" + id);
                        // The fallback recurses on the inner source. The offline-wrapped factory
                        // built above is dropped, and a new one is chosen by the inner source's
                        // type.
                        return this.createMediaSource(((OfflineVideoSource) source).getSource());
                    }
                case MP4:
                    mediaBuilder = new ProgressiveMediaSourceBuilder(factory, source);
                    break;
                default:
                    mediaBuilder = null;
            }

            return mediaBuilder.createMediaSource();
        }
    }

    public void clearSurface() {
        Log.d("ExoPlayer", ">>> clear video surface ");
        this.exoPlayer.clearVideoSurface();
    }

    public void setVideoSurface(Surface surface) {
        Log.d("ExoPlayer", ">>> set video surface ");
        this.exoPlayer.setVideoSurface(surface);
    }

    public void setSubtitleOutput(@Nullable SurfaceNotifier subtitleOutput) {
        // Detaches from the old notifier before attaching the new one. Passing the current
        // notifier again removes and re-adds this player, and passing null only detaches.
        if (this.subtitleOutput != null) {
            this.subtitleOutput.removeListener(this);
        }

        if (subtitleOutput != null) {
            subtitleOutput.addListener(this);
        }

        this.subtitleOutput = subtitleOutput;
    }

    @Override
    public void onSurfaceChanged(@Nullable Surface surface) {
        Log.d("ExoPlayer", ">>> surface set ");
        if (surface == null) {
            this.clearSurface();
        } else {
            this.setVideoSurface(surface);
        }

    }

    private void notifyIdle() {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            listener.onIdle(this);
        }

    }

    private void notifyPlaybackEnded() {
        // With ALWAYS_SEEK_TO_FIRST, the end restarts from 0 and listeners never hear onEnded.
        // With OFF, ONCE and ALWAYS, listeners get onEnded.
        if (this.getRepeatMode() == RepeatMode.ALWAYS_SEEK_TO_FIRST) {
            this.seekTo(0L);
        } else {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                Listener listener = (Listener)iterator.next();
                listener.onEnded(this);
            }

        }
    }

    private void notifyBufferingStarted() {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            listener.onBuffering(this);
        }

    }

    public void setPlaybackSpeed(float speed) {
        // Not clamped here. The next prepare puts the speed back to 1.0.
        this.exoPlayer.setPlaybackSpeed(speed);
    }

    /**
     * Output volume, 0 (silent) to 1 (full).
     */
    public void setVolume(float volume) {
        this.exoPlayer.setVolume(volume);
    }

    /**
     * When the duration is unset, position starts at 0, and with a non-empty timeline the current period's
     * getPositionInWindowMs() is subtracted: 5000 gives -5000. Otherwise getCurrentPosition() is used, cast to int.
     */
    public long getCurrentPosition() {
        boolean durationUnset = this.exoPlayer.getDuration() == C.TIME_UNSET;
        int position = durationUnset ? 0 : (int) this.exoPlayer.getCurrentPosition();
        Timeline timeline = this.exoPlayer.getCurrentTimeline();
        if (!timeline.isEmpty() && durationUnset) {
            Timeline.Period timelinePeriod = new Timeline.Period();
            position = (int)(position - timeline.getPeriod(this.exoPlayer.getCurrentPeriodIndex(), timelinePeriod).getPositionInWindowMs());
        }

        return position;
    }

    /**
     * An unset duration reads as 0 rather than as the sentinel value.
     */
    public long getDuration() {
        return this.exoPlayer.getDuration() == C.TIME_UNSET ? 0L : (long)((int)this.exoPlayer.getDuration());
    }

    public int getBufferedPercentage() {
        return this.exoPlayer.getBufferedPercentage();
    }

    public void pause() {
        // super.pause stops the base scheduler, so position ticks stop along with playback.
        super.pause();
        this.exoPlayer.setPlayWhenReady(false);
    }

    public void play() {
        // super.play starts the base scheduler first. The engine flag is then set, and if the flag
        // changes, onPlayWhenReadyChanged reports onResumed.
        super.play();
        this.exoPlayer.setPlayWhenReady(true);
    }

    public boolean isPlaying() {
        // The play flag alone is not enough. With the flag set, IDLE and ENDED still read as not
        // playing, while BUFFERING counts as playing.
        return this.getPlayWhenReady() && (this.exoPlayer.getPlaybackState() == Player.STATE_READY || this.exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    public boolean getPlayWhenReady() {
        return this.exoPlayer.getPlayWhenReady();
    }

    public void seekTo(long time) {
        // Stays in the current window. Use seekToWindow to move between the parts of a
        // concatenated source.
        this.seekToWindow(this.exoPlayer.getCurrentWindowIndex(), time);
    }

    public void seekToWindow(int windowIndex, long time) {
        // Clamps to the range 0 to getDuration(). With a 60000 ms duration, -300 becomes 0 and
        // 90000 becomes 60000. An unset duration reads as 0, so every seek then goes to 0.
        long clampedTime = Math.min(Math.max(0L, time), this.getDuration());
        this.exoPlayer.seekTo(windowIndex, clampedTime);
    }

    @NonNull
    public PlaybackControl getPlaybackControl() {
        // The adapter wraps this player, so its start and stop call play and pause here.
        return this.playerControl;
    }
}
