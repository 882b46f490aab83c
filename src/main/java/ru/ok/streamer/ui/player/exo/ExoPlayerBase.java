/*
 * Drives a PlayerController that renders into a TextureView and shares its control with chat,
 * controls and stats. bindViews creates the player, seeks it to the saved position, arms
 * pendingPrepare and waits for the texture. onSurfaceTextureAvailable then wraps the texture in a
 * Surface for surfaceSink and, if no source was set yet, calls startPlayer, which picks an HLS URL
 * and hands it to preparePlayback. pausePlayback and resumePlayback share savedPosition and
 * wasPlaying, so a resume returns to where playback stopped. Player callbacks go to the
 * overridable onPrepared, onCompletion and onVideoSizeUpdated hooks, and errors are classified,
 * logged and shown in a repeat dialog.
 */
package ru.ok.streamer.ui.player.exo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ru.ok.api.video.model.Stream;
import ru.ok.android.player.surface.SurfaceNotifier;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.android.video.model.ResizeMode;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.player.PlayerController;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.RepeatDialogFragment;
import ru.ok.streamer.ui.player.StreamFragment;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;

public class ExoPlayerBase extends BasePlayerFragment implements TextureView.SurfaceTextureListener, PlayerController.PlayerListener {

    /**
     * Position read from the player control, saved on pause, error and release, and used as the
     * seek target on bind and resume.
     */
    private int savedPosition = 0;
    /**
     * Whether the player was playing at the last pause; resumePlayback restarts playback only when
     * this is true.
     */
    private boolean wasPlaying = false;
    private Surface surface;
    /**
     * Set on bind and after an error; preparePlayback calls play only while it is true and then
     * clears it, so later calls only change the source and start position.
     */
    private boolean pendingPrepare;
    protected PlayerController player;
    /**
     * Receives the player's subtitle output and the Surface made from the TextureView.
     */
    private SurfaceNotifier surfaceSink = new SurfaceNotifier();
    private ResizeMode scaleType = ResizeMode.FIT;
    /**
     * Set once a URL is handed to preparePlayback; nothing in this class clears it, so a recreated
     * texture does not start the stream again.
     */
    private boolean sourceSet = false;

    public ExoPlayerBase(StreamFragment streamFragment, Bundle args) {
        super(streamFragment, args);
    }

    @Override
    public void setupPlayer(Bundle args) {
        super.setupPlayer(args);
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        player = PlayerController.create(getAttachedActivity());
        player.setSubtitleOutput(surfaceSink);
        player.addListener(this);
        // The saved position is applied before any source is set: it is 0 on the first bind and
        // the last saved position after a release.
        player.getPlayerControl().seekTo(savedPosition);
        pendingPrepare = true;
        chatSession.setPlayer(player.getPlayerControl());
        if (videoSurface != null) {
            // Playback starts from the texture callback, not from this method; without a
            // videoSurface nothing here leads to startPlayer.
            videoSurface.setSurfaceTextureListener(this);
        }

    }

    @Override
    public void resumePlayback() {
        super.resumePlayback();
        resumePlayback(wasPlaying);
    }

    @Override
    public void pausePlayback() {
        super.pausePlayback();
        // Without a player the saved state resets to the start and to not playing, so the next
        // resume neither seeks nor restarts.
        if (player != null) {
            MediaController.MediaPlayerControl controller = player.getPlayerControl();
            if (controller != null) {
                savedPosition = controller.getCurrentPosition();
                wasPlaying = controller.isPlaying();
            }
            // Pauses only if the control reported playing; wasPlaying here is the value just
            // saved.
            pausePlayback(wasPlaying);
        } else {
            savedPosition = 0;
            wasPlaying = false;
        }
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();
        releaseController();
        if (videoSurface != null) {
            videoSurface.release();
        }
        if (getVideoInfo() != null) {
            VideoEvents.logEvent(VideoEventType.stop, getVideoInfo().id, VideoFormat.hls, getPlaceParam());
        }
    }

    protected void pausePlayback(boolean wasPlaying) {
        if (wasPlaying) {
            MediaController.MediaPlayerControl controller = player.getPlayerControl();
            if (controller != null) {
                controller.pause();
            }
        }
    }

    protected void resumePlayback(boolean wasPlaying) {
        // The chat is moved to the saved position even when playback will not restart.
        chatSession.loadHistory(savedPosition);
        // Example: if playback was paused at 42000 while playing, resume seeks the existing
        // control to 42000 and starts it. If the player was released, startPlayer prepares the
        // stream again from getStartPosition, and a false result is reported as a playback error.
        if (wasPlaying) {
            if (player != null && player.getPlayerControl() != null) {
                MediaController.MediaPlayerControl controller = player.getPlayerControl();
                controller.seekTo(savedPosition);
                controller.start();
            } else if (!startPlayer()) {
                onPlaybackError();
            }
        }
    }

    @Override
    protected VideoFormat getStreamType() {
        return VideoFormat.hls;
    }

    @Override
    public long getVideoId() {
        // Returns the control's current position, or 0 without a player; initPlayer passes this
        // value on as the start position.
        if (player != null) {
            return player.getPlayerControl().getCurrentPosition();
        }
        return 0L;
    }

