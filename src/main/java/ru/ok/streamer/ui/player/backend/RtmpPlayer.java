package ru.ok.streamer.ui.player.backend;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.audio.util.AudioUtils;
import ru.ok.live.R;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.media.BasePlayer;
import ru.ok.media.utils.DecoderSettings;
import ru.ok.media.utils.TextureViewWithSize;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.stats.DebugLogWriter;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.player.rtmp.CompositeListener;
import ru.ok.streamer.ui.player.rtmp.OrientationSync;
import ru.ok.streamer.ui.player.playback.PlayerControl;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;

public class RtmpPlayer implements TextureView.SurfaceTextureListener, PlayerBackend {
    private final Activity activity;
    private SeamlessPlayerFragment fragment;
    private TextureViewWithSize videoView;
    private FrameLayout inflatedView;
    private OrientationSync orientationSync;

    private BasePlayer player;
    private MediaController.MediaPlayerControl playerControl;

    /**
     * Requested buffer length in milliseconds; prepare overwrites it with the clamped or default
     * value, so later starts reuse that value.
     */
    private int bufferMs;
    private boolean surfaceReady = false;
    /**
     * With pendingRequest, records a prepare that arrived before the surface;
     * onSurfaceTextureAvailable repeats it.
     */
    private boolean pendingPrepare = true;
    private Stream pendingRequest = null;
    private boolean viewInflated = false;

    public RtmpPlayer(Activity activity, int bufferMs) {
        this.activity = activity;
        this.bufferMs = bufferMs;
    }

    @Override
    public void attachFragment(SeamlessPlayerFragment fragment) {
        this.fragment = fragment;
        orientationSync = new OrientationSync(rotation-> scheduleVideoRotation(rotation));
    }

    private void scheduleVideoRotation(int rotation) {
        ThreadUtil.runOnUiThread(() -> applyVideoRotation(rotation));
    }

    private void applyVideoRotation(int rotation) {
        // videoView is null until the first prepare inflates the layout, so rotations before that
        // are dropped.
        if (videoView != null) {
            videoView.applyRotation(rotation);
        }
    }

