/*
 * Plays a stream video in a mini player window through a shared video player host, resuming from a
 * saved position. The playlist URL, when given, is loaded in the background and its streams go to
 * a video handler. The player is taken from the host on attach and stopped on detach, where its
 * current position is saved. Once the surface texture exists it is published to the render
 * registry and playback starts from the primary or backup stream URL; preparing seeks to the saved
 * position, and buffering and playing toggle the loading indicator.
 */
package ru.ok.streamer.window.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.MediaController;

import java.util.List;

import lib.common.live.chat.client.PlayerCallbacks;
import lib.common.live.chat.data.StreamInfo;
import lib.common.live.chat.task.BackgroundExecutor;
import lib.common.live.stats.events.Place;
import video.analytics.VideoAction;
import video.analytics.VideoEventLogger;
import ru.ok.streamer.videostats.VideoFormat;
import lib.common.model.video.Movie2;
import lib.common.player.VideoPlayerHost;
import app.player.surface.SurfaceListenerRegistry;
import ru.ok.streamer.ui.player.handler.VideoHandler;
import ru.ok.streamer.ui.player.playlist.PlaylistLoader;
import ru.ok.streamer.window.overlay.MiniPlayerView;

public class StreamMiniPlayer extends MiniPlayerView implements VideoPlayerHost.Listener, PlaylistLoader.Listener, PlayerCallbacks {

    /**
     * Set only between attachPlayer and detachPlayer; null while the view is off the window.
     */
    protected VideoPlayerHost playerController;
    private PlaylistLoader playerSource;
    /**
     * Position in milliseconds; set by the constructor, updated by detachPlayer and used as both
     * start and seek position.
     */
    private long savedPosition = 0;
    private Surface surface;
    private SurfaceListenerRegistry render = new SurfaceListenerRegistry();
    private VideoHandler playerHandler;

    public StreamMiniPlayer(Context context, Movie2 movie, long position, int width, int height) {
        super(context, movie, width, height);
        savedPosition = position;
        playerHandler = new VideoHandler(surfaceView, this);
        String url = movie.playlistUrl;
        if (!TextUtils.isEmpty(url)) {
            playerSource = new PlaylistLoader(url);
            playerSource.setListener(this);
            // The loader reports back through onStreamsLoaded; with an empty or null URL no loader
            // is made and no stream list arrives.
            BackgroundExecutor.execute(playerSource);
        }
    }

    private void attachPlayer() {
        Context context = getContext();
        if (context != null) {
            playerController = VideoPlayerHost.get(context);
            playerController.addListener(this);
            playerController.setRender(render);
        }
    }

    private void detachPlayer() {
        if (playerController != null) {
            // The position is saved before stop so a later attach resumes from the same place.
            savedPosition = playerController.getPlayerControl().getCurrentPosition();
            playerController.stop();
            playerController.removeListener(this);
            playerController = null;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (playerHandler != null) {
            surfaceView.setVideoSize(width, height);
        }
    }

    /**
     * Needs an attached player host, since playerController is used without a null check.
     */
    protected void startPlayback(Context context, String url) {
        playerController.setSource(url);
        playerController.setStartPosition(savedPosition);
        playerController.play();
        MediaController.MediaPlayerControl control = playerController.getPlayerControl();
        // The host may return no control, in which case the handler keeps whatever control it had.
        if (control != null) {
            playerHandler.setPlayerControl(control);
        }
        VideoEventLogger.logVideoEvent(VideoAction.play, getVideo().id, VideoFormat.hls, Place.miniPlayer.name(), true);
    }

    @Override
    public void onError(Exception e) {
        showDefaultError();
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        surfaceView.setStreamInfo(streamInfo);
        setOrientation(streamInfo.orientation);
    }

    public boolean playFromStream(Movie2 video) {
        boolean ret = false;
        // Needs at least one non-empty URL; the primary wins when both are set, e.g. an empty
        // primary and backup "b" plays "b".
        if (video != null && video.streamSource != null && (!TextUtils.isEmpty(video.streamSource.primaryUrl) || !TextUtils.isEmpty(video.streamSource.backupUrl))) {
            if (!TextUtils.isEmpty(video.streamSource.primaryUrl)) {
                startPlayback(getContext(), video.streamSource.primaryUrl);
                ret = true;
            } else {
                startPlayback(getContext(), video.streamSource.backupUrl);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onPlaying() {
        hideLoading();
    }

    @Override
    public void onStreamsLoaded(List<StreamInfo> playlist) {
        playerHandler.setStreams(playlist);
    }

    @Override
    public void onPrepared() {
        onReady();
    }
    @Override
    public void onBuffering() {
        showLoading();
    }

    @Override
    public long getCurrentPosition() {
        if (playerController != null) {
            return playerController.getPlayerControl().getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
        // Runs on prepare, so playback moves to the position saved at construction or at the last
        // detach; it needs an attached player host.
        playerController.getPlayerControl().seekTo((int) savedPosition);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The message code is sent here and removed on detach, so the handler's pending work
        // exists only while attached.
        playerHandler.sendEmptyMessage(1001);
        attachPlayer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        playerHandler.removeMessages(1001);
        detachPlayer();
        // Clearing the listener keeps a late playlist result from reaching a detached view; the
        // loader itself is not stopped.
        if (playerSource != null) {
            playerSource.setListener(null);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture t, int width, int height) {
        super.onSurfaceTextureAvailable(t, width, height);
        surface = new Surface(t);
        // Render can be null after setRenderer(null); the surface is then kept and handed over
        // when a registry is set again.
        if (render != null) {
            render.notifySurfaceChanged(surface);
        }
        if (!playFromStream(getVideo())) {
            showDefaultError();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (render != null) {
            render.notifySurfaceChanged((Surface)null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // True lets the TextureView release the texture on every version, since nothing else
        // here releases it.
        return true;
    }

    /**
     * The rotation, crop and ratio setters accept values and ignore them, and getVideoRotation
     * reports zero.
     */
    public void setVideoRotation(int rotation) {
        // do nothing
    }

    public void setCrop(boolean isCrop) {
    }

    public void setRender(SurfaceListenerRegistry render) {
        // Pushes the current surface at once, which is null before the texture exists or after it
        // is destroyed.
        this.render = render;
        if (render != null) {
            render.notifySurfaceChanged(surface);
        }
    }

    public void setVideoWidthHeightRatio(float ratio) {
        // ignore
    }

    public View getView() {
        return this;
    }

    public int getVideoRotation() {
        return 0;
    }
}
