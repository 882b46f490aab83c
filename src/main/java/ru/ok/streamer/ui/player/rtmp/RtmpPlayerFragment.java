package ru.ok.streamer.ui.player.rtmp;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.VideoUrl;
import ru.ok.audio.util.AudioUtils;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.media.BasePlayer;
import ru.ok.streamer.ui.player.playback.PlayerControl;
import ru.ok.media.utils.DecoderSettings;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.stats.DebugLogWriter;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.ErrorDialogFragment;
import ru.ok.streamer.ui.player.PlayerParams;
import ru.ok.streamer.ui.player.RepeatDialogFragment;
import ru.ok.streamer.ui.player.StreamFragment;

public final class RtmpPlayerFragment extends BasePlayerFragment implements TextureView.SurfaceTextureListener {

    /**
     * Null after pausePlayback, onStreamEnd, handleError or handleUnpublished release it;
     * startPlayer releases any previous instance before replacing it.
     */
    private BasePlayer player;

    private OrientationSync orientationSync;
    /**
     * Set when a start must wait for resumePlayback: the surface arrived before the fragment was
     * resumed, or pausePlayback released a playing player.
     */
    private boolean pendingStart = false;
    /**
     * True between onStreamPause and onStreamCont; while set, a BUFFERING state also shows the
     * pause message.
     */
    private boolean streamPaused;
    /**
     * Last value given to setActive, applied to each new player right after it starts.
     */
    private boolean muted;
    private final boolean voice;

    public RtmpPlayerFragment(StreamFragment host, Bundle args) {
        super(host, args);
        this.voice = args.getBoolean("voice");
    }

    public static BasePlayerFragment newInstance(Stream stream, String place, ChannelsBundle startChannels, int offset, int bufferMs, StreamFragment host, boolean voice) {
        Bundle args = PlayerParams.createArgs(stream, 0, place, startChannels, offset, bufferMs);
        args.putBoolean("voice", voice);
        return new RtmpPlayerFragment(host, args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rtmp_player_fragment;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);

        if (commentsView != null) {
            commentsView.setIsLiveStream(true);
        }
        videoSurface.setSurfaceTextureListener(this);
        // Created here, so startPlayer, pausePlayback and handleError, which use it without a null
        // check, rely on bindViews having run first.
        orientationSync = new OrientationSync(this::onOrientationChanged);
    }

    /**
     * The callback can run on the thread that calls onPosition or addFrame, so the rotation is
     * applied through runOnUiThread.
     */
    private void onOrientationChanged(int orientation) {
        ThreadUtil.runOnUiThread(() -> applyRotation(orientation));
    }

    private void applyRotation(int orientation) {
        videoSurface.applyRotation(orientation);
    }

    @Override
    public void resumePlayback() {
        super.resumePlayback();
        if (pendingStart) {
            notifyPlayerState(PlaybackStopReason.OTHER);
            startPlayer();
        }
    }

    @Override
    public void pausePlayback() {
        super.pausePlayback();
        final BasePlayer player = this.player;
        // Records whether a player was really playing; example: playing player → released, sync
        // reset, field nulled and pendingStart true; no player → pendingStart false and resume
        // starts nothing.
        pendingStart = player != null && player.isPlaying();
        if (pendingStart) {
            player.release();
            orientationSync.reset();
            this.player = null;
        }
    }

    @Override
    protected VideoFormat getStreamType() {
        return VideoFormat.rtmp;
    }

    @Override
    public void initPlayer() {
        startPlayer();
    }