    @Override
    public boolean prepare(Stream stream) {
        DebugLog.warn("prepare!");
        List<VideoUrl> urls = stream.liveInfo != null ? stream.liveInfo.sources : null;
        if (urls == null) {
            return false;
        }
        List<VideoUrl> rtmpUrls = new ArrayList<>(urls.size());
        for (VideoUrl url : urls) {
            String streamUrl = url.getUrl();
            if (streamUrl.regionMatches(true, 0, "rtmp://", 0, 7)) {
                rtmpUrls.add(url);
            }
        }
        if (rtmpUrls.isEmpty()) {
            return false;
        }
        // A running player is left as it is and the call still counts as success, without touching
        // any pending request.
        if (player != null && player.isPlaying()) {
            DebugLog.warn("Player already running, do not run twice");
            return true;
        }

        if (fragment == null) {
            return false;
        }

        // Playback can only start once the surface exists; until then the request is kept
        if (!surfaceReady) {
            if (!viewInflated) {
                FrameLayout playerContainer = fragment.getPlayerContainer();
                // Inflated with the container only for layout params, then added explicitly with
                // MATCH_PARENT on both axes.
                inflatedView = (FrameLayout) LayoutInflater.from(fragment.getContextActivity())
                        .inflate(R.layout.rtmp_seamless_player, playerContainer, false);
                fragment.getPlayerContainer().addView(inflatedView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                videoView = inflatedView.findViewById(R.id.video_surface_view);
                videoView.setSurfaceTextureListener(this);

                // hidden until attached to the layout
                inflatedView.setScaleX(0.f);

                viewInflated = true;
            }
            // Stores the latest request; if prepare is called several times before the surface
            // appears, only the last stream is started.
            pendingPrepare = true;
            pendingRequest = stream;
            DebugLog.warn("out of order!");
            return true;
        } else {
            pendingPrepare = false;
            pendingRequest = null;
        }

        (player = new BasePlayer(activity,
                AudioUtils.parseAudioConfig(activity, PMS.getString("publisher.audio.system.config", "")),
                PMS.getString(DecoderSettings.settingsName, ""),
                new DebugLogWriter(activity)) {
            // BasePlayer callbacks are posted to the UI thread before they reach the fragment;
            // each checks fragment for null, since destroy may have cleared it by then.
            @Override
            protected void onError(int code) {
                super.onError(code);
                // A player error makes the fragment drop this backend through detachBackend, which
                // detaches it and reports a playback error if it is active or pending.
                RtmpPlayer.this.activity.runOnUiThread(() -> detachFromFragment());
            }

            private void detachFromFragment() {
                if (RtmpPlayer.this.fragment != null) {
                    RtmpPlayer.this.fragment.detachBackend(RtmpPlayer.this);
                }
            }

            @Override
            protected void onRetry() {
                super.onRetry();
                OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "retry");
                RtmpPlayer.this.activity.runOnUiThread(() -> notifyRetry());
            }

            private void notifyRetry() {
                if (RtmpPlayer.this.fragment != null) {
                    RtmpPlayer.this.fragment.onBackendBuffering(RtmpPlayer.this);
                }
            }

            // buffering true reports buffering; false reports ready, which the fragment ignores
            // unless this backend is active.
            @Override
            protected void onBuffering(boolean buffering) {
                super.onBuffering(buffering);
                if (buffering) {
                    RtmpPlayer.this.activity.runOnUiThread(() -> notifyBuffering());
                } else {
                    RtmpPlayer.this.activity.runOnUiThread(() -> notifyReady());
                }
            }

            private void notifyBuffering() {
                if (RtmpPlayer.this.fragment != null) {
                    RtmpPlayer.this.fragment.onBackendBuffering(RtmpPlayer.this);
                }
            }

            private void notifyReady() {
                if (RtmpPlayer.this.fragment != null) {
                    RtmpPlayer.this.fragment.onBackendReady(RtmpPlayer.this);
                }
            }

            @Override
            protected void onUnpublished() {
                // When the stream is unpublished the player is released on the UI thread and the
                // screen may turn off again; the fragment is not notified.
                RtmpPlayer.this.activity.runOnUiThread(() -> handleUnpublished());
            }

            private void handleUnpublished() {
                DebugLog.debug("Unpublished");
                if (RtmpPlayer.this.player != null) {
                    RtmpPlayer.this.player.release();
                    RtmpPlayer.this.player = null;
                }
                RtmpPlayer.this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            private void updateVideoSize(int width, int height) {
                // videoView is already set here, since the player is only built after the view was
                // inflated and the surface exists.
                RtmpPlayer.this.videoView.setVideoSize(width, height);
            }

            @Override
            protected void onVideoSizeChanged(final int width, final int height, double pixelRatio) {
                ThreadUtil.runOnUiThread(() -> updateVideoSize(width, height));
            }
        }).setOpusDecoderEnabled(
                PMS.from(fragment.getContextActivity()).getBooleanValue("opus_decoder_enabled", false)
        );

        player.setVideoView(videoView);
        orientationSync.resume();

        // Position updates go to orientationSync and to a one-shot listener added to the same
        // composite.
        CompositeListener compositeListener = new CompositeListener(orientationSync);
        compositeListener.addListener(new BasePlayer.PositionListener() {
            @Override
            public void onPosition(long position) {
                // Removes itself on the first position, so the fragment is asked to attach this
                // backend only once per start, when playback has actually produced a position.
                compositeListener.removeListener(this);
                ThreadUtil.runOnUiThread(() -> attachToFragment());
            }

            private void attachToFragment() {
                if (fragment != null) {
                    fragment.attachBackend(RtmpPlayer.this);
                }
            }
        });
        player.setPositionListener(compositeListener);

        // Non-positive values take the live.player.default.buffer setting, defaulting to 5000 ms;
        // others are clamped to 50..10000, so 20 becomes 50 and 30000 becomes 10000.
        if (bufferMs <= 0) {
            bufferMs = PMS.getInt("live.player.default.buffer", 5000);
        } else {
            bufferMs = Math.max(50, Math.min(bufferMs, 10000)); // 0.05 sec .. 10 sec
        }
        player.start(rtmpUrls, bufferMs);
        playerControl = new PlayerControl(player);
        // Audio starts unmuted; attachToLayout applies the fragment's setting once this backend is
        // attached.
        player.setMuted(false);

        VideoEvents.logEvent(VideoEventType.play, stream.id, VideoFormat.rtmp,
                fragment.getPlaceParam(), true);

        return true;
    }

    @Override
    public void attachToLayout(FrameLayout playerContainer) {
        // Reached through fragment.attachBackend, which the first position triggers; scale 1
        // reveals the view hidden since inflation.
        player.setMuted(!fragment.isAudioEnabled());
        inflatedView.setScaleX(1.f);
    }

    @Override
    public void detach() {
        if (player != null) {
            player.setMuted(false);
            releaseResources();
        }
    }

    @Override
    public void destroy() {
        // Removes the inflated view and clears viewInflated, so the next prepare inflates a fresh
        // view.
        fragment.getPlayerContainer().removeView(inflatedView);
        inflatedView = null;
        viewInflated = false;

        releaseResources();

        fragment = null;
    }

    private void releaseResources() {
        // Does nothing when no player exists, so it can be called from detach, destroy and the
        // surface callback in any order.
        if (player != null) {
            player.release();
            orientationSync.reset();
            if (inflatedView != null) {
                inflatedView.setScaleX(0.f);
            }
            player = null;
            playerControl = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DebugLog.warn("surface!");
        surfaceReady = true;
        // Replays a prepare that arrived before the surface existed, now taking the branch that
        // builds the player.
        if (pendingPrepare) {
            prepare(pendingRequest);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // not in use
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Marks the surface gone so a later prepare waits for a new one, and stops the player that
        // was rendering into it; returning true lets the TextureView release the SurfaceTexture
        // itself.
        surfaceReady = false;

        releaseResources();

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // not in use
    }

    @Override
    public long getPosition() {
        return player != null ? player.getPosition() : 0;
    }

    @Override
    public void setMediaInfo(OrientationMessage mediaInfo) {
        // Orientation messages are handed to orientationSync, which later calls back with a
        // rotation for the view.
        orientationSync.addFrame(mediaInfo);
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        if (player != null) {
            player.setMuted(!enabled);
        }
    }

    @Override
    public TextureView getVideoView() {
        return videoView;
    }

    @Override
    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }
}