    protected boolean startPlayback(long position) {

        final FragmentActivity activity = getAttachedActivity();
        Stream info = getVideoInfo();
        // If the activity, the stream info, its urls or the player is missing, this returns false
        // without touching the player.
        if (activity != null && info != null && info.urls != null && player != null) {
            // The live HLS URL is preferred. For example, an empty urlLiveHls with a set urlHls
            // plays urlHls, and when both are empty the method returns false.
            final String videoUrl = TextUtils.isEmpty(info.urls.urlLiveHls) ? info.urls.urlHls : info.urls.urlLiveHls;
            if (!TextUtils.isEmpty(videoUrl)) {
                sourceSet = true;
                preparePlayback(activity, videoUrl, position, true);
                // The surface fades in right after the source is handed over, without waiting for
                // the player to report ready.
                fadeInVideoSurface();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean startPlayer() {
        return startPlayback(getStartPosition());
    }

    @Override
    public void initPlayer() {
        startPlayback(getVideoId());
    }

    @Override
    public void onPlaybackEnded() {
        DebugLog.debug("ended");
        onCompletion(player);
    }

    @Override
    public void onPlaybackReady() {
        DebugLog.debug("ready");
        onPrepared(player);
        notifyPlaybackEnded();
    }

    @Override
    public void onBuffering() {
        DebugLog.debug("buffering");
        notifyPlayerState((BasePlayerFragment.PlaybackStopReason) null);
    }

    protected void onPrepared(PlayerController player) {
        DebugLog.debug("prepared");
        attachMediaControl(player.getPlayerControl());
    }

    protected void onCompletion(PlayerController player) {
        DebugLog.debug("compilation");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // One Surface is created per texture; onSurfaceTextureDestroyed clears it, so the next
        // available texture gets a new one.
        if (this.surface == null) {
            this.surface = new Surface(surface);
            if (surfaceSink != null) {
                surfaceSink.setSurface(this.surface);
            }
        }
        // Only a texture that arrives before any source was set starts playback, and a false
        // result from startPlayer is reported as an error.
        if (!sourceSet && !startPlayer()) {
            onPlaybackError();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The sink drops its Surface before that Surface is released.
        if (surfaceSink != null) {
            surfaceSink.setSurface((Surface)null);
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself; from Lollipop on,
        // false is returned and the view leaves the SurfaceTexture unreleased.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onError(Exception e) {
        // Errors that arrive after the fragment has left its activity are ignored.
        if (getAttachedActivity() != null) {
            notifyPlaybackEnded();
            // The position is saved so a later resume or rebind can return to it.
            savedPosition = player.getPlayerControl().getCurrentPosition();
            String message;
            String param;
            // Checks run in order and the first match wins. The "Unable to connect to" text is
            // matched only for ExoPlaybackException exceptions.
            if (e instanceof UnsupportedDrmException) {
                message = getString(R.string.video_error_server_unaccessible);
                param = "hls.drm.failure";
            } else if (e instanceof ConnectException || e instanceof UnknownHostException ||
                    e instanceof SocketTimeoutException  ||
                    (e instanceof ExoPlaybackException && e.getMessage() != null && e.getMessage().contains("Unable to connect to"))) {
                message = getString(R.string.video_error_media_load_timeout);
                param = "hls.timeout";
            } else if (e instanceof FileNotFoundException) {
                message = getString(R.string.video_error_server_unaccessible);
                param = "hls.server_died";
            } else {
                message = getString(R.string.video_error_unknown_error);
                param = "hls.other";
            }
            // Arms pendingPrepare, so the next preparePlayback calls play again.
            pendingPrepare = true;
            OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "error", "param", param);
            showErrorDialog(message);
        }
    }



    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Size updates must arrive on the main thread before they reach the subclass hook.
        ThreadUtil.checkMainThread();
        onVideoSizeUpdated(width, height);
    }

    private void showErrorDialog(String message) {
        FragmentManager fm = getFragmentManager();
        // A dialog is shown only if none tagged "Dialog" exists yet, so repeated errors do not
        // stack dialogs.
        if (fm != null && fm.findFragmentByTag("Dialog") == null) {
            RepeatDialogFragment dialog = RepeatDialogFragment.newInstance(message);
            dialog.show(getFragmentManager(), "Dialog");
        }
    }

    protected void preparePlayback(Context context, String url, long position, boolean first) {
        // A play event is logged on every call, including repeated preparations.
        VideoEvents.logEvent(VideoEventType.play, getVideoInfo().id, VideoFormat.hls, getPlaceParam(), true);
        player.setSource(url);
        player.setStartPosition(position);
        if (pendingPrepare) {
            player.play();
            pendingPrepare = false;
        }
    }

    private void releaseController() {
        if (player != null) {
            // The position is read before release because player is nulled afterwards, and later
            // pauses and resumes rely on savedPosition.
            savedPosition = player.getPlayerControl().getCurrentPosition();
            player.release();
            player.removeListener(this);
            player = null;
        }
    }

    @Override
    public void setActive(boolean active) {
        if (player != null) {
            player.setMuted(active);
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onVideoSizeUpdated(int width, int height) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.exo_player_fragment;
    }

}
