/*
 * Shows a live stream in a mini player window by playing its RTMP chunks through a BasePlayer
 * while holding a chat connection for the same video. The chat connection comes from a shared
 * cache when the view is built, and its listener feeds stream info into an orientation overlay and
 * turns a closed stream into the finish message. Playback starts once the surface texture is
 * ready, and player status, progress and buffering callbacks post their UI changes back to the
 * view. Detaching from the window stops the overlay and hands both the player and the chat
 * connection back.
 */
package ru.ok.streamer.window.live;

import android.content.Context;
import android.graphics.SurfaceTexture;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import ru.ok.streamer.account.AccountUtils;
import lib.common.live.chat.client.ChatConnection;
import lib.common.live.chat.config.ChatConfig;
import lib.common.live.chat.data.StreamInfo;
import app.theme.ChatSessionCache;
import lib.common.live.stats.events.EventCallbacks;
import lib.common.live.stats.events.EventTracker;
import lib.common.live.stats.events.Place;
import video.analytics.VideoAction;
import video.analytics.VideoEventLogger;
import ru.ok.streamer.videostats.VideoFormat;
import lib.common.model.video.Movie2;
import lib.common.model.video.stream.MediaChunk;
import lib.common.rtmp.BasePlayer;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.audio.util.AudioConfig;
import ru.ok.live.R;
import ru.ok.media.utils.SettingsKeys;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.player.orientation.OrientationOverlay;
import ru.ok.streamer.window.overlay.MiniPlayerView;

public class LiveWindow extends MiniPlayerView {
    private BasePlayer publisher;
    /**
     * The overlay may report orientation off the main thread, so each change is moved onto it
     * before setOrientation runs.
     */
    private OrientationOverlay overlay = new OrientationOverlay(orientation -> ThreadUtil.runOnMain(() -> setOrientation(orientation)));
    public ChatConnection chatClient;

    public LiveWindow(Context context, Movie2 video, int width, int height) {
        super(context, video, width, height);
        ChatConfig config = PlayerConfigFactory.toPlayerConfig(video);
        // Obtained with this view as holder; releasePublisher gives it back through the same cache
        // with the same holder.
        chatClient = ChatSessionCache.getInstance(context).obtainChat(this, config, true, false, null);
        chatClient.typingDebounceTime = PMS.from(context).getIntValue("chat.typing.debounce.time", 1000);
        chatClient.setUserId(AccountUtils.getUserId(getContext()));
        chatClient.addListener(new EmptyChatListener() {
            @Override
            public void onClosed() {
                super.onClosed();
                // A closed stream leads to onReady on the main thread, which shows the
                // finish_stream message.
                post(LiveWindow.this::onReady);
            }

            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                super.onStreamInfo(streamInfo);
                overlay.setStreamInfo(streamInfo);
            }
        });
    }

    /**
     * The status value is not inspected; each report posts a step that shows the default error,
     * and that step does nothing once the view has left the window.
     */
    private void onPublisherStatus(int status) {
        post(() -> {
            if (ViewCompat.isAttachedToWindow(this)) {
                hideLoading();
                showDefaultError();
            }
        });
    }

    /**
     * Nulls each field after releasing it, so a second call finds nothing and does no work.
     */
    private void releasePublisher() {
        if (publisher != null) {
            publisher.release();
            publisher = null;
            overlay.stop();
        }
        if (chatClient != null) {
            ChatSessionCache.getInstance(getContext()).release(chatClient, this);
            chatClient = null;
        }
    }

    private void releaseAfterDetach() {
        post(() -> {
            if (ViewCompat.isAttachedToWindow(this)) {
                hideLoading();
                releasePublisher();
            }
        });
    }

    public boolean startPublishing(Movie2 video) {
        // Reads manifest without a null check, so the video passed in must carry one.
        List<MediaChunk> chunks = video.manifest.chunks;
        if (chunks == null) {
            return false;
        }
        List<MediaChunk> rtmpChunks = new ArrayList<>(chunks.size());
        for (MediaChunk chunk: chunks) {
            String url = chunk.getUrl();
            if (url.regionMatches(true, 0, "rtmp://", 0, 7)) {
                rtmpChunks.add(chunk);
            }
        }
        if (rtmpChunks.isEmpty()) {
            return false;
        }
        // An active player is reused as is, so a repeated surface callback does not restart
        // playback.
        if (publisher != null && publisher.isActive()) {
            return true;
        }
        if (publisher != null) {
            publisher.release();
        }
        PMS pms = PMS.from(getContext());
        publisher = new BasePlayer(getContext(), AudioConfig.create(getContext(), pms.getStringValue("publisher.audio.system.config", "")), pms.getStringValue(SettingsKeys.PLAYER_CONFIG, ""), new EventCallbacks(getContext())) {
            @Override
            protected void onStatus(int status) {
                super.onStatus(status);
                onPublisherStatus(status);
            }

            @Override
            protected void onProgress(int width, int height, double bitrate) {
                // The size and bitrate go to the surface view on the main thread; the bitrate is
                // truncated, so 1500.9 becomes 1500.
                ThreadUtil.runOnMain(() -> {
                    surfaceView.setVideoSize(width, height);
                    surfaceView.setBitrate((int) bitrate);
                });
            }

            @Override
            protected void onBufferingChanged(boolean isBuffering) {
                super.onBufferingChanged(isBuffering);
                if (isBuffering) {
                    post(() -> showLoading());
                } else {
                    post(() -> hideLoading());
                }
            }

            @Override
            protected void onRetry() {
                super.onRetry();
                EventTracker.log(EventTracker.Channel.COLLECTOR, "retry", new String[0]);
                post(() -> showLoading());
            }

            @Override
            protected void onStopped() {
                releaseAfterDetach();
            }
        };
        publisher.setView(surfaceView);
        overlay.start();
        publisher.setOrientationOverlay(overlay);
        int playerBuffer = pms.getIntValue("live.player.default.buffer", 5000);
        publisher.play(rtmpChunks, playerBuffer);
        // Playback always starts unmuted here, whatever setMute set earlier; later setMute calls
        // reach the player through the override below.
        publisher.setMuted(false);
        VideoEventLogger.logVideoEvent(VideoAction.play, video.id, VideoFormat.rtmp, Place.miniPlayer.name(), true);

        return true;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    protected void onReady() {
        super.onReady();
        showError(R.string.finish_stream);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The overlay is stopped even when no player exists, since releasePublisher only stops it
        // alongside a player.
        overlay.stop();
        releasePublisher();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture t, int width, int height) {
        super.onSurfaceTextureAvailable(t, width, height);
        // Playback starts as soon as the surface is ready; a false result, meaning no chunk list
        // or no RTMP chunk, shows the default error.
        if (!startPublishing(getVideo())) {
            showDefaultError();
        }
    }

    @Override
    public void setMute(boolean isMute) {
        super.setMute(isMute);
        if (publisher != null) {
            publisher.setMuted(isMute);
        }
    }
}
