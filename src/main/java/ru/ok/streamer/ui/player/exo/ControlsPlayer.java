/*
 * Extends the base HLS player for recorded streams with a controls view, a marker handler drawn
 * over the video surface, and orientation markers fetched in the background. bindViews builds the
 * controls and the marker handler, then runs an OrientationLoader on NetworkExecutor whose result
 * comes back through onOrientationsLoaded. Once preparePlayback has a player control, the controls
 * and the marker handler are both pointed at it, while resume and pause post and remove the marker
 * handler's message 1001. Control callbacks log play, pause and seek events, and a seek also
 * reloads chat history for the new position.
 */
package ru.ok.streamer.ui.player.exo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;

import java.util.List;

import ru.ok.api.video.model.Stream;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.player.PlayerController;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.ui.player.BasePlayerFragment;
import ru.ok.streamer.ui.player.PlayerParams;
import ru.ok.streamer.ui.player.StreamFragment;
import ru.ok.streamer.ui.player.controls.PlayerControlsView;
import ru.ok.streamer.ui.player.orientation.OrientationLoader;
import ru.ok.streamer.ui.player.progress.PlayerMarkerHandler;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;

/**
 * Player for recorded streams with on-screen controls. Orientation markers are loaded from the
 * stream's orientationUrl and driven by markerHandler.
 */
public class ControlsPlayer extends ExoPlayerBase implements OrientationLoader.OrientationListener,
        PlayerControlsView.ControlsListener {

    private OrientationLoader orientationLoader;
    private PlayerMarkerHandler markerHandler;

    public ControlsPlayer(StreamFragment streamFragment, Bundle args) {
        super(streamFragment, args);
    }

    public static BasePlayerFragment create(StreamFragment streamFragment, long position, Stream info, String place, ChannelsBundle bundle, int targetPosition) {
        Bundle args = PlayerParams.createArgs(info, position, place, bundle, targetPosition);
        return new ControlsPlayer(streamFragment, args);
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        final Stream info = getVideoInfo();
        setupPlayerControls(info, this);
        // markerHandler is created only after super.bindViews has built the player, and
        // onVideoSizeUpdated uses its null check to tell whether this has happened.
        markerHandler = new PlayerMarkerHandler(videoSurface, videoSurface);
        final String orientationUrl = info.urlOrientations;
        // Streams with no orientation URL get no loader, so orientationLoader stays null and
        // releasePlayer skips it.
        if (!TextUtils.isEmpty(orientationUrl)) {
            orientationLoader = new OrientationLoader(orientationUrl);
            orientationLoader.setListener(this);
            NetworkExecutor.execute(orientationLoader);
        }
    }

    @Override
    public void resumePlayback() {
        super.resumePlayback();
        // Posts message 1001 to markerHandler, and pausePlayback removes queued copies of the same
        // code, so both methods must use the same value.
        markerHandler.sendEmptyMessage(1001);
    }

    @Override
    public void pausePlayback() {
        super.pausePlayback();
        markerHandler.removeMessages(1001);
    }

    @Override
    protected void preparePlayback(Context context, String url, long position, boolean first) {
        super.preparePlayback(context, url, position, first);
        final MediaController.MediaPlayerControl controller = player.getPlayerControl();
        // Without a control, neither the controls view nor markerHandler is given a player here.
        if (controller != null) {
            playerControls.setMediaPlayer(controller);
            markerHandler.setPlayer(controller);
        }
    }

    @Override
    protected void onPrepared(PlayerController player) {
        super.onPrepared(player);
        final Activity activity = getAttachedActivity();
        // The timer reset is posted to the comments view's queue, and only while an activity is
        // attached and not finishing, so it runs after this callback returns rather than inside
        // it.
        if (activity != null && !activity.isFinishing() && commentsView != null) {
            commentsView.post(() -> resetHideTimer());
        }
    }

    private void resetHideTimer() {
        playerControls.resetHideTimer();
    }

    @Override
    protected void onCompletion(PlayerController player) {
        super.onCompletion(player);
        // From Lollipop on, finished playback is rewound to 0 and paused, so a later start plays
        // from the beginning; older versions skip the rewind but still notify the controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaController.MediaPlayerControl controller = player.getPlayerControl();
            if (controller != null) {
                controller.seekTo(0);
                controller.pause();
            }
        }
    	playerControls.onPlaybackComplete();
    }

    @Override
    protected void onVideoSizeUpdated(int width, int height) {
        // Size updates are ignored until bindViews has created markerHandler, which happens only
        // after the player already exists.
        if (markerHandler != null) {
            videoSurface.setVideoSize(width, height);
        }
    }

    @Override
    public void onPlay() {
        VideoEvents.logEvent(VideoEventType.play_toggle, getVideoInfo().id, VideoFormat.hls, getPlaceParam());
    }

    @Override
    public void onPause() {
        VideoEvents.logEvent(VideoEventType.pause, getVideoInfo().id, VideoFormat.hls, getPlaceParam());
    }

    @Override
    public void onSeek(int position) {
        // Chat history is reloaded for the new position before the seek is logged, so comments
        // follow the seek.
        chatSession.loadHistory(position);
        VideoEvents.logEvent(VideoEventType.seek, getVideoInfo().id, VideoFormat.hls, getPlaceParam());
    }

    @Override
    public void onOrientationsLoaded(List<OrientationMessage> messages) {
        // Markers come from the loader started in bindViews and are added to the handler, which
        // was given the player control in preparePlayback.
        markerHandler.addMarkers(messages);
    }

    @Override
    public void releasePlayer() {
        super.releasePlayer();
        // Clearing the listener stops the loader, which may still be running, from holding this
        // released player as its listener.
        if (orientationLoader != null) {
            orientationLoader.setListener(null);
        }
    }
}