    @Override
    protected boolean startPlayer() {
        // Only live sources count; no live info returns false, which onSurfaceTextureAvailable
        // turns into onPlaybackError.
        List<VideoUrl> urls = getVideoInfo().liveInfo != null ? getVideoInfo().liveInfo.sources : null;
        if (urls == null) {
            return false;
        }
        List<VideoUrl> filtered = new ArrayList<>(urls.size());
        for (VideoUrl it : urls) {
            if (it.getUrl().regionMatches(true, 0, "rtmp://", 0, 7)) {
                filtered.add(it);
            }
        }
        if (filtered.isEmpty()) {
            return false;
        }
        // A playing player is left alone and counts as success; a stopped one falls through and is
        // released before a new one is built.
        if (player != null && player.isPlaying()) {
            DebugLog.warn("Player already running, do not run twice");
            return true;
        }
        final FragmentActivity context = getContextActivity();
        if (context == null) {
            return false;
        }
        final PMS pms = PMS.from(context);
        if (player != null) {
            player.release();
        }
        player = new BasePlayer(
                context,
                AudioUtils.parseAudioConfig(context, pms.getStringValue("publisher.audio.system.config", "")),
                pms.getStringValue(DecoderSettings.settingsName, ""),
                new DebugLogWriter(context)) {
            @Override
            protected void onVideoSizeChanged(int pos, int pts, double value) {
                ThreadUtil.runOnUiThread(() -> videoSurface.setVideoSize(pos, pts));
            }

            @Override
            protected void onError(int error) {
                super.onError(error);
                // The base handling runs first, then onPlayerError moves the rest of the error
                // handling to the UI thread.
                onPlayerError(error);
            }

            @Override
            protected void onRetry() {
                super.onRetry();

                OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "retry");

                Activity activity = getAttachedActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::notifyOther);
                }
            }

            private void notifyOther() {
                // The qualified this reaches the outer fragment from inside the anonymous player
                // subclass.
                RtmpPlayerFragment.this.notifyPlayerState(PlaybackStopReason.OTHER);
            }

            @Override
            protected void onBuffering(boolean isBuffering) {
                super.onBuffering(isBuffering);
                Activity activity = getAttachedActivity();
                if (activity != null) {
                    // Buffering start reports BUFFERING; buffering end goes through
                    // notifyPlaybackEnded, which also hides the pause message.
                    if (isBuffering) {
                        activity.runOnUiThread(this::notifyBuffering);
                    } else {
                        activity.runOnUiThread(this::notifyEnded);
                    }
                }
            }

            private void notifyBuffering() {
                RtmpPlayerFragment.this.notifyPlayerState(PlaybackStopReason.BUFFERING);
            }

            private void notifyEnded() {
                RtmpPlayerFragment.this.notifyPlaybackEnded();
            }

            @Override
            protected void onUnpublished() {
                onStreamUnpublished();
            }
        };
        // Opus decoding stays off unless the "opus_decoder_enabled" setting is true.
        player.setOpusDecoderEnabled(PMS.from(getContextActivity()).getBooleanValue("opus_decoder_enabled", false));
        player.setVoice(voice);
        player.setVideoView(videoSurface);
        // Resumed before the listener is attached, so the first position reports already drive
        // orientation.
        orientationSync.resume();
        CompositeListener listener = new CompositeListener(orientationSync);
        listener.addListener(new BasePlayer.PositionListener() {
            @Override
            public void onPosition(long position) {
                // Runs inside CompositeListener's dispatch, so this removal is queued and applied
                // after the loop, and the media control is attached once per listener, that is
                // once per player.
                listener.removeListener(this);
                BasePlayer p = player;
                if (p != null && getAttachedActivity() != null) {
                    getAttachedActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attachMediaControl(new PlayerControl(p));
                        }
                    });
                }
            }
        });

        player.setPositionListener(listener);
        // Buffer in ms: zero or less falls back to "live.player.default.buffer" or 5000; otherwise
        // it is clamped to 50..10000, e.g. 20 → 50, 3000 → 3000, 15000 → 10000.
        int buffer = getBufferMs();
        if (buffer <= 0) {
            buffer = PMS.getInt("live.player.default.buffer", 5000);
        } else {
            buffer = Math.max(50, Math.min(10000, buffer));
        }
        player.start(filtered, buffer);
        // Applied after start, so a setActive call made while no player existed still takes
        // effect.
        player.setMuted(muted);
        VideoEvents.logEvent(VideoEventType.play, getVideoInfo().id, VideoFormat.rtmp, getPlaceParam(), true);
        fadeInVideoSurface();
        return true;
    }

    @Override
    public void onStreamEnd() {
        super.onStreamEnd();
        if (player != null) {
            player.release();
            // With the field null, getVideoId returns 0 and a later startPlayer builds a new
            // player.
            player = null;
        }
    }

    @Override
    public long getVideoId() {
        return player != null ? player.getVideoId() : 0;
    }

    private void onPlayerError(final int error) {
        Activity activity = getAttachedActivity();
        // Errors are dropped when no activity is attached or it is finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> handleError(error, activity));
        }
    }

    private void handleError(int error, Activity activity) {
        DebugLog.debug("Error: " + error);
        OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "error", "param", "rtmp.error." + error);
        notifyPlaybackEnded();
        // Releasing and nulling the player means a later startPlayer builds a new one instead of
        // treating this one as running.
        if (player != null) {
            player.release();
            orientationSync.reset();
            player = null;
        }
        // Code 10 shows the repeat dialog with the network error text, 13 shows the decode error,
        // and any other code shows the generic error text, " : " and the code, e.g. 7 → "<error
        // text> : 7".
        if (error == 10) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                RepeatDialogFragment dialog = RepeatDialogFragment.newInstance(getResources().getString(R.string.video_error_network_error));

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(dialog, "Dialog_error");

                // commitAllowingStateLoss adds the dialog even after the activity state was saved,
                // where commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            String message = error == 13 ? getResources().getString(R.string.error_decode) : getResources().getString(R.string.error) + " : " + error;
            ErrorDialogFragment.showDialog(getFragmentManager(), message);
        }
        // Once playback has failed, the screen is allowed to turn off again.
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onStreamUnpublished() {
        Activity activity = getAttachedActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> handleUnpublished(activity));
        }
    }

    /**
     * Same teardown as handleError without a dialog and without resetting orientationSync.
     */
    private void handleUnpublished(Activity activity) {
        DebugLog.debug("Unpublished");
        notifyPlaybackEnded();
        if (player != null) {
            player.release();
            player = null;
        }
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();
        if (commentsView != null) {
            commentsView.release();
        }
        // The player is released here but the field is kept.
        if (player != null) {
            player.release();
        }
        if (getVideoInfo() != null) {
            VideoEvents.logEvent(VideoEventType.stop, getVideoInfo().id, VideoFormat.rtmp, getPlaceParam());
        }
    }

    @Override
    public void onOrientation(OrientationMessage orientationMessage) {
        ThreadUtil.checkMainThread();
        // Before bindViews creates orientationSync, incoming orientation frames are dropped.
        if (orientationSync != null) {
            orientationSync.addFrame(orientationMessage);
        }
    }

    @Override
    public void onStreamPause() {
        super.onStreamPause();
        ThreadUtil.checkMainThread();
        streamPaused = true;
    }

    @Override
    protected void notifyPlayerState(PlaybackStopReason stopReason) {
        super.notifyPlayerState(stopReason);
        ThreadUtil.checkMainThread();
        // The pause message appears only when the broadcaster paused and playback stalls in
        // BUFFERING; a stall without onStreamPause shows nothing extra.
        if (streamPaused && stopReason == PlaybackStopReason.BUFFERING) {
            streamPaused = true;
            showPauseMessage();
        }
    }

    @Override
    protected void notifyPlaybackEnded() {
        super.notifyPlaybackEnded();
        ThreadUtil.checkMainThread();
        hidePauseMessage();
    }

    @Override
    public void onStreamCont() {
        super.onStreamCont();
        ThreadUtil.checkMainThread();
        streamPaused = false;
        hidePauseMessage();
    }

    private void showPauseMessage() {
        StreamFragment host = getHost();
        // instanceof also fails for a null host, so no message is shown without one.
        if (host instanceof StreamFragment) {
            ((StreamFragment) host).showStatusMessage(R.string.pause_stream);
        }
    }

    private void hidePauseMessage() {
        StreamFragment host = getHost();
        if (host instanceof StreamFragment) {
            ((StreamFragment) host).hideMessage();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // When isPlaybackResumed() is false, the start is deferred to resumePlayback through
        // pendingStart.
        if (!isPlaybackResumed()) {
            DebugLog.warn("Player fragment is not resumed yet");
            pendingStart = true;
            return;
        }
        if (!startPlayer()) {
            onPlaybackError();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onLogin(boolean opened, LoginMessage loginMessage) {
        super.onLogin(opened, loginMessage);
        // A subscription check is scheduled after every login callback, whether opened is true or
        // false.
        scheduleSubscribeCheck();
    }

    @Override
    public void setActive(boolean active) {
        // active maps straight to muted: true mutes the player, and the value is kept for players
        // created later.
        this.muted = active;
        if (player != null) {
            player.setMuted(active);
        }
    }
}
